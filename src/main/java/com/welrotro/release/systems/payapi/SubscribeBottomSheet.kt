/*
 * Lets the user pick one of four subscription plans, create an order on the server, pay through
 * the Alipay SDK and then activate the purchase. Tapping a plan row updates currentSelectedId and
 * redraws the selection icons. The pay button maps that id to a plan string and posts it to
 * /subscription/create. A successful response stores purchase_id and passes the order string to
 * startAlipay, whose status drives showAlipayResult. Only status "9000" leads to
 * activateSubscription. Every outcome is reported through the tv_go_pay text.
 */
package com.welrotro.release.systems.payapi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.welrotro.release.R
import com.welrotro.release.common.ConfigUtils
import com.welrotro.release.common.token.AuthManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class SubscribeBottomSheet : BottomSheetDialogFragment() {

    /**
     * Defaults to the monthly row, so the first redraw marks monthly as selected and a pay click
     * without any row tap orders the monthly plan.
     */
    private var currentSelectedId: Int = R.id.ll_pay_monthly
    /**
     * Null until a create call succeeds; read after a "9000" payment result to activate that
     * purchase.
     */
    private var currentPurchaseId: Int? = null

    /**
     * Row ids used both to attach click listeners and to drive the icon redraw; imageViewIds and
     * planTypeMap are keyed by these same ids.
     */
    private val subscriptionLayouts = listOf(
        R.id.ll_pay_monthly,
        R.id.ll_pay_every_six_months,
        R.id.ll_pay_yearly,
        R.id.ll_pay_permanent
    )

    private val imageViewIds = mapOf(
        R.id.ll_pay_monthly to R.id.iv_pay_monthly,
        R.id.ll_pay_every_six_months to R.id.iv_pay_every_six_months,
        R.id.ll_pay_yearly to R.id.iv_pay_yearly,
        R.id.ll_pay_permanent to R.id.iv_pay_permanent
    )

    /**
     * Values sent as plan_type; a selected id with no entry here makes handlePayClick show the
     * choose-a-plan message instead of creating an order.
     */
    private val planTypeMap = mapOf(
        R.id.ll_pay_monthly to "monthly",
        R.id.ll_pay_every_six_months to "halfyearly",
        R.id.ll_pay_yearly to "yearly",
        R.id.ll_pay_permanent to "lifetime"
    )

    private val client = OkHttpClient()

    companion object {
        fun newInstance(): SubscribeBottomSheet {
            return SubscribeBottomSheet()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.general_pay_subscribe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These helpers reach widgets through view, which is available once onCreateView has
        // returned, so they run here.
        setupClickListeners()
        updateSelectionUI()
        setupPayButton()
        setupAgreementUnderline()
    }

    private fun setupClickListeners() {
        // 为每个选项添加点击事件
        subscriptionLayouts.forEach { layoutId ->
            view?.findViewById<LinearLayout>(layoutId)?.setOnClickListener {
                selectSubscription(layoutId)
            }
        }
    }

    /**
     * Example: tapping the yearly row sets currentSelectedId to ll_pay_yearly, and the redraw
     * leaves only iv_pay_yearly with the selected drawable.
     */
    private fun selectSubscription(selectedId: Int) {
        currentSelectedId = selectedId
        updateSelectionUI()
    }

    private fun updateSelectionUI() {
        // 遍历所有选项，更新选中状态
        subscriptionLayouts.forEach { layoutId ->
            val imageViewId = imageViewIds[layoutId]
            // return@forEach skips only this row when it has no icon id, not the rest of the
            // redraw.
            val imageView = view?.findViewById<ImageView>(imageViewId ?: return@forEach)

            if (layoutId == currentSelectedId) {
                // 选中状态
                imageView?.setImageResource(R.drawable.ic_pay_select)
            } else {
                // 未选中状态
                imageView?.setImageResource(R.drawable.ic_pay_unselect)
            }
        }
    }

    private fun setupPayButton() {
        view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.setOnClickListener {
            handlePayClick()
        }
    }

    /**
     * Nothing is sent unless cb_agree is checked; otherwise only the hint text changes and the
     * button stays enabled.
     */
    private fun handlePayClick() {
        val checkBox = view?.findViewById<CheckBox>(R.id.cb_agree)
        val tvGoPay = view?.findViewById<TextView>(R.id.tv_go_pay)
        val llPayPay = view?.findViewById<LinearLayout>(R.id.ll_pay_pay)

        if (checkBox?.isChecked == true) {
            // 显示创建订单中的状态
            tvGoPay?.text = "正在创建订单..."
            // Disabled before the request so further taps cannot start a second order while the
            // first is pending.
            llPayPay?.isEnabled = false

            // 获取订阅类型
            val planType = planTypeMap[currentSelectedId]

            if (planType != null) {
                createSubscriptionOrder(planType)
            } else {
                tvGoPay?.text = "请选择订阅计划"
                llPayPay?.isEnabled = true
            }
        } else {
            tvGoPay?.text = "请勾选服务协议"
        }
    }

    private fun createSubscriptionOrder(planType: String) {
        val tvGoPay = view?.findViewById<TextView>(R.id.tv_go_pay)
        // An empty or null token stops here, before any request is built, and re-enables the pay
        // button.
        val accessToken = AuthManager.getInstance(requireContext()).getAccessTokenSync()

        if (accessToken.isNullOrEmpty()) {
            activity?.runOnUiThread {
                tvGoPay?.text = "请先登录"
                view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.isEnabled = true
            }
            return
        }

        val requestBody = FormBody.Builder()
            .add("plan_type", planType)
            .build()

        val request = Request.Builder()
            .url("${ConfigUtils.getServerBaseUrl(requireContext())}/subscription/create")
            .post(requestBody)
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // OkHttp runs these callbacks on a background thread, so each view change is posted with
        // runOnUiThread; if the fragment has no activity, the update is skipped.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread {
                    tvGoPay?.text = "创建订单失败: ${e.message}"
                    view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.isEnabled = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the body once it has been read, including when parsing below throws.
                response.body?.use { responseBody ->
                    val responseString = responseBody.string()
                    try {
                        val jsonResponse = JSONObject(responseString)

                        // A missing or non-boolean success field throws, and the throw is handled
                        // by the same catch as malformed JSON.
                        if (jsonResponse.getBoolean("success")) {
                            val orderString = jsonResponse.getString("order_string")
                            // Stored before the UI post so showAlipayResult can later hand it to
                            // activateSubscription; a missing purchase_id throws into the catch.
                            currentPurchaseId = jsonResponse.getInt("purchase_id")

                            activity?.runOnUiThread {
                                tvGoPay?.text = "订单创建成功\n正在调起支付宝..."
                                startAlipay(orderString)
                            }
                        } else {
                            activity?.runOnUiThread {
                                tvGoPay?.text = "创建订单失败: ${jsonResponse.optString("message", "未知错误")}"
                                view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.isEnabled = true
                            }
                        }
                    } catch (e: Exception) {
                        activity?.runOnUiThread {
                            tvGoPay?.text = "解析响应失败: ${e.message}"
                            view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.isEnabled = true
                        }
                    }
                }
            }
        })
    }

    private fun startAlipay(orderString: String) {
        // payV2 blocks until the Alipay flow returns, so it runs on Dispatchers.IO and only the
        // result display switches back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val alipay = PayTask(requireActivity())
                val result = alipay.payV2(orderString, true)

                // resultStatus selects the message shown in showAlipayResult, and memo is appended
                // for failures and unrecognised codes.
                val resultStatus = result["resultStatus"]
                val resultInfo = result["memo"]

                withContext(Dispatchers.Main) {
                    showAlipayResult(resultStatus, resultInfo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val tvGoPay = view?.findViewById<TextView>(R.id.tv_go_pay)
                    view?.findViewById<LinearLayout>(R.id.ll_pay_pay)?.isEnabled = true
                    tvGoPay?.text = "支付异常: ${e.message}"
                }
            }
        }
    }

    private fun showAlipayResult(resultStatus: String?, resultInfo: String?) {
        val tvGoPay = view?.findViewById<TextView>(R.id.tv_go_pay)
        val llPayPay = view?.findViewById<LinearLayout>(R.id.ll_pay_pay)

        // Re-enabled for every status, so the user can try again after a cancel or a failure.
        llPayPay?.isEnabled = true

        when (resultStatus) {
            "9000" -> {
                tvGoPay?.text = "支付成功！\n正在激活订阅..."
                // 支付成功后激活订阅
                currentPurchaseId?.let { activateSubscription(it) }
            }
            "8000" -> {
                tvGoPay?.text = "支付处理中\n请稍后查询订单状态"
            }
            "4000" -> {
                tvGoPay?.text = "支付失败\n$resultInfo"
            }
            "6001" -> {
                tvGoPay?.text = "用户取消支付"
            }
            "6002" -> {
                tvGoPay?.text = "⚠网络连接错误\n请检查网络后重试"
            }
            else -> {
                tvGoPay?.text = "未知状态: $resultInfo\n状态码: $resultStatus"
            }
        }
    }

    /**
     * Uses the same token check and bearer header as the create call, but its outcomes change only
     * the text, because showAlipayResult has already re-enabled the pay button.
     */
    private fun activateSubscription(purchaseId: Int) {
        val tvGoPay = view?.findViewById<TextView>(R.id.tv_go_pay)
        val accessToken = AuthManager.getInstance(requireContext()).getAccessTokenSync()

        if (accessToken.isNullOrEmpty()) {
            activity?.runOnUiThread {
                tvGoPay?.text = "请先登录"
            }
            return
        }

        val requestBody = FormBody.Builder()
            .add("purchase_id", purchaseId.toString())
            .build()

        val request = Request.Builder()
            .url("${ConfigUtils.getServerBaseUrl(requireContext())}/subscription/activate")
            .post(requestBody)
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread {
                    tvGoPay?.text = "激活订阅失败: ${e.message}"
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.use { responseBody ->
                    val responseString = responseBody.string()
                    try {
                        val jsonResponse = JSONObject(responseString)

                        if (jsonResponse.getBoolean("success")) {
                            activity?.runOnUiThread {
                                tvGoPay?.text = "订阅激活成功！\n欢迎使用星期五Pro"
                                // The sheet closes only after the server confirms activation;
                                // every other outcome leaves it open with a message.
                                dismiss()
                            }
                        } else {
                            activity?.runOnUiThread {
                                tvGoPay?.text = "激活订阅失败: ${jsonResponse.optString("message", "未知错误")}"
                            }
                        }
                    } catch (e: Exception) {
                        activity?.runOnUiThread {
                            tvGoPay?.text = "解析激活响应失败: ${e.message}"
                        }
                    }
                }
            }
        })
    }

    private fun setupAgreementUnderline() {
        // 给协议文字添加下划线
        view?.findViewById<TextView>(R.id.tv_pay_agreement)?.apply {
            // Assigning the flag replaces any existing paint flags with the underline flag alone.
            paintFlags = android.graphics.Paint.UNDERLINE_TEXT_FLAG
        }
    }
}
