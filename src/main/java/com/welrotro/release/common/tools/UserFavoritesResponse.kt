package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

/**
 * 用户收藏列表响应数据类
 */
data class UserFavoritesResponse(
    @SerializedName("data")
    val data: List<Int>? = null,
    
    @SerializedName("message")
    val message: String? = null
)
