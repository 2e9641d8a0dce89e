/*
 * Models the games list reply. Unlike the other envelopes, data defaults to an empty GamesData, so
 * a reply without data still gives an object. Only games can be null.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/** Reply of get_games.php and game-name.php. */
data class GamesResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: GamesData = GamesData()
)

data class GamesData(
    val games: List<Game>? = null
)

/** A market; times read like "09:30 PM". */
data class Game(
    val id: Int = 0,
    @SerializedName("game_name") val gameName: String? = null,
    @SerializedName("open_time") val openTime: String = "",
    @SerializedName("close_time") val closeTime: String? = null,
    val result: ResultItem? = null
)
