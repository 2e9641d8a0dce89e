package com.ixvatia.ui

/**
 * Helper function to retry fetching results (first attempt)
 */
internal suspend fun HomeActivity.retryResults(retryCount: Int) {
    // Requests the next attempt by passing retryCount plus one.
    fetchResults(retryCount + 1)
}
