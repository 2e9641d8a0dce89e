/*
 * Hands a games response's game list to the home screen adapter.
 */
package com.ixvatia.ui

import com.ixvatia.network.GamesResponse

internal suspend fun HomeActivity.showGames(gamesResponse: GamesResponse) {
        val games = gamesResponse.data.games
        gamesAdapter.updateGames(games)
    }
