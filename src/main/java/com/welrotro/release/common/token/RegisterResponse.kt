/*
 * Registration reply, holding a message, a success flag and an optional username.
 */
package com.welrotro.release.common.token

data class RegisterResponse(
    val message: String,
    val success: Boolean,
    val username: String? = null
)
