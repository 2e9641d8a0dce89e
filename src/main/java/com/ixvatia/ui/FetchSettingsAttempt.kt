/*
 * Makes one settings request and stores the limits, withdraw times and links in the private
 * "app_settings_prefs" preferences. It then keeps the share link on the activity. Any failure,
 * including an exception, waits 1.5 seconds and calls fetchSettings with retryCount plus one on
 * the main thread, until retryCount reaches maxRetries.
 */
package com.ixvatia.ui

import android.content.Context
import android.util.Log
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fetchSettingsAttempt(retryCount: Int, maxRetries: Int) {
    try {
        val response = RetrofitClient.getApiService().getSettings(emptyMap())
        // A null body, or one whose success is not true, counts as a failure just like an HTTP
        // error.
        if (!response.isSuccessful || (response.body()?.success != true)) {
            if (retryCount >= maxRetries) return
            delay(1_500)
            withContext(Dispatchers.Main) { fetchSettings(retryCount + 1) }
            return
        }
        // A successful reply without data ends the attempt with no save and no retry.
        val data = response.body()?.data ?: return
        val prefs = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            // Numbers arrive as strings, so null or non-integer text such as "50.5" falls back to
            // the SettingsManager default.
            putInt("min_deposit", data.minDeposit?.toIntOrNull() ?: SettingsManager.DEFAULT_MIN_DEPOSIT)
            putInt("max_deposit", data.maxDeposit?.toIntOrNull() ?: SettingsManager.DEFAULT_MAX_DEPOSIT)
            putInt("min_withdraw", data.minWithdraw?.toIntOrNull() ?: SettingsManager.DEFAULT_MIN_WITHDRAW)
            putInt("max_withdraw", data.maxWithdraw?.toIntOrNull() ?: SettingsManager.DEFAULT_MAX_WITHDRAW)
            putInt("min_transfer", data.minTransfer?.toIntOrNull() ?: SettingsManager.DEFAULT_MIN_TRANSFER)
            putInt("max_transfer", data.maxTransfer?.toIntOrNull() ?: SettingsManager.DEFAULT_MAX_TRANSFER)
            putInt("min_bid", data.minBid?.toIntOrNull() ?: SettingsManager.DEFAULT_MIN_BID)
            putInt("max_bid", data.maxBid?.toIntOrNull() ?: SettingsManager.DEFAULT_MAX_BID)
            putInt("welcome_bonus", data.welcomeBonus?.toIntOrNull() ?: SettingsManager.DEFAULT_WELCOME_BONUS)
            putString("withdraw_open_time", data.withdrawOpenTime ?: SettingsManager.DEFAULT_WITHDRAW_OPEN)
            putString("withdraw_close_time", data.withdrawCloseTime ?: SettingsManager.DEFAULT_WITHDRAW_CLOSE)
            putString("share_link", data.shareLink ?: "")
            putString("website", data.website ?: "")
            // Records when the values were saved, in epoch milliseconds.
            putLong("last_fetch_time", System.currentTimeMillis())
        }.apply()
        Log.d("HomeActivity", "Settings saved: minBid=${data.minBid}, maxBid=${data.maxBid}, minWithdraw=${data.minWithdraw}")
        // The share link is assigned on the main thread after the preferences edit is applied.
        withContext(Dispatchers.Main) { shareLink = data.shareLink ?: "" }
    } catch (e: Exception) {
        Log.e("HomeActivity", "Error fetching settings: ${e.message}")
        if (retryCount >= maxRetries) return
        delay(1_500)
        withContext(Dispatchers.Main) { fetchSettings(retryCount + 1) }
    }
}
