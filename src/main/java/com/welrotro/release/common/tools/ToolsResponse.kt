package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

/**
 * 工具列表响应数据结构
 */
data class ToolsResponse(
    @SerializedName("data")
    val data: List<Tool>? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("success")
    val success: Boolean = true
)
