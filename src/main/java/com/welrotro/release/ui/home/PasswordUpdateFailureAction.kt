/*
 * Shows a short toast for a failed update with the exception's message, which appears as null when
 * absent.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class PasswordUpdateFailureAction(
    private val activity: AccountCenterActivity,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(activity, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
