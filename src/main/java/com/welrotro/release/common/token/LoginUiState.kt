package com.welrotro.release.common.token

/**
 * 普通 UI 状态 Bean
 */
data class LoginUiState(
    val isLoggedIn: Boolean = false,
    val userInfo: String? = null,
    val error: String? = null,
    val loginMessage: String? = null
)
