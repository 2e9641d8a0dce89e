/*
 * Rebuilds the shared name-keyed results map from the response, then hands that map to the games
 * adapter.
 */
package com.ixvatia.ui

import com.ixvatia.network.ResultsResponse

/**
 * Helper function to apply results to adapter
 */
internal suspend fun HomeActivity.showResults(body: ResultsResponse) {
    resultsByName.clear()
    body.data?.results?.forEach { r ->
        val key = normalizeName(r.gameName)
        // Entries whose normalized name is empty are dropped, and for duplicate keys the last
        // result wins.
        if (key.isNotEmpty()) resultsByName[key] = r
    }
    
    gamesAdapter.updateResults(resultsByName)
}
