/*
 * One firmware build in display form: size and dates as strings, checksums optional, plus its
 * download URL.
 */
package com.welrotro.release.Function.IPSW.model

data class Firmware(
    val version: String,
    val buildId: String,
    val signed: Boolean,
    val releaseDate: String,
    val uploadDate: String,
    val fileName: String,
    val fileSizeGB: String,
    val md5: String?,
    val sha1: String?,
    val identifier: String,
    val downloadUrl: String
)
