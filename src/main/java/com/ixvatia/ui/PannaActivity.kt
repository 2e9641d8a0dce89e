package com.ixvatia.ui

import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// HelperBodies — private suspend functions
private suspend fun PannaActivity.fetchBalanceBody(mobile: String) {
    // Errors are swallowed, so currentBalance and the label keep their previous values.
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.success == true) {
                // Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.5.
                // A missing or unparseable value becomes 0.0.
                currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                withContext(Dispatchers.Main) { tvBalance.text = "₹${String.format("%.0f", currentBalance)}" }
            }
        }
    } catch (_: Exception) {}
}

private suspend fun PannaActivity.submitBidsBody(mobile: String, totalPoints: Double) {
    try {
        val walletResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        val walletBal  = if (walletResp.isSuccessful && walletResp.body()?.success == true)
            walletResp.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0 else 0.0
        // The balance is re-read right before bidding. A failed or unparseable fetch counts as
        // 0.0, so any positive total is refused.
        if (walletBal < totalPoints) {
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)
                showToast("Insufficient balance. Available: ₹${String.format("%.2f", walletBal)}")
            }
            return
        }

        var failedMsg: String? = null
        for (bid in bids) {
            val sessionText = bid.session.lowercase()
            val params = mutableMapOf<String, Any>(
                "mobile"       to mobile,
                "game_name"    to gameName,
                "game_type"    to gtype.toString(),
                "amount"       to bid.points,
                "session"      to sessionText
            )
            // The session match ignores case. Any session other than Open sends close_panna.
            if (bid.session.equals("Open", ignoreCase = true))
                params["open_panna"]  = bid.pana
            else
                params["close_panna"] = bid.pana

            val body    = RetrofitClient.apiService.placeBid(params)
            val pair = parseResult(body); val ok: Boolean = pair.first; val msg: String? = pair.second
            // Bids are sent one at a time and stop at the first failure. Bids already accepted are
            // not undone here.
            if (!ok) { failedMsg = msg ?: "Failed to place bid"; break }
        }
        withContext(Dispatchers.Main) {
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.bet_submit_bids)
            // The screen closes only when every bid succeeded.
            if (failedMsg == null) { showToast(getString(R.string.bet_placed_success)); finish() }
            else showToast(failedMsg!!)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.bet_submit_bids)
            showToast("Error: ${e.message}")
        }
    }
}
