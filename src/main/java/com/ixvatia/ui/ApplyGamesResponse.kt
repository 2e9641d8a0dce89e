package com.ixvatia.ui

import com.ixvatia.network.GamesResponse

private suspend fun HomeActivity.applyGamesResponse(gamesResponse: GamesResponse) {
        val games = gamesResponse.data.games
        // An empty games list is passed on as is.
        gamesAdapter.updateGames(games)
    }
