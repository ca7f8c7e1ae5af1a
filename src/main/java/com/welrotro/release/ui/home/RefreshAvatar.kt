/*
 * Forces a fresh avatar by clearing Glide's memory cache, starting a disk-cache clear and then
 * calling loadUserAvatar; without a stored URL it loads the default avatar.
 */
package com.welrotro.release.ui.home

import com.bumptech.glide.Glide
import com.welrotro.release.common.token.AuthManager

/**
 * 强制刷新头像显示
 */
private suspend fun AccountCenterActivity.refreshAvatar(authManager: AuthManager) {
    val userInfo = authManager.getUserInfo()
    if (!userInfo?.avatar_url.isNullOrEmpty()) {
        // 清除Glide缓存
        Glide.get(this).clearMemory()
        // Glide requires clearDiskCache to run off the main thread, and the reload below does not
        // wait for this thread.
        Thread {
            try {
                Glide.get(this).clearDiskCache()
            } catch (e: Exception) {
                // 忽略清除磁盘缓存的错误
            }
        }.start()

        // 重新加载头像
        loadUserAvatar()
    } else {
        // 如果头像URL为空，加载默认头像
        loadDefaultAvatar()
    }
}
