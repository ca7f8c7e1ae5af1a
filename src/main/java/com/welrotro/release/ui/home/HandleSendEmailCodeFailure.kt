/*
 * Reports a failed code send with the exception's message, then makes the code button clickable
 * again with its default label.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

internal fun AccountCenterActivity.handleSendEmailCodeFailure(
    e: Exception,
    tvGetCode: TextView,
) {
    Toast.makeText(this, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
    tvGetCode.isEnabled = true
    tvGetCode.text = "获取验证码"
}
