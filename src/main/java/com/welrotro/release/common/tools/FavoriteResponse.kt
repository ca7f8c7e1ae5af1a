/*
 * Gson-mapped reply to a favorite toggle: a message, the tool id and its favorited state.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

data class FavoriteResponse(
    @SerializedName("message") val message: String,
    @SerializedName("tool_id") val toolId: Int,
    @SerializedName("is_favorited") val isFavorited: Boolean
)
