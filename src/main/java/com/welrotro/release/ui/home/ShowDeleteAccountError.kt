/*
 * Shows a short toast with the error's message; a null message appears as the text null.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal fun AccountCenterActivity.showDeleteAccountError(error: Exception) {
    Toast.makeText(this, "删除失败: ${error.message}", Toast.LENGTH_SHORT).show()
}
