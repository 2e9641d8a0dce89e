package com.ixvatia.ui

/**
 * Helper function to retry fetching results (second attempt)
 */
private suspend fun HomeActivity.retryResultsSecond(retryCount: Int) {
    // Identical to the first helper: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
