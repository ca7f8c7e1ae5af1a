/*
 * Turns a user-field update Result into feedback labelled with fieldType: success toasts and
 * reloads user data, while failure toasts the error.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class UserUpdateResultAction(
    private val result: kotlin.Result<*>,
    private val fieldType: String,
    private val activity: AccountCenterActivity
) {
    fun run() {
        if (result.isSuccess) {
            println("$fieldType 更新成功，开始刷新数据...")
            Toast.makeText(activity, "$fieldType 更新成功", Toast.LENGTH_SHORT).show()
            activity.refreshUserData()
        } else {
            println("$fieldType 更新失败")
            val exception = result.exceptionOrNull()
            // There is no fallback here, unlike the password variant, so a missing exception or
            // message shows as null.
            Toast.makeText(activity, "更新失败: ${exception?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
