/*
 * Sends a delete-account code to the stored user's email when it is non-empty; otherwise it shows
 * a toast and sends nothing.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast
import com.welrotro.release.common.token.AuthManager

internal suspend fun AccountCenterActivity.sendDeleteCodeIfEmailSet(
    authManager: AuthManager,
    tvGetCode: TextView,
) {
    val userInfo = authManager.getUserInfo()
    if (!userInfo?.email.isNullOrEmpty()) {
        sendDeleteCode(userInfo?.email ?: "", tvGetCode)
    } else {
        Toast.makeText(this, "请先设置邮箱地址", Toast.LENGTH_SHORT).show()
    }
}
