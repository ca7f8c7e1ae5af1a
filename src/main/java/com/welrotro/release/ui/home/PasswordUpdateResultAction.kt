/*
 * Turns a password-change Result into feedback: success shows a toast and reloads user data, while
 * failure toasts the error.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class PasswordUpdateResultAction(
    private val result: kotlin.Result<*>,
    private val activity: AccountCenterActivity
) {
    fun run() {
        if (result.isSuccess) {
            Toast.makeText(activity, "密码修改成功", Toast.LENGTH_SHORT).show()
            activity.refreshUserData()
        } else {
            // Uses the generic failure text when there is no exception or its message is null.
            Toast.makeText(activity, result.exceptionOrNull()?.message ?: "密码修改失败", Toast.LENGTH_SHORT).show()
        }
    }
}
