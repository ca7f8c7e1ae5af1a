/*
 * Turns a code-send Result into feedback: success names the stored email and starts the countdown,
 * and failure shows the error and re-enables the button.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast
import com.welrotro.release.common.token.AuthManager

internal suspend fun AccountCenterActivity.handleSendUpdateEmailCodeResult(
    result: Result<*>,
    tvGetCode: TextView,
) {
    if (result.isSuccess) {
        val authManager = AuthManager.getInstance(this)
        val userInfo = authManager.getUserInfo()
        // Falls back to a generic phrase when no user or no email is stored.
        val email = userInfo?.email ?: "您的邮箱"
        Toast.makeText(this, "验证码已发送到 $email", Toast.LENGTH_SHORT).show()
        startCountdown(tvGetCode)
    } else {
        val msg = result.exceptionOrNull()?.message ?: "发送验证码失败"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        tvGetCode.isEnabled = true
        tvGetCode.text = "获取验证码"
    }
}
