/*
 * Fills the account screen with user info in two steps. First it shows the profile saved in
 * AuthManager. Then, if an access token exists, it fetches a fresh profile through
 * LoginRepository, saves it back and shows it again. Failures are only printed to the console, so
 * the saved data stays on screen.
 */
package com.welrotro.release.ui.home

import com.welrotro.release.common.token.AuthManager
import com.welrotro.release.common.token.LoginRepository

internal suspend fun AccountCenterActivity.loadUserDataFromAuth(authManager: AuthManager) {
    // 首先从AuthManager加载已保存的用户信息
    authManager.getUserInfo()?.let { userInfo ->
        updateUserInfoUI(userInfo)
    }

    // 存在token时从服务器刷新数据
    try {
        val accessToken = authManager.getAccessToken()
        if (accessToken != null) {
            val loginRepository = LoginRepository(this)
            val result = loginRepository.getUserProfile()

            // A success whose value is null changes nothing.
            if (result.isSuccess) {
                result.getOrNull()?.let { userInfo ->
                    // 更新保存的用户信息
                    authManager.updateUserInfo(userInfo)
                    // 更新UI
                    updateUserInfoUI(userInfo)
                }
            } else {
                // 获取失败
                val error = result.exceptionOrNull()
                val errorMessage = "获取用户信息失败: ${error?.message}"

                // 不显示错误信息给用户，只在控制台输出
                println(errorMessage)
            }
        }
    } catch (e: Exception) {
        // 捕获异常，不显示错误信息
        val errorMessage = "加载用户数据时发生异常: ${e.message}"
        println(errorMessage)
    }
}
