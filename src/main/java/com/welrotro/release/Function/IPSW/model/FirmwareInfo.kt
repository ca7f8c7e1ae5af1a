package com.welrotro.release.Function.IPSW.model

// API 返回的固件信息
data class FirmwareInfo(
    val buildid: String,
    val version: String,
    val signed: Boolean,
    val releasedate: String?,
    val uploaddate: String?,
    val filesize: Long?,
    val url: String?,
    val sha1sum: String?,
    val md5sum: String?,
    val identifier: String?
)
