/*
 * Shows a short toast for a failed avatar upload, quoting only the HTTP status code of the OkHttp
 * response.
 */
package com.welrotro.release.ui.home

import android.widget.Toast
import okhttp3.Response

internal class AvatarUploadResponseFailureAction(
    private val activity: AccountCenterActivity,
    private val response: Response
) {
    fun run() {
        Toast.makeText(activity, "上传失败: ${response.code}", Toast.LENGTH_SHORT).show()
    }
}
