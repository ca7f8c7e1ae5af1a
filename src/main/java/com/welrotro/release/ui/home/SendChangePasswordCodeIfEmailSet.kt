/*
 * Requests a change-password code only if the stored user has a non-empty email; a null user or an
 * empty email just shows a toast.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast
import com.welrotro.release.common.token.AuthManager

internal suspend fun AccountCenterActivity.sendChangePasswordCodeIfEmailSet(
    authManager: AuthManager,
    tvGetCode: TextView,
) {
    val userInfo = authManager.getUserInfo()
    if (!userInfo?.email.isNullOrEmpty()) {
        sendChangePasswordCode(tvGetCode)
    } else {
        Toast.makeText(this, "请先设置邮箱地址", Toast.LENGTH_SHORT).show()
    }
}
