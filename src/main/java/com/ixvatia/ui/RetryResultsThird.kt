package com.ixvatia.ui

/**
 * Helper function to retry fetching results (third attempt)
 */
private suspend fun HomeActivity.retryResultsThird(retryCount: Int) {
    // Identical to the other helpers: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
