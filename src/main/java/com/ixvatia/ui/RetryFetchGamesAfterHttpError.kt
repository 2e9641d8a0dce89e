/*
 * Calls fetchGamesFromApi again with the retry count raised by one.
 */
package com.ixvatia.ui

internal suspend fun HomeActivity.retryFetchGamesAfterHttpError(retryCount: Int) {
        fetchGamesFromApi(retryCount + 1)
    }
