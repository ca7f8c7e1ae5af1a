/*
 * Gson-mapped, Serializable record describing one tool, with an optional list of Screenshot
 * entries; being Serializable lets ToolExchangeBottomSheet carry it in a fragment argument Bundle.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Tool(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("name")
    val name: String,
    
    @SerializedName("content")
    val content: String,
    
    @SerializedName("category")
    val category: String,
    
    @SerializedName("itemType")
    val itemType: String,
    
    @SerializedName("unlockType")
    val unlockType: String,
    
    @SerializedName("imageUrl")
    val imageUrl: String,
    
    @SerializedName("price")
    val price: String,
    
    @SerializedName("isAvailable")
    val isAvailable: Boolean = true,
    
    @SerializedName("className")
    val className: String,
    
    @SerializedName("usage")
    val usage: String? = null,
    
    @SerializedName("provider")
    val provider: String? = null,
    
    @SerializedName("screenshots")
    val screenshots: List<Screenshot>? = null
) : Serializable
