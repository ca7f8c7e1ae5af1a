package com.welrotro.release.common.token

/**
 * Refresh token 响应 DTO。
 */
data class RefreshTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String,
    val message: String,
)
