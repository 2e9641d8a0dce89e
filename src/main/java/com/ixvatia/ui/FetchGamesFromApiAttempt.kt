package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Internal function to fetch games from API
 */
internal suspend fun HomeActivity.fetchGamesFromApiAttempt(retryCount: Int, maxRetries: Int) {
    // Each of the three failure paths waits 1500 ms and then calls its own retry helper on Main.
    // Once retryCount reaches maxRetries, nothing is shown.
    try {
        val apiService = RetrofitClient.getApiService()
        val request = mapOf("market_type" to "Market")
        val response = apiService.getGames(request)
        
        // Requires both HTTP success and a non-null body. A null body takes the retry path below.
        if (response.isSuccessful && response.body() != null) {
            val gamesResponse = response.body()!!
            // A body with success false or null data counts as a failed fetch, not as an empty
            // list.
            if (gamesResponse.success && gamesResponse.data != null) {
                withContext(Dispatchers.Main) {
                    showGames(gamesResponse)
                }
            } else {
                // API returned but no games, retry
                if (retryCount < maxRetries) {
                    kotlinx.coroutines.delay(1500) // Wait before retry
                    withContext(Dispatchers.Main) {
                        retryFetchGamesAfterFailedReply(retryCount)
                    }
                }
            }
        } else {
            // Even if not successful, retry a few times
            if (retryCount < maxRetries) {
                kotlinx.coroutines.delay(1500) // Wait before retry
                withContext(Dispatchers.Main) {
                    retryFetchGamesAfterHttpError(retryCount)
                }
            }
            // If max retries reached, silently give up
        }
    } catch (e: Exception) {
        // Even on error, retry a few times
        if (retryCount < maxRetries) {
            kotlinx.coroutines.delay(1500) // Wait before retry
            withContext(Dispatchers.Main) {
                retryFetchGamesAfterException(retryCount)
            }
        }
        // If max retries reached, silently give up
    }
}
