/*
 * Shows a short toast asking the user to log in first.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.showLoginRequiredToast() {
    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
}
