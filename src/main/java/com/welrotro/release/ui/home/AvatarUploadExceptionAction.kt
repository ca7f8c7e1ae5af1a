/*
 * Shows a short toast for a failed avatar upload with the exception's message, which appears as
 * null when absent.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class AvatarUploadExceptionAction(
    private val activity: AccountCenterActivity,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(activity, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
