package com.welrotro.release.common.token

/**
 * 登录响应 DTO
 */
data class LoginResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String,
    val expires_in: Int,
    val refresh_expires_in: Int,
    val message: String,
    val copy_token: String,
    val usage: String
)
