/*
 * After a successful avatar upload, refreshes the activity's avatar, broadcasts an avatar-updated
 * intent, then shows a success toast.
 */
package com.welrotro.release.ui.home

import android.content.Intent
import android.widget.Toast

internal class AvatarUploadSuccessAction(
    private val activity: AccountCenterActivity
) {
    fun run() {
        activity.forceRefreshAvatar()
        // 发送头像已更新的广播
        val intent = Intent("com.welrotro.release.AVATAR_UPDATED")
        activity.sendBroadcast(intent)
        Toast.makeText(activity, "头像上传成功", Toast.LENGTH_SHORT).show()
    }
}
