/*
 * Shows a short toast with the failed update's exception message.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.showEmailUpdateFailure(e: Exception) {
    Toast.makeText(this, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
