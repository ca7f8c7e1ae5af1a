/*
 * Shows a short toast asking the user to log in before an avatar upload.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class AvatarUploadLoginRequiredAction(
    private val activity: AccountCenterActivity
) {
    fun run() {
        Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
    }
}
