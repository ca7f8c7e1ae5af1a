package com.welrotro.release.common.token

// 签到响应
data class CheckinResponse(
    val message: String,
    val points_earned: Int,
    val total_points: Int
)
