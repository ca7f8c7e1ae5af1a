/*
 * Opens the delete-account confirmation only when the stored user has a non-empty email, passing
 * the password, code and dialog through; otherwise it shows a toast.
 */
package com.welrotro.release.ui.home

import android.widget.Toast
import com.welrotro.release.common.token.AuthManager
import com.google.android.material.bottomsheet.BottomSheetDialog

internal suspend fun AccountCenterActivity.confirmDeleteWithEmail(
    authManager: AuthManager,
    password: String,
    emailCode: String,
    dialog: BottomSheetDialog,
) {
    val userInfo = authManager.getUserInfo()
    // A null user and an empty email both fail this check.
    if (!userInfo?.email.isNullOrEmpty()) {
        showDeleteAccountConfirmDialog(password, userInfo?.email ?: "", emailCode, dialog)
    } else {
        Toast.makeText(this, "请先设置邮箱地址", Toast.LENGTH_SHORT).show()
    }
}
