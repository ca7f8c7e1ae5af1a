package com.welrotro.release.common.token

// 头像上传响应
data class AvatarUploadResponse(
    val success: Boolean,
    val message: String?
)
