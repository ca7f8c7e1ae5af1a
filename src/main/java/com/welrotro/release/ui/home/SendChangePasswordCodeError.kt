/*
 * Toasts why sending the password-change code failed, then re-enables the code button and restores
 * its label for a retry.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

internal fun AccountCenterActivity.sendChangePasswordCodeError(activity: AccountCenterActivity, e: Exception, tvGetCode: TextView) {
    Toast.makeText(activity, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
    tvGetCode.isEnabled = true
    tvGetCode.text = "获取验证码"
}
