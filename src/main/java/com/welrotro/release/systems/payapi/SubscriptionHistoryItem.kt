package com.welrotro.release.systems.payapi

/**
 * 订阅历史记录项
 */
data class SubscriptionHistoryItem(
    val id: Int,
    val plan_type: String,
    val status: String,
    val start_date: String,
    val end_date: String?,
    val created_at: String,
    val payment_type: String,
    val amount: Double,
    val order_id: String?,
    val out_trade_no: String?,
    val subject: String?,
    val user_id: Int,
    val days_remaining: Int?,
    val is_active: Boolean,
    val record_type: String
) {
    // Callers also read the flag as a call, is_active().
    @JvmName("isActiveCall")
    fun is_active(): Boolean = is_active
}
