/*
 * Models the declared results reply, which is a list of ResultItem.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/**
 * HomeActivity's adapter looks these up by normalized game name, and only for a game whose own
 * result is null.
 */
data class ResultsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: ResultsData? = null
)

data class ResultsData(
    val results: List<ResultItem>? = null
)

/** A declared result; a side not yet declared is absent. */
data class ResultItem(
    @SerializedName("game_name") val gameName: String? = null,
    @SerializedName("open_panna") val openPanna: String? = null,
    @SerializedName("open_digit") val openDigit: String? = null,
    @SerializedName("close_digit") val closeDigit: String? = null,
    @SerializedName("close_panna") val closePanna: String? = null
)
