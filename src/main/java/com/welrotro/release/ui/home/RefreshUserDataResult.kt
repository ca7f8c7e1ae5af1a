/*
 * Applies a user-info fetch result: a non-null user is stored through AuthManager before being
 * drawn on screen, while a null user or a failure is only logged.
 */
package com.welrotro.release.ui.home

import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.UserInfo

internal suspend fun AccountCenterActivity.refreshUserDataResult(
    result: Result<UserInfo?>,
    authManager: AuthManager,
    activity: AccountCenterActivity
) {
    if (result.isSuccess) {
        val remoteUser = result.getOrNull()
        if (remoteUser != null) {
            println("获取到用户信息: 昵称=${remoteUser.nickname}, 手机号=${remoteUser.phone}")
            authManager.updateUserInfo(remoteUser)
            println("本地用户信息已更新")
            activity.updateUserInfoUI(remoteUser)
            println("UI已刷新")
        } else {
            println("用户信息为空")
        }
    } else {
        println("获取用户信息失败: ${result.exceptionOrNull()?.message}")
    }
    // Reached on every branch, so the spinner stops whether or not the user was updated.
    activity.swipeRefreshLayout.isRefreshing = false
}
