/*
 * Shows a short toast reporting that the avatar file to upload was null.
 */
package com.welrotro.release.ui.home

import android.widget.Toast

internal class AvatarUploadNullFileAction(
    private val activity: AccountCenterActivity
) {
    fun run() {
        Toast.makeText(activity, "文件为null", Toast.LENGTH_SHORT).show()
    }
}
