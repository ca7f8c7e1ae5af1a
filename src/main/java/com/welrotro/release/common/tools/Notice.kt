/*
 * Gson-mapped notice with an id, title, time string and availability flag; implements Serializable
 * for Java serialization.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Notice(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("time") val time: String,
    @SerializedName("isAvailable") val isAvailable: Boolean
): Serializable
