/*
 * Loads the wallet balance for a mobile number into the activity and shows it in whole units.
 */
package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBalanceRequest(activity: SPDPTPActivity, mobile: String) {
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (response.isSuccessful && response.body()?.success == true) {
            // Commas are stripped first, so "1,249.75" parses to 1249.75 and displays as ₹1250; a
            // missing or unparsable value becomes 0.0.
            activity.currentBalance = response.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            withContext(Dispatchers.Main) {
                activity.tvBalance.text = "₹${String.format("%.0f", activity.currentBalance)}"
            }
        }
    } catch (e: Exception) {
        // Failures leave the shown balance unchanged
    }
}
