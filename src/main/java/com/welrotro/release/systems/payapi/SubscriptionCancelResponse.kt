package com.welrotro.release.systems.payapi

/**
 * 取消订阅响应
 */
data class SubscriptionCancelResponse(
    val success: Boolean,
    val message: String
)
