package com.welrotro.release.common.token

/**
 * Fixed API addresses. USER_AVATAR is the avatar upload endpoint of the server named by
 * server_base_url in the manifest (this machine's stand-in server).
 */
object ApiConstants {
    const val USER_AVATAR = "http://127.0.0.1:8000/upload-avatar"
}
