package com.ixvatia.network

data class BidHistoryResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: BidHistoryData? = null
)

data class BidHistoryData(
    val bids: List<BidItem>? = null
)

/** A recorded bid; WinningActivity reads its fields. */
class BidItem
