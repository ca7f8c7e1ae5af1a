package com.welrotro.release.common.token

/**
 * Refresh token 请求 DTO。
 */
data class RefreshTokenRequest(
    val refresh_token: String,
)
