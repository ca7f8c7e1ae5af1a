/*
 * Holds one points change record parsed from the history endpoint, including balances before and
 * after.
 */
package com.welrotro.release.systems.payapi

data class PointsHistoryItem(
    val id: Int,
    val change_type: String,
    val amount: Int,
    val balance_before: Int,
    val balance_after: Int,
    val reason: String,
    val related_id: Int? = null,
    val created_at: String
)
