/*
 * Prompts a login before a delete code can be sent and re-enables the code button.
 */
package com.welrotro.release.ui.home

import android.widget.TextView
import android.widget.Toast

internal fun AccountCenterActivity.sendDeleteCodeLoginRequired(activity: AccountCenterActivity, tvGetCode: TextView) {
    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
    tvGetCode.isEnabled = true
    tvGetCode.text = "获取验证码"
}
