/*
 * Calls fetchGamesFromApi again with the retry count raised by one.
 */
package com.ixvatia.ui

internal suspend fun HomeActivity.retryFetchGamesAfterFailedReply(retryCount: Int) {
        fetchGamesFromApi(retryCount + 1)
    }
