/*
 * Turns an account-deletion result into feedback: success shows a toast, clears stored user data
 * and closes the screen, while failure only shows a toast.
 */
package com.welrotro.release.ui.home

import android.widget.Toast
import com.welrotro.release.common.token.AuthManager

internal suspend fun AccountCenterActivity.handleDeleteAccountResult(
    result: Result<*>,
    authManager: AuthManager
) {
    // Any success value is ignored, and a failure whose exception has no message falls back to
    // fixed text.
    result.fold(
        onSuccess = {
            Toast.makeText(this@handleDeleteAccountResult, "账号删除成功", Toast.LENGTH_SHORT).show()
            authManager.clearUserData()
            finish()
        },
        onFailure = { error ->
            val errorMessage = error.message ?: "账号删除失败"
            Toast.makeText(this@handleDeleteAccountResult, errorMessage, Toast.LENGTH_SHORT).show()
        }
    )
}
