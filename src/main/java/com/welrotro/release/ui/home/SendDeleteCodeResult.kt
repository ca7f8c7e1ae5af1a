package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

/**
 * email is shown as given; success starts the countdown, failure restores the button for
 * another try.
 */
internal fun AccountCenterActivity.sendDeleteCodeResult(
    result: Result<*>,
    activity: AccountCenterActivity,
    email: String,
    tvGetCode: TextView
) {
    if (result.isSuccess) {
        Toast.makeText(activity, "验证码已发送到 $email", Toast.LENGTH_SHORT).show()
        activity.startCountdown(tvGetCode)
    } else {
        // Falls back to a default text when the failure carries no message.
        val error = result.exceptionOrNull()?.message ?: "发送验证码失败"
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
        tvGetCode.isEnabled = true
        tvGetCode.text = "获取验证码"
    }
}
