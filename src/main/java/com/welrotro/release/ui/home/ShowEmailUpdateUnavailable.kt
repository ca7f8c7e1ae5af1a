/*
 * Shows a fixed short toast; it takes no input and changes nothing.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.showEmailUpdateUnavailable() {
    Toast.makeText(this, "邮箱更新功能开发中", Toast.LENGTH_SHORT).show()
}
