package com.ixvatia.ui

/**
 * Helper function to retry fetching results (third attempt)
 */
internal suspend fun HomeActivity.showResultsError(retryCount: Int) {
    // Identical to the other helpers: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
