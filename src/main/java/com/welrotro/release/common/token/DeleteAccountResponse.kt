/*
 * Body of the delete-account reply, holding the server's message and success flag.
 */
package com.welrotro.release.common.token

data class DeleteAccountResponse(
    val message: String,
    val success: Boolean
)
