package com.ixvatia.ui

/**
 * Helper function to retry fetching results (first attempt)
 */
private suspend fun HomeActivity.retryResultsFirst(retryCount: Int) {
    // Requests the next attempt by passing retryCount plus one.
    fetchResults(retryCount + 1)
}
