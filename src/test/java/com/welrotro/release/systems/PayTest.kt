package com.welrotro.release.systems

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.welrotro.release.AlipayActivity
import com.welrotro.release.MainActivity
import com.welrotro.release.R
import com.welrotro.release.common.network.MyApplication
import com.welrotro.release.common.token.LoginRepository
import com.welrotro.release.common.tools.ToolsApi
import com.welrotro.release.common.token.NetworkConfig
import com.welrotro.release.systems.payapi.BuyHistoryPointActivity
import com.welrotro.release.systems.payapi.BuyHistorySubscribeActivity
import com.welrotro.release.systems.payapi.SubscribeBottomSheet
import com.welrotro.release.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayTest {

    /**
     * A getter, so each use asks Robolectric for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so the page starts loading its membership state at
     * once; the controller is returned so that a test can drive the lifecycle later.
     */
    private fun payPage(): ActivityController<PayActivity> = Robolectric.buildActivity(PayActivity::class.java).setup()
    /**
     * The membership label the tests poll: a login prompt when logged out, a plan prompt with no
     * membership, and the remaining days once subscribed.
     */
    private fun PayActivity.label() = findViewById<TextView>(R.id.tv_go_to_choose).text.toString()
    /**
     * The drawable resource the image was built from, read through Robolectric's shadow; the plan
     * rows show their selection by swapping ic_pay_select and ic_pay_unselect.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /** Opens the plan chooser from the membership page; answers the sheet's view. */
    private fun PayActivity.openPlans(): View {
        findViewById<View>(R.id.ll_pay_go).performClick()
        // Idling commits the sheet's fragment transaction, so the lookup by tag below finds the
        // fragment with its view created.
        shadowOf(Looper.getMainLooper()).idle()
        return (supportFragmentManager.findFragmentByTag("SubscribeBottomSheet") as SubscribeBottomSheet).requireView()
    }

    /**
     * Taps [id], checks that the started intent names [type] and builds that activity from the
     * same intent, so any extras the page set reach it; Robolectric only records a start, and this
     * is what runs the next screen.
     */
    private fun <T : android.app.Activity> PayActivity.open(id: Int, type: Class<T>): T {
        findViewById<View>(id).performClick()
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun unpaidPlanLeavesAPendingOrderThatCanBeCancelled() {
        // With no stored login the label asks the user to log in; this page is built before any
        // account exists.
        PayAccounts.loggedOut()
        val loggedOut = payPage().get()
        waitFor("请登录") { loggedOut.label() == "请登录" }

        // A fresh account has no membership yet, so a second page shows the plan prompt.
        PayAccounts.newLoggedIn()
        val page = payPage().get()
        waitFor("no membership yet") { page.label() == "选择您的计划" }
        val sheet = page.openPlans()
        // Monthly is selected when the sheet opens; a tap on the yearly row moves the selection to
        // it.
        assertEquals(R.drawable.ic_pay_select, sheet.findViewById<ImageView>(R.id.iv_pay_monthly).resId())
        sheet.findViewById<View>(R.id.ll_pay_yearly).performClick()
        assertEquals(R.drawable.ic_pay_select, sheet.findViewById<ImageView>(R.id.iv_pay_yearly).resId())
        assertEquals(R.drawable.ic_pay_unselect, sheet.findViewById<ImageView>(R.id.iv_pay_monthly).resId())

        // Without the agreement ticked, paying only changes the button text and creates no order.
        sheet.findViewById<View>(R.id.ll_pay_pay).performClick()
        assertEquals("请勾选服务协议", sheet.text(R.id.tv_go_pay))

        sheet.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        sheet.findViewById<View>(R.id.ll_pay_pay).performClick()
        // No payment answer was primed, so the payment comes back unpaid; the button must be
        // enabled again for another try.
        waitFor("the unpaid answer") { sheet.text(R.id.tv_go_pay) == "用户取消支付" }
        assertTrue(sheet.findViewById<View>(R.id.ll_pay_pay).isEnabled)

        // The unpaid attempt still left an order on the server, listed as pending with the yearly
        // plan's subject and amount and a visible cancel control.
        val history = page.open(R.id.iv_buy_history, BuyHistorySubscribeActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.rc_history_subscribeRecyclerView)
        waitFor("the pending order") { (list.adapter?.itemCount ?: 0) == 1 }
        val pending = list.row(0)
        assertEquals("星期五年度会员", pending.text(R.id.tv_subscribe_subject))
        assertEquals("待支付", pending.text(R.id.tv_subscribe_end_date))
        assertEquals("108.0", pending.text(R.id.tv_subscribe_amount))
        assertEquals("支付方式：支付宝", pending.text(R.id.tv_subscribe_payment_type))
        assertEquals(View.VISIBLE, pending.findViewById<View>(R.id.tv_cancel_pay).visibility)

        // The cancel goes to the server and the list is read again, which is why row(0) is bound
        // anew below instead of reusing pending.
        pending.findViewById<View>(R.id.tv_cancel_pay).performClick()
        waitFor("the cancelled order") { list.row(0).text(R.id.tv_subscribe_days_remaining) == "已取消" }
        assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.tv_cancel_pay).visibility)

        // A cancelled order is no longer pending: the server refuses to cancel it again.
        pending.findViewById<View>(R.id.tv_cancel_pay).performClick()
        // The tap goes through the row bound before the cancel, whose control was still visible;
        // the toast carries the server's 400 refusal.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "取消失败: 请求失败: 400" }
    }

    @Test
    fun aPaidAnswerForAnOrderTheServerHoldsUnpaidActivatesNothing() {
        // The answer says paid, but payNextOrder was never called, so the server holds the order
        // unpaid, refuses the activation, and the history still shows it pending.
        PayAccounts.newLoggedIn()
        val page = payPage().get()
        waitFor("no membership yet") { page.label() == "选择您的计划" }
        val sheet = page.openPlans()
        sheet.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // Primes the next payment call's answer; with it the sheet goes on to ask the server to
        // activate the plan.
        PayTask.answerNextPayment("9000")
        sheet.findViewById<View>(R.id.ll_pay_pay).performClick()
        waitFor("the refused activation") { sheet.text(R.id.tv_go_pay) == "激活订阅失败: 订单未支付" }

        val history = page.open(R.id.iv_buy_history, BuyHistorySubscribeActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.rc_history_subscribeRecyclerView)
        waitFor("the order") { (list.adapter?.itemCount ?: 0) == 1 }
        assertEquals("待支付", list.row(0).text(R.id.tv_subscribe_end_date)) // no member
    }

    @Test
    fun paidAnswerActivatesThePlanForThePageAndTheHomeIcon() {
        // payNextOrder comes before the sheet creates its order, so that order is paid on the
        // server and the activation succeeds.
        PayAccounts.payNextOrder(PayAccounts.newLoggedIn())
        val controller = payPage()
        val page = controller.get()
        waitFor("no membership yet") { page.label() == "选择您的计划" }
        val sheet = page.openPlans()
        sheet.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        PayTask.answerNextPayment("9000")
        sheet.findViewById<View>(R.id.ll_pay_pay).performClick()
        // After a successful activation the sheet dismisses itself, so its tag no longer resolves.
        waitFor("the sheet closing after activation") {
            page.supportFragmentManager.findFragmentByTag("SubscribeBottomSheet") == null
        }

        // Pausing and resuming makes the page read its membership again; the label then shows the
        // 30 days of the monthly plan that was left selected.
        controller.pause().resume()
        waitFor("the membership label") { page.label() == "订阅中30天" }

        val history = page.open(R.id.iv_buy_history, BuyHistorySubscribeActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.rc_history_subscribeRecyclerView)
        waitFor("the completed order") { (list.adapter?.itemCount ?: 0) == 1 }
        assertEquals("订阅中：30天", list.row(0).text(R.id.tv_subscribe_days_remaining))
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.tv_cancel_pay).visibility)

        // A new MainActivity also reads the membership: a member's home icon is built from
        // logo_green.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the member's home icon") {
            home.findViewById<ImageView>(R.id.rightIcon)?.drawable?.let { shadowOf(it).createdFromResId } == R.drawable.logo_green
        }
    }

    @Test
    fun pointsHistoryListsEveryChange() {
        // Logged out, the points history fails with the not-logged-in toast and keeps its empty
        // hint visible.
        PayAccounts.loggedOut()
        val none = Robolectric.buildActivity(BuyHistoryPointActivity::class.java).setup().get()
        waitFor("the logged-out answer") { ShadowToast.getTextOfLatestToast() == "获取积分历史失败: 用户未登录" }
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.tv_no_points).visibility)

        val token = PayAccounts.newLoggedIn()
        // Two point changes made through the app's own clients: a check-in bringing the total to
        // 10, then the purchase of tool 3, which the history shows costing those 10 points.
        runBlocking {
            assertEquals(10, LoginRepository(app).checkin().getOrThrow().total_points)
            val tools = NetworkConfig.createRetrofit(MyApplication.getInstance()).create(ToolsApi::class.java)
            assertTrue(tools.purchaseTool("Bearer $token", 3).isSuccessful)
        }

        val activity = Robolectric.buildActivity(BuyHistoryPointActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rc_history_pointRecyclerView)
        // Rows come newest first: the tool purchase, then the check-in. Spends show a minus sign
        // in red, earnings a plus sign in warning_color, with the balance before and after each
        // change.
        waitFor("both changes") { (list.adapter?.itemCount ?: 0) == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_no_points).visibility)
        val spend = list.row(0)
        assertEquals("兑换工具: 屏幕尺子", spend.text(R.id.tv_point_reason))
        assertEquals("-10", spend.text(R.id.tv_point_amount))
        assertEquals("前:10", spend.text(R.id.tv_point_balance_before))
        assertEquals("后:0", spend.text(R.id.tv_point_balance_after))
        assertEquals(app.getColor(android.R.color.holo_red_dark), spend.findViewById<TextView>(R.id.tv_point_amount).currentTextColor)
        val earn = list.row(1)
        assertEquals("每日签到", earn.text(R.id.tv_point_reason))
        assertEquals("+10", earn.text(R.id.tv_point_amount))
        assertEquals(app.getColor(R.color.warning_color), earn.findViewById<TextView>(R.id.tv_point_amount).currentTextColor)
        // Only the timestamp's format is checked, since its value depends on when the test runs.
        assertTrue(earn.text(R.id.tv_point_created_at).matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")))
    }

    @Test
    fun alipayTestPageCreatesAndQueriesAnOrder() {
        // The Alipay test page checks its input before any network call: first there is no order
        // to query, then the subject is empty.
        PayAccounts.loggedOut()
        val page = Robolectric.buildActivity(AlipayActivity::class.java).setup().get()
        val result = { page.findViewById<TextView>(R.id.tvResult).text.toString() }
        page.findViewById<Button>(R.id.btnQueryCurrent).performClick()
        assertEquals("❌ 请先创建订单", result())
        page.findViewById<EditText>(R.id.etSubject).setText("")
        page.findViewById<Button>(R.id.btnPay).performClick()
        assertEquals("❌ 请输入金额和商品描述", result())

        // With a subject the order is created and paid for; unprimed, the payment answers
        // cancelled and the pay button is freed again.
        page.findViewById<EditText>(R.id.etSubject).setText("测试商品")
        page.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the unpaid answer") { result() == "🚫 用户取消支付" }
        assertTrue(page.findViewById<Button>(R.id.btnPay).isEnabled)

        // The query fills the order number field with the created order, whose number starts with
        // T, and reports it as waiting for payment at ¥0.01.
        page.findViewById<Button>(R.id.btnQueryCurrent).performClick()
        waitFor("the order's status") { result().startsWith("⏳ 等待支付") }
        val orderNo = page.findViewById<EditText>(R.id.etOrderNo).text.toString()
        assertTrue(orderNo.startsWith("T"))
        assertTrue(result().contains("📋 商户订单号: $orderNo") && result().contains("💰 订单金额: ¥0.01"))

        // An order number the server does not know is reported as a missing trade.
        page.findViewById<EditText>(R.id.etOrderNo).setText("T000")
        page.findViewById<Button>(R.id.btnQuery).performClick()
        waitFor("the unknown order") { result() == "❌ 查询失败: 交易不存在" }
    }

    @Test
    fun alipayTestPageFreesPayWhenTheOrderAnswerBreaksOff() {
        // A server that takes the order request, sends the answer's head and part of its body, then hangs up.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Serves one request: reads the head byte by byte up to the blank line, reads the body by
        // its Content-Length, then sends a head promising 100 bytes of body and only a few of them
        // before the socket closes.
        thread {
            server.accept().use { socket ->
                val input = socket.getInputStream()
                var head = ""
                while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
                // The regex is case-insensitive; if the request carries no Content-Length, the !!
                // throws in this thread and the test only ends by the waitFor below timing out.
                input.readNBytes(Regex("(?i)content-length: (\\d+)").find(head)!!.groupValues[1].toInt())
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{\"success\":".toByteArray())
            }
        }
        // Points the app at this server by rewriting the payment_base_url meta-data of the
        // installed package before the page is built.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("payment_base_url", "http://127.0.0.1:${server.localPort}")
        val page = Robolectric.buildActivity(AlipayActivity::class.java).setup().get()
        page.findViewById<Button>(R.id.btnPay).performClick()
        // The cut-off body makes order creation fail; the page must report the failure and enable
        // the pay button again.
        waitFor("the broken answer") { page.findViewById<TextView>(R.id.tvResult).text.startsWith("❌ 创建订单失败: ") }
        assertTrue(page.findViewById<Button>(R.id.btnPay).isEnabled)
        // Closed only at the end; the accept thread has already finished with its single
        // connection.
        server.close()
    }
}
