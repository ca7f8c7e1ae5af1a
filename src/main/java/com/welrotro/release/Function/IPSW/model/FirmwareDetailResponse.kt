/*
 * Gson matches these fields to detail JSON keys by exact name, so a missing key leaves a nullable
 * field null.
 */
package com.welrotro.release.Function.IPSW.model

data class FirmwareDetailResponse(
    val version: String,
    val buildid: String,
    val signed: Boolean,
    val releasedate: String?,
    val uploaddate: String?,
    val filesize: Long?,
    val url: String?,
    val sha1sum: String?,
    val md5sum: String?,
    val identifier: String?
)
