package com.ixvatia.network

import com.google.gson.annotations.SerializedName

data class UsedDigitsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: UsedDigitsData? = null
)

/** Digits (or panas) this mobile already bid on, per session. */
data class UsedDigitsData(
    @SerializedName("open_digits") val openDigits: List<String>? = null,
    @SerializedName("close_digits") val closeDigits: List<String>? = null
)
