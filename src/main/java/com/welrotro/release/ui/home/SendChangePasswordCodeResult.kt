/*
 * Handles the reply to a password-change code request: success toasts the target email and starts
 * the button countdown, while failure shows the error and restores the button.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

import com.welrotro.release.common.token.AuthManager

internal suspend fun AccountCenterActivity.sendChangePasswordCodeResult(
    result: Result<*>,
    activity: AccountCenterActivity,
    tvGetCode: TextView
) {
    if (result.isSuccess) {
        val authManager = AuthManager.getInstance(activity)
        val userInfo = authManager.getUserInfo()
        // Falls back to a generic phrase when no user or no email is stored locally.
        val email = userInfo?.email ?: "您的邮箱"
        Toast.makeText(activity, "密码修改验证码已发送到 $email", Toast.LENGTH_SHORT).show()
        activity.startCountdown(tvGetCode)
    } else {
        val error = result.exceptionOrNull()?.message ?: "发送验证码失败"
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
        tvGetCode.isEnabled = true
        tvGetCode.text = "获取验证码"
    }
}
