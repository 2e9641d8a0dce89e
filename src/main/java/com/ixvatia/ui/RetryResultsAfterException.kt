package com.ixvatia.ui

/**
 * Retries fetching results after the call threw.
 */
internal suspend fun HomeActivity.retryResultsAfterException(retryCount: Int) {
    // Identical to the other helpers: retries with retryCount plus one.
    fetchResults(retryCount + 1)
}
