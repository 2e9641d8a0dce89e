package com.ixvatia.ui

private suspend fun HomeActivity.retryGamesFetch(retryCount: Int) {
        // No delay or limit check here; only passes the next attempt number.
        fetchGamesFromApi(retryCount + 1)
    }
