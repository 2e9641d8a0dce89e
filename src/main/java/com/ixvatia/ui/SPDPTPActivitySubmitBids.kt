package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SPDPTPActivity.submitBids(
    mobile: String, totalPoints: Int, pointsInt: Int, panas: List<PanaWithType>, session: String
) {
    try {
        val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))

        // A failed call, an unsuccessful body, missing data or an unparseable value all count as
        // 0.0, so bidding is refused. Commas are stripped first, so "1,250.50" becomes 1250.5.
        val balance = if (walletResponse.isSuccessful) {
            walletResponse.body()?.takeIf { it.success }?.data?.balance
                ?.replace(",", "")?.toDoubleOrNull() ?: 0.0
        } else 0.0

        // The balance is checked once against the whole total and is not rechecked between bids.
        if (balance < totalPoints) {
            withContext(Dispatchers.Main) { showInsufficientBalance(this@submitBids, balance) }
            return
        }

        var errorMessage: String? = null
        var processed = 0

        // Bids are placed one by one; the first failure stops the rest
        for (pana in panas) {
            val data = mutableMapOf<String, Any>(
                "mobile" to mobile,
                "game_name" to gameName,
                "game_type" to pana.type.toString(),
                "amount" to pointsInt,
                "session" to session.lowercase()
            ).apply {
                // "Open" in any letter case uses open_panna; every other session uses close_panna.
                put(
                    if (session.equals("Open", true)) "open_panna" else "close_panna",
                    pana.pana
                )
            }

            val response = RetrofitClient.apiService.placeBid(data)
            val (success, error) = parseResult(response)

            if (success) processed++
            else {
                errorMessage = error ?: "Failed to place bid"
                break
            }
        }

        // A null errorMessage means every bid went through. Otherwise processed counts the bids
        // placed before the failure, for example 2 of 5, and those leave the list.
        withContext(Dispatchers.Main) {
            if (errorMessage != null) panas.take(processed).forEach { removePana(it) }
            showBidsResult(this@submitBids, processed, errorMessage)
        }

    } catch (e: Exception) {
        // An exception mid-loop skips showBidsResult, even if some bids were already placed.
        withContext(Dispatchers.Main) { showBidError(this@submitBids, e) }
    }
}
