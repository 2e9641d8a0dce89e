package com.ixvatia.network

data class GameRatesResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: GameRatesData? = null
)

data class GameRatesData(
    val rates: List<GameRateItem>? = null
)

/** A rate row such as ("Single Digit", "10", "100"): bet, then what it wins. */
data class GameRateItem(
    val name: String = "",
    val bet: String = "",
    val win: String = "",
    val type: String = ""
)
