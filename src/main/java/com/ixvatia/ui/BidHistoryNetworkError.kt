/*
 * Reacts to a failed fetch: stores game names, rebuilds spinners, refilters the unchanged
 * allTransactions, then toasts.
 */
package com.ixvatia.ui

internal fun WinningActivity.handleBidHistoryNetworkError(gameNames: List<String>) {
    gameNamesFromApi = gameNames
    populateSpinnersFromData()
    applyFilter()
    showToast("Network error while fetching bid history")
    if (isRefreshing) {
        swipeRefresh.isRefreshing = false
        isRefreshing = false
    }
}
