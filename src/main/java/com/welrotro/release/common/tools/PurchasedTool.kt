/*
 * Gson-mapped record of one purchased tool; the purchase date and payment type are kept as plain
 * strings.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

data class PurchasedTool(
    @SerializedName("tool_id") val toolId: Int,
    @SerializedName("tool_name") val toolName: String,
    @SerializedName("purchase_date") val purchaseDate: String,
    @SerializedName("payment_type") val paymentType: String
)
