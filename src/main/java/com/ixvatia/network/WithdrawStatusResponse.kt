/*
 * Models the latest withdrawal request reply.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/** Reply of withdraw_status.php: the latest withdrawal request of the account. */
data class WithdrawStatusResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: WithdrawStatusData? = null
)

/**
 * The keys equal the property names; the annotations keep the JSON keys fixed if a property is
 * renamed.
 */
data class WithdrawStatusData(
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("time") val time: String? = null
)
