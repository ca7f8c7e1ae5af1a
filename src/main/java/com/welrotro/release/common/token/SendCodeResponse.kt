/*
 * Carries the server's reply to a verification-code request, with its message and success flag.
 */
package com.welrotro.release.common.token

data class SendCodeResponse(
    val message: String,
    val success: Boolean
)
