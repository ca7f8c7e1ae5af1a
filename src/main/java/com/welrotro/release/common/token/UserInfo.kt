/*
 * Holds one user's profile: id, username, role and points are required, while email, check-in,
 * avatar and personal details may be null.
 */
package com.welrotro.release.common.token

data class UserInfo(
    val id: Int,
    val username: String,
    val email: String?,
    val email_verified: Boolean?,
    val points: Int,
    val last_checkin: String?,
    val avatar_url: String?,
    val role: String,
    val nickname: String?,
    val bio: String?,
    val gender: String?,
    val birthday: String?,
    val location: String?,
    val occupation: String?,
    val school: String?,
    val phone: String?
)
