// Stand-in for Alipay's SDK class com.alipay.sdk.app.PayTask (the real SDK is a billing service
// that cannot be had here). Only the members the app calls: PayTask(Activity) and payV2.
// It answers unpaid (the user did not pay, resultStatus 6001); only a test's own call to
// answerNextPayment may make the next payV2 answer something else, e.g. paid ("9000").
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * Blocks like the real call; answers the result map the app reads: resultStatus, memo, result.
     * A blank order string is refused as a failed payment (4000).
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        // The activity and showLoading are ignored, while the real call opens the Alipay payment
        // screen.
        if (orderInfo.isBlank()) {
            return mapOf("resultStatus" to "4000", "memo" to "订单信息为空", "result" to "")
        }
        val status = synchronized(PayTask) { nextStatus.also { nextStatus = null } } ?: "6001"
        return when (status) {
            "9000" -> mapOf("resultStatus" to "9000", "memo" to "", "result" to "{\"code\":\"10000\"}")
            "6001" -> mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
            else -> mapOf("resultStatus" to status, "memo" to "支付未完成", "result" to "")
        }
    }

    companion object {
        private var nextStatus: String? = null

        /** For tests only: the next payV2 call answers [resultStatus] once, then unpaid again. */
        @JvmStatic
        fun answerNextPayment(resultStatus: String) {
            synchronized(PayTask) { nextStatus = resultStatus }
        }
    }
}
