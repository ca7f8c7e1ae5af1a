/*
 * Gson-mapped payment reply with a success flag and message; purchase id and remaining points are
 * nullable and default to null.
 */
package com.welrotro.release.common.tools

import com.google.gson.annotations.SerializedName

data class PaymentResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("purchase_id") val purchaseId: Int? = null,
    @SerializedName("remaining_points") val remainingPoints: Int? = null
)
