package com.welrotro.release.common.token

// 修改密码响应
data class ChangePasswordResponse(
    val message: String,
    val success: Boolean
)
