/*
 * Shows a short toast asking the user to log in first, with the same text as the avatar variant.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class PasswordLoginRequiredAction(
    private val activity: AccountCenterActivity
) {
    fun run() {
        Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
    }
}
