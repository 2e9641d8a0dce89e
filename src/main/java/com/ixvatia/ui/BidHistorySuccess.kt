/*
 * Applies a bid-history response to WinningActivity, storing game names first. Only a successful
 * response whose body reports success replaces allTransactions; any other outcome toasts a reason
 * and keeps the previous list.
 */
package com.ixvatia.ui

import com.ixvatia.network.BidHistoryResponse
import retrofit2.Response

internal fun WinningActivity.handleBidHistorySuccess(
    gameNames: List<String>,
    response: Response<BidHistoryResponse>
) {
    gameNamesFromApi = gameNames
    if (response.isSuccessful) {
        val body = response.body()
        if (body != null && body.success) {
            // A null data or bids field gives an empty list rather than keeping old transactions.
            allTransactions = body.data?.bids?.map { toView(it) }.orEmpty()
        } else {
            showToast(body?.message ?: "Could not fetch bid history")
        }
    } else {
        showToast("Bid history failed: ${response.code()}")
    }
    // Spinners, filtering and ending the refresh run whichever branch was taken above.
    populateSpinnersFromData()
    applyFilter()
    if (isRefreshing) {
        swipeRefresh.isRefreshing = false
        isRefreshing = false
    }
}
