/*
 * Shows a fixed login-required toast without touching any view state.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.showLoginRequired() {
    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
}
