package com.welrotro.release.systems.payapi

/**
 * 创建订阅响应
 */
data class SubscriptionCreateResponse(
    val success: Boolean,
    val message: String,
    val purchase_id: Int?,
    val order_string: String?
)
