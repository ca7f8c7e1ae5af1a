/*
 * Shows the login-required toast and restores the code button to enabled with its default label.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

internal fun AccountCenterActivity.showLoginRequiredForEmailCode(tvGetCode: TextView) {
    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
    tvGetCode.isEnabled = true
    tvGetCode.text = "获取验证码"
}
