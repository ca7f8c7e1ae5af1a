/*
 * Holds a token status reply with its expiry and refresh threshold in hours.
 */
package com.welrotro.release.common.token

data class TokenStatusResponse(
    val message: String,
    val username: String,
    val expires_in_hours: Double,
    val refresh_threshold_hours: Double,
    val note: String
)
