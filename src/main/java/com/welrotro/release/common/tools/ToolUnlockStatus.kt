package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

/**
 * 工具解锁状态
 */
data class ToolUnlockStatus(
    @SerializedName("tool_id")
    val toolId: Int,
    
    @SerializedName("is_unlocked")
    val isUnlocked: Boolean,
    
    @SerializedName("message")
    val message: String
)
