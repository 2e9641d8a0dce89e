/*
 * Models the bid history reply, an envelope whose data holds the list of bids. Every field has a
 * default, so a missing key parses as null, false or zero instead of failing.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

data class BidHistoryResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: BidHistoryData? = null
)

/**
 * bids stays null when the reply leaves out the key, so a reader must handle null as well as an
 * empty list.
 */
data class BidHistoryData(
    val bids: List<BidItem>? = null
)

/** A recorded bid; WinningActivity reads its fields. Date "yyyy-MM-dd", time "HH:mm:ss". */
data class BidItem(
    val id: Int = 0,
    @SerializedName("game_name") val gameName: String? = null,
    @SerializedName("game_type") val gameType: String? = null,
    val session: String? = null,
    @SerializedName("open_digit") val openDigit: String? = null,
    @SerializedName("close_digit") val closeDigit: String? = null,
    @SerializedName("open_panna") val openPanna: String? = null,
    @SerializedName("close_panna") val closePanna: String? = null,
    val amount: String? = null,
    val date: String? = null,
    val time: String? = null
)
