/*
 * Holds the message and username returned by a logout request.
 */
package com.welrotro.release.common.token

data class LogoutResponse(
    val message: String,
    val username: String
)
