package com.welrotro.release.ui.home

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.welrotro.release.AlipayActivity
import com.welrotro.release.Function.DETECTION.RulerappActivity
import com.welrotro.release.Function.DETECTION.ScrActivity
import com.welrotro.release.MainActivity
import com.welrotro.release.R
import com.welrotro.release.StandIns
import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginResponse
import com.welrotro.release.common.token.UserInfo
import com.welrotro.release.systems.PayActivity
import com.welrotro.release.ui.community.CommunityFragment
import com.welrotro.release.waitFor
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * JUnit makes a new instance for each test, so token starts empty and the lazy activity is built
 * again for every test.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * signIn saves the login through this manager, and the screen built afterwards shows that
     * user.
     */
    private val auth = AuthManager.getInstance(app)
    /**
     * Holds the bearer token that call sends. While it is empty, requests go out without an
     * Authorization header, which is how the signed-out test runs.
     */
    private var token = ""

    @Before
    fun start() {
        // Clearing the stored login here means the screen starts signed out unless a test calls
        // signIn before it first touches activity.
        StandIns.server()
        runBlocking { auth.clearLoginInfo() }
    }

    // ---- the stand-in, as another device of the same user would use it ----

    private fun call(method: String, path: String, form: Map<String, String> = emptyMap()): JSONObject {
        val c = URL("http://127.0.0.1:${StandIns.SERVER_PORT}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        // Error statuses (400 and above) are read from errorStream, because getInputStream would
        // throw for them; this lets failed requests still return their JSON body.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        // A top-level JSON array, such as the user/favorites reply, is wrapped under "list" so
        // every call returns a JSONObject. Tests read it back with getJSONArray("list").
        return if (text.startsWith("[")) JSONObject().put("list", org.json.JSONArray(text)) else JSONObject(text)
    }

    /** Registers a new user and signs in in the app; [checkin] first earns the 10 拼命果 of a check-in. */
    private fun signIn(checkin: Boolean = false) {
        // nanoTime modulo 1e9 gives up to nine digits, so each signIn registers a fresh name and
        // address and does not collide with an earlier account.
        val name = "home${System.nanoTime() % 1_000_000_000}"
        val email = "$name@example.com"
        call("POST", "send-register-code", mapOf("email" to email))
        // The verification code is read back by StandIns.codeSentTo rather than from any mail.
        val code = StandIns.codeSentTo(email, "register")
        call("POST", "register", mapOf("username" to name, "email" to email, "password" to "secret1", "verification_code" to code))
        val login = call("POST", "login", mapOf("username" to name, "password" to "secret1"))
        // The token must be set before the check-in and profile calls, because both need the
        // Authorization header.
        token = login.getString("access_token")
        // The check-in runs before the profile is fetched, so the stored UserInfo already carries
        // the 10 points the exchange test spends.
        if (checkin) call("POST", "checkin", mapOf("timezone" to "+00:00"))
        val user = Gson().fromJson(call("GET", "profile").toString(), UserInfo::class.java)
        // Saving both the login response and the profile makes the app's stored balance match the
        // server from the start.
        runBlocking { auth.saveLoginInfo(Gson().fromJson(login.toString(), LoginResponse::class.java), user) }
    }

    // ---- the screen ----

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * This cast fails while another bottom tab fills fragment_container, so it is only used while
     * the home tab is shown.
     */
    private val home get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment

    private fun until(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    /**
     * Index 1 is reached with btnProfile and any other index with btnHome. The method then waits
     * until the child fragment tagged "f<n>" is resumed before returning its view.
     */
    private fun page(n: Int): View {
        if (n == 1) home.requireView().findViewById<View>(R.id.btnProfile).performClick()
        else home.requireView().findViewById<View>(R.id.btnHome).performClick()
        until("page $n") { home.childFragmentManager.findFragmentByTag("f$n")?.isResumed == true }
        return home.childFragmentManager.findFragmentByTag("f$n")!!.requireView()
    }

    /**
     * Robolectric does not lay out a RecyclerView by itself, so the list is measured and laid out
     * at an exact 1080x4000 size to make it bind rows. Only rows that fit in those 4000 pixels are
     * returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun names(list: RecyclerView) = rows(list).map { it.text(R.id.toolName) }
    /**
     * first throws NoSuchElementException when no row has that name, so a missing tool fails the
     * test at this point.
     */
    private fun row(list: RecyclerView, name: String) = rows(list).first { it.text(R.id.toolName) == name }
    private fun View.list(id: Int = R.id.recyclerView) = findViewById<RecyclerView>(id)
    /**
     * This compares the resource id the drawable was created from, not the pixels, so it can be
     * checked against R.drawable constants.
     */
    private fun iconOf(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun <T : DialogFragment> sheet(tag: String): T? =
        @Suppress("UNCHECKED_CAST") (home.childFragmentManager.findFragmentByTag(tag) as T?)?.takeIf { it.dialog?.isShowing == true }
    /**
     * This consumes the next started intent, so each check sees only activities started after the
     * previous check. It returns null when nothing was started.
     */
    private fun startedClass() = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun newUserSeesToolsAndNoticeOpensFreeToolsAndIsAskedToSignIn() {
        val p = page(0)
        // The list fills asynchronously, so the test waits for all six rows before reading names.
        until("the tools") { names(p.list()).size == 6 }
        // only available tools, in reverse order of the server's list; the offline one is left out
        assertEquals(listOf("共享白板", "文字识别", "支付测试", "屏幕尺子", "屏幕检测", "IPSW 固件查询"), names(p.list()))
        val board = row(p.list(), "共享白板")
        assertEquals("100拼命果", board.text(R.id.toolPrice))
        assertEquals("[效率]", board.text(R.id.toolCategory))
        assertEquals("免费", row(p.list(), "屏幕检测").text(R.id.toolPrice))
        // the first notice is no longer available: the bar shows the next one
        until("the notice") { p.findViewById<View>(R.id.rv_notice).visibility == View.VISIBLE }
        assertEquals("每日签到可得拼命果，拼命果可兑换付费工具", p.text(R.id.tv_title))
        assertEquals("2025-06-01 09:00:00", p.text(R.id.tv_time))
        // A signed-out user gets the black logo; the member test expects logo_green in the same
        // place.
        assertEquals(R.drawable.logo_black, iconOf(home.requireView(), R.id.rightIcon))

        // pull to refresh reloads and stops spinning
        val swipe = p.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is triggered by calling the listener read reflectively from
        // SwipeRefreshLayout's private mListener field. Waiting for both conditions shows that the
        // spinner stopped and that the list was filled again.
        until("the refresh to end") { !swipe.isRefreshing && names(p.list()).size == 6 }

        // signed out, a favourite asks to sign in and changes nothing
        row(p.list(), "屏幕检测").findViewById<View>(R.id.iv_favorites).performClick()
        until("the sign-in message") { toast() == "请先登录后再收藏工具" }
        // The icon stays unfavourited because the click only produced the sign-in toast.
        assertEquals(R.drawable.ic_tools_favorites, iconOf(row(p.list(), "屏幕检测"), R.id.iv_favorites))

        // a free tool opens its page by its class name, with the tool's details
        row(p.list(), "屏幕检测").performClick()
        // Read directly here, this intent is consumed, so the later startedClass calls see only
        // the starts that follow.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ScrActivity::class.java.name, opened.component!!.className)
        // The extra carries the server's tool id. The favourites test shows 屏幕检测 as id 2 in [7,
        // 2].
        assertEquals(2, opened.getIntExtra("tool_id", 0))

        // the detail sheet: details, available screenshots only, and "go play" for a free tool
        row(p.list(), "屏幕尺子").findViewById<View>(R.id.iv_more).performClick()
        until("the detail sheet") { sheet<DialogFragment>("ToolDetailBottomSheet") != null }
        val detail = sheet<DialogFragment>("ToolDetailBottomSheet")!!.requireView()
        assertEquals("屏幕尺子", detail.text(R.id.toolName))
        assertEquals("星期五工具箱", detail.text(R.id.tv_provider))
        assertEquals("把物体贴在屏幕上，对齐刻度读数。", detail.text(R.id.toolusage))
        // Exactly one screenshot view is added, matching the comment above about showing only
        // available screenshots.
        assertEquals(1, (detail.findViewById<android.view.ViewGroup>(R.id.screenshots_container)).childCount)
        assertEquals("点击收藏", detail.text(R.id.tv_more_favorites))
        // Dismissing first lets the next wait see the new sheet. The tag is reused, so that wait
        // checks the tool name rather than just presence.
        sheet<DialogFragment>("ToolDetailBottomSheet")!!.dismiss()
        row(p.list(), "支付测试").findViewById<View>(R.id.iv_more).performClick()
        until("the second detail sheet") { sheet<DialogFragment>("ToolDetailBottomSheet")?.view?.text(R.id.toolName) == "支付测试" }
        sheet<DialogFragment>("ToolDetailBottomSheet")!!.requireView().findViewById<View>(R.id.ll_go_play).performClick()
        // ll_go_play on this sheet starts AlipayActivity.
        assertEquals(AlipayActivity::class.java.name, startedClass())

        // the membership icon opens the plans
        home.requireView().findViewById<View>(R.id.rightIcon).performClick()
        assertEquals(PayActivity::class.java.name, startedClass())
    }

    @Test
    fun favouritingMovesAToolOntoTheFavouritesPageAndBack() {
        signIn()
        // Tool 7 is the offline 网速测试. It is favourited through the server so that it appears on
        // the favourites page while staying off the home list.
        call("POST", "user/favorites/7") // favourited before the tool went offline
        var p = page(0)
        until("the tools") { names(p.list()).size == 6 }
        row(p.list(), "屏幕检测").findViewById<View>(R.id.iv_favorites).performClick()
        until("the favourite") { iconOf(row(p.list(), "屏幕检测"), R.id.iv_favorites) == R.drawable.ic_tools_favorites_success }
        assertEquals("添加收藏屏幕检测", toast())
        // The server keeps favourites in the order they were added: 7 from setup, then 2 from the
        // click.
        assertEquals(listOf(7, 2), call("GET", "user/favorites").getJSONArray("list").let { a -> (0 until a.length()).map { a.getInt(it) } })

        var f = page(1)
        // A set is compared here because only membership, not row order, is checked on this page.
        until("the favourites page") { names(f.list()).toSet() == setOf("屏幕检测", "网速测试") }
        assertEquals(View.GONE, f.findViewById<View>(R.id.tv_empty).visibility)
        until("the empty exchanged list") { f.findViewById<View>(R.id.tv_purchased_empty).visibility == View.VISIBLE }
        assertEquals("暂无已兑换的工具", f.text(R.id.tv_purchased_empty))
        assertTrue(names(f.list(R.id.rv_purchased_tools)).isEmpty())

        // a tool taken offline says so instead of opening
        row(f.list(), "网速测试").performClick()
        assertEquals("功能未上线", toast())
        // A null from startedClass shows that the offline tool started no activity.
        assertEquals(null, startedClass())

        row(f.list(), "网速测试").findViewById<View>(R.id.iv_favorites).performClick()
        until("网速测试 to leave") { names(f.list()) == listOf("屏幕检测") }
        assertEquals("取消收藏网速测试", toast())
        row(f.list(), "屏幕检测").findViewById<View>(R.id.iv_favorites).performClick()
        until("the empty favourites") { f.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        // With no favourites left, the list itself is hidden and tv_empty shows instead.
        assertEquals(View.GONE, f.list().visibility)

        p = page(0)
        // Going back to page 0 shows that the unfavourite made on page 1 reached the home list.
        until("the home list to show it unfavourited") { iconOf(row(p.list(), "屏幕检测"), R.id.iv_favorites) == R.drawable.ic_tools_favorites }
        assertEquals(0, call("GET", "user/favorites").getJSONArray("list").length())

        // favourite from the detail sheet too
        row(p.list(), "IPSW 固件查询").findViewById<View>(R.id.iv_more).performClick()
        until("the detail sheet") { sheet<DialogFragment>("ToolDetailBottomSheet") != null }
        val detail = sheet<DialogFragment>("ToolDetailBottomSheet")!!.requireView()
        detail.findViewById<View>(R.id.ll_favorites).performClick()
        until("the sheet's favourite") { detail.text(R.id.tv_more_favorites) == "已收藏" }
        // The server is polled separately from the sheet's label, because the label can change
        // before the request completes.
        until("the server's favourite") { call("GET", "user/favorites").getJSONArray("list").length() == 1 }
        f = page(1)
        until("IPSW on the favourites page") { names(f.list()) == listOf("IPSW 固件查询") }

        // the pages go with the home tab and come back with it
        val oldPage = home.childFragmentManager.findFragmentByTag("f1")!!
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        tabs.selectedItemId = R.id.nav_community
        until("the community tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is CommunityFragment }
        assertFalse(oldPage.isAdded)
        tabs.selectedItemId = R.id.nav_home
        until("the home tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment }
        // page reads home again, so it finds the new HomeFragment and its new child pages.
        f = page(1)
        until("IPSW on the new favourites page") { names(f.list()) == listOf("IPSW 固件查询") }
    }

    @Test
    fun exchangingAPaidToolSpendsPointsAndOpensIt() {
        // The check-in gives the 10 points that the exchange below spends down to 0.
        signIn(checkin = true) // 10 拼命果
        call("POST", "user/favorites/3") // 屏幕尺子 and 网速测试 favourited on another device
        call("POST", "user/favorites/7")
        val p = page(0)
        until("the tools") { names(p.list()).size == 6 }
        row(p.list(), "屏幕尺子").performClick()
        until("the exchange sheet") { sheet<DialogFragment>("ToolExchangeBottomSheet") != null }
        val exchange = sheet<DialogFragment>("ToolExchangeBottomSheet")!!.requireView()
        assertEquals("10拼命果", exchange.text(R.id.tv_pinming_number))
        assertEquals("[屏幕尺子]", exchange.text(R.id.tv_tool_name))
        val confirm = exchange.findViewById<TextView>(R.id.tv_exchange)
        assertEquals("确定(余额:10)", confirm.text.toString())
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        until("the exchange") { toast() == "兑换成功！" }
        // The balance goes from 10 to 0, so the price of 屏幕尺子 equals the whole check-in reward; at
        // 0 the confirm button is disabled.
        until("the new balance") { confirm.text.toString() == "确定(余额:0)" }
        assertFalse(confirm.isEnabled)
        assertEquals(0, call("GET", "profile").getInt("points"))
        // Beyond the server, the balance cached in AuthManager must also drop to 0.
        until("the stored balance") { runBlocking { auth.getUserInfo()?.points } == 0 }
        until("the sheet to close") { sheet<DialogFragment>("ToolExchangeBottomSheet") == null }

        val f = page(1)
        until("the exchanged list") { names(f.list(R.id.rv_purchased_tools)) == listOf("屏幕尺子") }
        assertEquals(View.GONE, f.findViewById<View>(R.id.tv_purchased_empty).visibility)
        assertEquals("已兑换", row(f.list(R.id.rv_purchased_tools), "屏幕尺子").text(R.id.toolPrice))
        // an exchanged tool stays off the favourites, also when another favourite is dropped there
        until("the favourites without it") { names(f.list()) == listOf("网速测试") }
        row(f.list(), "网速测试").findViewById<View>(R.id.iv_favorites).performClick()
        until("the empty favourites") { f.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), names(f.list()))

        // back on the home page an exchanged tool shows so and opens its page
        page(0)
        until("the exchanged price") { row(p.list(), "屏幕尺子").text(R.id.toolPrice) == "已兑换" }
        row(p.list(), "屏幕尺子").performClick()
        assertEquals(RulerappActivity::class.java.name, startedClass())

        // with too few points the confirm stays disabled
        row(p.list(), "共享白板").performClick()
        until("the second exchange sheet") { sheet<DialogFragment>("ToolExchangeBottomSheet") != null }
        val poor = sheet<DialogFragment>("ToolExchangeBottomSheet")!!.requireView().findViewById<TextView>(R.id.tv_exchange)
        assertEquals("确定(余额:0)", poor.text.toString())
        assertFalse(poor.isEnabled)
    }

    @Test
    fun aMemberSeesTheGreenIconAndOpensPaidToolsWithoutExchange() {
        signIn()
        // This is called before the order is created, so the order made next is treated as paid
        // and activate succeeds.
        call("POST", "test-only/pay-next-order")
        val order = call("POST", "subscription/create", mapOf("plan_type" to "monthly"))
        // The purchase_id from the create reply is sent back as a form string.
        call("POST", "subscription/activate", mapOf("purchase_id" to order.getInt("purchase_id").toString()))
        val p = page(0)
        until("the green icon") { iconOf(home.requireView(), R.id.rightIcon) == R.drawable.logo_green }
        until("the Pro prices") { names(p.list()).size == 6 && row(p.list(), "共享白板").text(R.id.toolPrice) == "Pro计划" }
        row(p.list(), "共享白板").performClick()
        // The class is compared by its name string rather than a class literal.
        assertEquals("com.welrotro.release.Function.WHITEBOARD.WhiteboardActivity", startedClass())
        val f = page(1)
        until("the member's empty text") { f.text(R.id.tv_purchased_empty) == "您已是Pro用户" }
    }
}
