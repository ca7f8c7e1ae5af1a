/*
 * Gson-mapped, Serializable record for one tool screenshot, holding its URL, type, display order
 * and an availability flag that defaults to true.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Screenshot(
    @SerializedName("url")
    val url: String,
    
    @SerializedName("type")
    val type: String,
    
    @SerializedName("isAvailable")
    val isAvailable: Boolean = true,
    
    @SerializedName("order")
    val order: Int
) : Serializable
