/*
 * Shows a short toast reporting that the avatar upload response could not be parsed.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class AvatarUploadParseFailureAction(
    private val activity: AccountCenterActivity
) {
    fun run() {
        Toast.makeText(activity, "响应解析失败", Toast.LENGTH_SHORT).show()
    }
}
