package com.welrotro.release.systems.payapi

/**
 * 订阅状态响应
 */
data class SubscriptionStatusResponse(
    val success: Boolean,
    val message: String
)
