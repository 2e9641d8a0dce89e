package com.ixvatia.ui

/**
 * Retries fetching results after a 2xx reply without a successful body.
 */
internal suspend fun HomeActivity.retryResultsAfterFailedReply(retryCount: Int) {
    // Requests the next attempt by passing retryCount plus one.
    fetchResults(retryCount + 1)
}
