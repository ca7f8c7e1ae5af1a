package com.welrotro.release.systems.payapi

/**
 * 激活订阅响应
 */
data class SubscriptionActivateResponse(
    val success: Boolean,
    val message: String
)
