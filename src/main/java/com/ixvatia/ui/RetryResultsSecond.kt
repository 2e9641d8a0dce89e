package com.ixvatia.ui

/**
 * Helper function to retry fetching results (second attempt)
 */
internal suspend fun HomeActivity.showResultsFailed(retryCount: Int) {
    // Identical to the first helper: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
