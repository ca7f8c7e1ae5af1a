/*
 * Lets a user create a payment order on a backend, pay it through the Alipay SDK, and then query
 * the order's status. A tap on the pay button posts the amount and subject to the backend's
 * create_order endpoint. On success, the returned order string goes to PayTask.payV2 on an IO
 * coroutine, and the returned out_trade_no is kept in currentOrderNo. Both query buttons post an
 * order number to query_order and render the returned trade fields into the single result
 * TextView. OkHttp callbacks run off the main thread, so the views are updated there through
 * runOnUiThread, and the coroutine switches with withContext(Dispatchers.Main).
 */
package com.welrotro.release

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.welrotro.release.common.ConfigUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class AlipayActivity : AppCompatActivity() {

    /**
     * One client instance is shared by the create and query calls, so they reuse its connection
     * pool and dispatcher threads.
     */
    private val client = OkHttpClient() // OkHttp 客户端
    /**
     * Read lazily on the first request, once the activity can serve as a context; each request URL
     * appends a path starting with a slash to this value.
     */
    private val baseUrl by lazy { ConfigUtils.getPaymentBaseUrl(this) } // 服务基地址（设置 payment_base_url）

    // UI 组件声明
    private lateinit var tvResult: TextView
    private lateinit var etAmount: EditText
    private lateinit var etSubject: EditText
    private lateinit var etOrderNo: EditText
    private lateinit var btnPay: Button
    private lateinit var btnQuery: Button
    private lateinit var btnQueryCurrent: Button

    /**
     * Null until an order is created successfully, and overwritten by each later order. It is
     * written on the OkHttp callback thread and read on the main thread by the current-order
     * button and after a 9000 pay result.
     */
    private var currentOrderNo: String? = null // 当前创建的订单号

    /**
     * setContentView must come before any findViewById. initViews must run before
     * setupClickListeners, because that method dereferences the lateinit buttons, and touching
     * them earlier throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay) // 设置布局
        initViews()
        setupStatusBar()
        setupClickListeners()
    }

    // 初始化视图组件
    private fun initViews() {
        tvResult = findViewById(R.id.tvResult)
        etAmount = findViewById(R.id.etAmount)
        etSubject = findViewById(R.id.etSubject)
        etOrderNo = findViewById(R.id.etOrderNo)
        btnPay = findViewById(R.id.btnPay)
        btnQuery = findViewById(R.id.btnQuery)
        btnQueryCurrent = findViewById(R.id.btnQueryCurrent)

        // 设置默认值
        etAmount.setText("0.01")
        etSubject.setText("测试商品")
    }

    // 设置状态栏
    private fun setupStatusBar() {
        // Drawing edge to edge puts content under the system bars. The insets listener below pads
        // the root layout so nothing is covered, and the light-status-bar flag requests dark
        // status icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val rootLayout = findViewById<android.view.View>(R.id.rootLayout)
        WindowCompat.getInsetsController(window, rootLayout).isAppearanceLightStatusBars = true

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // This replaces any padding the root layout had in XML with the bar sizes. The insets
            // are returned unconsumed, so child views still receive them.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    // 设置按钮点击事件
    private fun setupClickListeners() {
        btnPay.setOnClickListener {
            val amount = etAmount.text.toString()
            val subject = etSubject.text.toString()
            // Only blank input is rejected; any other text, for example "abc", is sent as
            // total_amount exactly as typed.
            if (amount.isNotBlank() && subject.isNotBlank()) {
                createOrder(amount, subject)
            } else {
                tvResult.text = "❌ 请输入金额和商品描述"
            }
        }

        btnQuery.setOnClickListener {
            val orderNo = etOrderNo.text.toString()
            if (orderNo.isBlank()) {
                tvResult.text = "❌ 请输入订单号"
                return@setOnClickListener
            }
            queryOrder(orderNo)
        }

        // 查询当前订单按钮
        btnQueryCurrent.setOnClickListener {
            // takeIf turns an empty stored number into null, so null and blank both reach the run
            // branch. The number is also copied into the input field, so a later manual query
            // reuses it.
            currentOrderNo?.takeIf { it.isNotBlank() }?.let { orderNo ->
                etOrderNo.setText(orderNo)
                queryOrder(orderNo)
            } ?: run {
                tvResult.text = "❌ 请先创建订单"
            }
        }
    }

    // 创建订单并启动支付
    private fun createOrder(amount: String, subject: String) {
        tvResult.text = "🔄 正在创建订单..."
        // Disabling the button blocks a second order while this one is in flight. Each failure
        // branch below re-enables it, and so does startAlipay once payV2 returns or throws.
        btnPay.isEnabled = false

        val json = JSONObject().apply {
            // The amount goes out as a JSON string, not a number, and the same product_code value
            // is sent with every order.
            put("total_amount", amount)
            put("subject", subject)
            put("product_code", "QUICK_MSECURITY_PAY")
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$baseUrl/alipay/create_order")
            .post(body)
            .build()

        // enqueue runs the call on OkHttp's dispatcher threads, which is why every view change in
        // these callbacks is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    tvResult.text = "❌ 创建订单失败: ${e.message}"
                    btnPay.isEnabled = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body even when reading or parsing throws.
                response.body?.use { body ->
                    // A connection lost while the body is read is a failed request like any other.
                    val responseText = try { body.string() } catch (e: IOException) { return onFailure(call, e) }
                    try {
                        val resp = JSONObject(responseText)
                        // The HTTP status code is not checked; only the JSON content decides
                        // success. A missing key or a wrong type makes getBoolean or getString
                        // throw JSONException, which lands in the catch below.
                        if (resp.getBoolean("success")) {
                            val orderString = resp.getString("order_string")
                            val outTradeNo = resp.getString("out_trade_no")
                            // The order number is stored before the hop to the UI thread, so that
                            // a 9000 pay result can query this order.
                            currentOrderNo = outTradeNo

                            runOnUiThread {
                                tvResult.text = "✅ 订单创建成功\n订单号: $outTradeNo\n正在调起支付宝..."
                                // This runs on the main thread. startAlipay moves payV2 onto an IO
                                // coroutine because the call blocks until the Alipay flow returns
                                // its result map.
                                startAlipay(orderString)
                            }
                        } else {
                            runOnUiThread {
                                tvResult.text = "❌ 创建订单失败: ${resp.optString("message", "未知错误")}"
                                btnPay.isEnabled = true
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            tvResult.text = "❌ 解析响应失败: ${e.message}"
                            btnPay.isEnabled = true
                        }
                    }
                }
            }
        })
    }

    // 启动支付宝支付（PayTask v2）
    private fun startAlipay(orderString: String) {
        // Tied to the activity lifecycle: once the activity is destroyed, the answer of payV2
        // touches no view.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // PayTask receives the activity so it can launch the Alipay payment UI from it.
                val payTask = PayTask(this@AlipayActivity)
                // 调用 payV2 方法，参数：订单字符串 + 是否显示加载框
                val payResult = payTask.payV2(orderString, true)

                // 解析支付结果
                val resultStatus = payResult["resultStatus"]
                // payV2 returns a map of strings, so a missing key yields null. A null
                // resultStatus falls to the else branch, which shows "null" as the status code.
                val memo = payResult["memo"]

                withContext(Dispatchers.Main) {
                    // The button is re-enabled for every result code, including the pending 8000,
                    // so another order can be started at once.
                    btnPay.isEnabled = true

                    // For example, "9000" shows success and immediately queries currentOrderNo for
                    // the backend's confirmed trade state, while "6001" only shows the cancel text
                    // and sends no query.
                    when (resultStatus) {
                        "9000" -> {
                            tvResult.text = "🎉 支付成功！\n正在查询订单状态..."
                            currentOrderNo?.let { queryOrder(it) }
                        }
                        "8000" -> tvResult.text = "⏳ 支付处理中\n请稍后查询订单状态"
                        "4000" -> tvResult.text = "❌ 支付失败\n$memo"
                        "6001" -> tvResult.text = "🚫 用户取消支付"
                        "6002" -> tvResult.text = "⚠️ 网络连接错误\n请检查网络后重试"
                        else -> tvResult.text = "❓ 未知状态: $memo\n状态码: $resultStatus"
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnPay.isEnabled = true
                    tvResult.text = "💥 支付异常: ${e.message}"
                }
            }
        }
    }

    // 查询订单状态并格式化显示结果
    private fun queryOrder(orderNo: String) {
        // No button is disabled here, so repeated taps send overlapping queries, and whichever
        // response arrives last sets the text.
        tvResult.text = "🔍 正在查询订单状态..."

        val json = JSONObject().apply {
            put("out_trade_no", orderNo)
            // The subject comes from the input field at query time, not from the order as it was
            // created.
            put("subject", etSubject.text.toString())
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$baseUrl/alipay/query_order")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A query never disables a button, so there is nothing to restore on failure.
                runOnUiThread { tvResult.text = "❌ 查询订单失败: ${e.message}" }
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.use { body ->
                    val jsonText = try { body.string() } catch (e: IOException) { return onFailure(call, e) }
                    try {
                        val resultJson = JSONObject(jsonText)
                        if (resultJson.getBoolean("success")) {
                            // getJSONObject throws when "result" is absent or is not an object, so
                            // that case ends in the catch, which shows the raw response.
                            val alipayResult = resultJson.getJSONObject("result")
                            if (alipayResult != null) {
                                // 解析订单详情
                                val tradeStatus = alipayResult.optString("trade_status", "未知")
                                val tradeNo = alipayResult.optString("trade_no", "")
                                // The optString defaults keep a partial result displayable. For
                                // example, a missing out_trade_no falls back to the number that
                                // was queried, and a missing amount shows 0.00.
                                val outTradeNo = alipayResult.optString("out_trade_no", orderNo)
                                val totalAmount = alipayResult.optString("total_amount", "0.00")
                                val buyerPayAmount = alipayResult.optString("buyer_pay_amount", "0.00")
                                val buyerLogonId = alipayResult.optString("buyer_logon_id", "")
                                val sendPayDate = alipayResult.optString("send_pay_date", "")
                                val subject = alipayResult.optString("subject", "")

                                // 获取支付方式信息
                                val fundBillList = alipayResult.optJSONArray("fund_bill_list")
                                var fundChannel = "未知"
                                // Only the first fund bill entry is read. A missing or empty list
                                // leaves "未知", and any channel code not listed below becomes the
                                // generic "其他支付方式".
                                if (fundBillList != null && fundBillList.length() > 0) {
                                    val fundBill = fundBillList.getJSONObject(0)
                                    fundChannel = fundBill.optString("fund_channel", "")
                                    fundChannel = when(fundChannel) {
                                        "ALIPAYACCOUNT" -> "余额支付"
                                        "DEBITCARD" -> "储蓄卡"
                                        "CREDITCARD" -> "信用卡"
                                        "HUABEI" -> "花呗"
                                        else -> "其他支付方式"
                                    }
                                }

                                // The icon and the text are both picked from the same
                                // trade_status. For example, "WAIT_BUYER_PAY" gives the hourglass
                                // with "等待支付", and an unlisted status gives the question mark with
                                // "未知状态".
                                runOnUiThread {
                                    // 根据交易状态显示不同的样式
                                    val statusIcon = when(tradeStatus) {
                                        "TRADE_SUCCESS" -> "✅"
                                        "WAIT_BUYER_PAY" -> "⏳"
                                        "TRADE_CLOSED" -> "❌"
                                        "TRADE_FINISHED" -> "🎉"
                                        else -> "❓"
                                    }

                                    val statusText = when(tradeStatus) {
                                        "TRADE_SUCCESS" -> "支付成功"
                                        "WAIT_BUYER_PAY" -> "等待支付"
                                        "TRADE_CLOSED" -> "交易关闭"
                                        "TRADE_FINISHED" -> "交易完结"
                                        else -> "未知状态"
                                    }

                                    // trimIndent removes the common leading indentation of the
                                    // template lines, and the blank template lines remain as
                                    // section separators.
                                    tvResult.text = """
                                        $statusIcon $statusText
                                        
                                        📋 商户订单号: ${outTradeNo}
                                        🆔 支付宝交易号: ${tradeNo}
                                        💰 订单金额: ¥${totalAmount}
                                        💳 实付金额: ¥${buyerPayAmount}
                                        📦 商品: ${subject}
                                        👤 买家: ${buyerLogonId}
                                        ⏰ 支付时间: ${sendPayDate}
                                        💳 支付方式: ${fundChannel}
                                        
                                        📊 订单详情:
                                        • 商户订单号: 我们系统生成的订单号
                                        • 支付宝交易号: 支付宝系统生成的交易号
                                        • 两者关联但格式不同
                                    """.trimIndent()
                                }
                            } else {
                                runOnUiThread {
                                    tvResult.text = "📄 查询结果: $jsonText"
                                }
                            }
                        } else {
                            runOnUiThread {
                                tvResult.text = "❌ 查询失败: ${resultJson.optString("message", "未知错误")}"
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            // The raw response text is appended so that a malformed or unexpected
                            // reply can be read directly on screen.
                            tvResult.text = "💥 解析查询结果失败: ${e.message}\n\n原始数据: $jsonText"
                        }
                    }
                }
            }
        })
    }
}
