/*
 * Loads the stored avatar URL into two image views, ivAvatar and ivAvatarAgain. It falls back to
 * the default avatar when no URL is saved or when starting the loads throws.
 */
package com.welrotro.release.ui.home

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.welrotro.release.common.token.AuthManager

private suspend fun AccountCenterActivity.loadAvatarImages(authManager: AuthManager) {
    val userInfo = authManager.getUserInfo()
    if (!userInfo?.avatar_url.isNullOrEmpty()) {
        // 尝试加载两个头像
        try {
            val timestamp = System.currentTimeMillis()
            // Appending the current time as a query parameter gives each call a different URL, so
            // Glide's cache keys differ and an older cached image is not reused.
            val avatarUrlWithTimestamp = "${userInfo?.avatar_url}?t=$timestamp"

            Glide.with(this)
                .load(avatarUrlWithTimestamp)
                .skipMemoryCache(false) // 启用内存缓存
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用磁盘缓存
                .centerCrop()
                .circleCrop()
                .into(ivAvatar)

            Glide.with(this)
                .load(avatarUrlWithTimestamp)
                .skipMemoryCache(false) // 启用内存缓存
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用磁盘缓存
                .centerCrop()
                .circleCrop()
                .into(ivAvatarAgain)
        } catch (e: Exception) {
            // This only catches errors thrown while the requests are being set up, not failures of
            // the asynchronous loads themselves.
            loadDefaultAvatar()
        }
    } else {
        loadDefaultAvatar()
    }
}
