package com.ixvatia.ui

/**
 * Retries fetching results after an HTTP error.
 */
internal suspend fun HomeActivity.retryResultsAfterHttpError(retryCount: Int) {
    // Identical to the first helper: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
