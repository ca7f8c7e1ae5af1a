/*
 * Shows a short toast for a failed user update, quoting the exception's message.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class UserUpdateFailureAction(
    private val activity: AccountCenterActivity,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(activity, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
