/*
 * Registration screen state, which by default is not registered and has no message or error.
 */
package com.welrotro.release.common.token

data class RegisterUiState(
    val isRegistered: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
