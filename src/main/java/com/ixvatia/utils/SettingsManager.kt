/*
 * Keeps app-wide limits and withdrawal hours in a private SharedPreferences file and checks user
 * amounts against them. fetchSettings pulls the values from the API on the IO dispatcher, and
 * saveSettings writes every key at once. The getters read back whatever was last written, or the
 * built-in defaults when nothing was. The validators and message builders are built only on those
 * getters, so they reflect the last successful fetch, or the defaults after clearCache or before
 * any fetch.
 */
package com.ixvatia.utils

import android.content.Context
import android.content.SharedPreferences
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App settings kept in SharedPreferences and refreshed from the API.
 *
 * Min deposit, max deposit, min withdrawal, max withdrawal, min bid, max bid,
 * min transfer, max transfer, welcome bonus, withdraw open time, withdraw close time,
 * share link, website.
 */
class SettingsManager(context: Context) {

    companion object {
        /**
         * Every instance opens the same file by this name, so they all see one shared set of
         * values.
         */
        private const val PREFS_NAME = "app_settings_prefs"

        // Keys
        private const val KEY_MIN_DEPOSIT = "min_deposit"
        /**
         * These strings are the stored schema: renaming one leaves the old value unread, and its
         * getter falls back to the default.
         */
        private const val KEY_MAX_DEPOSIT = "max_deposit"
        private const val KEY_MIN_WITHDRAW = "min_withdraw"
        private const val KEY_MAX_WITHDRAW = "max_withdraw"
        private const val KEY_MIN_BID = "min_bid"
        private const val KEY_MAX_BID = "max_bid"
        private const val KEY_MIN_TRANSFER = "min_transfer"
        private const val KEY_MAX_TRANSFER = "max_transfer"
        private const val KEY_WELCOME_BONUS = "welcome_bonus"
        private const val KEY_WITHDRAW_OPEN_TIME = "withdraw_open_time"
        private const val KEY_WITHDRAW_CLOSE_TIME = "withdraw_close_time"
        private const val KEY_SHARE_LINK = "share_link"
        private const val KEY_WEBSITE = "website"

        // Safe defaults when settings are not yet loaded
        const val DEFAULT_MIN_DEPOSIT = 100
        /**
         * Public so callers can show or compare against the same fallbacks that the getters and
         * saveSettings use.
         */
        const val DEFAULT_MAX_DEPOSIT = 50000
        const val DEFAULT_MIN_WITHDRAW = 500
        const val DEFAULT_MAX_WITHDRAW = 50000
        const val DEFAULT_MIN_BID = 10
        const val DEFAULT_MAX_BID = 10000
        const val DEFAULT_MIN_TRANSFER = 100
        const val DEFAULT_MAX_TRANSFER = 10000
        const val DEFAULT_WELCOME_BONUS = 0
        const val DEFAULT_WITHDRAW_OPEN = "09:00"
        const val DEFAULT_WITHDRAW_CLOSE = "18:00"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ─── Fresh fetch from API ───

    suspend fun fetchSettings(forceRefresh: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        // Every failure path returns false without touching prefs, so previously cached values
        // stay in effect.
        try {
            android.util.Log.d("SettingsManager", "Fetching fresh settings from API...")
            // An empty map is passed as the request argument; the call runs on the IO dispatcher
            // from withContext.
            val response = RetrofitClient.apiService.getSettings(emptyMap())
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    // A successful body with null data counts as failure and writes nothing.
                    val data = body.data ?: return@withContext false
                    saveSettings(data)
                    android.util.Log.d("SettingsManager", "Settings saved: minBid=${getMinBid()}, maxBid=${getMaxBid()}, minWithdraw=${getMinWithdraw()}")
                    return@withContext true
                }
            }
            // A 2xx reply whose body is not marked success also reaches here, logging that 2xx
            // code.
            android.util.Log.e("SettingsManager", "API failed: ${response.code()}")
            false
        } catch (e: Exception) {
            android.util.Log.e("SettingsManager", "Error fetching settings: ${e.message}")
            false
        }
    }

    /**
     * Rewrites every key on each fetch, so a field missing from the reply resets to its default
     * instead of keeping an earlier fetched value.
     */
    private fun saveSettings(data: com.ixvatia.network.SettingsData) {
        prefs.edit().apply {
            // toIntOrNull rejects text such as "1,000" or "100.5", so those also fall back to the
            // default.
            putInt(KEY_MIN_DEPOSIT, data.minDeposit?.toIntOrNull() ?: DEFAULT_MIN_DEPOSIT)
            putInt(KEY_MAX_DEPOSIT, data.maxDeposit?.toIntOrNull() ?: DEFAULT_MAX_DEPOSIT)
            putInt(KEY_MIN_WITHDRAW, data.minWithdraw?.toIntOrNull() ?: DEFAULT_MIN_WITHDRAW)
            putInt(KEY_MAX_WITHDRAW, data.maxWithdraw?.toIntOrNull() ?: DEFAULT_MAX_WITHDRAW)
            putInt(KEY_MIN_TRANSFER, data.minTransfer?.toIntOrNull() ?: DEFAULT_MIN_TRANSFER)
            putInt(KEY_MAX_TRANSFER, data.maxTransfer?.toIntOrNull() ?: DEFAULT_MAX_TRANSFER)
            putInt(KEY_MIN_BID, data.minBid?.toIntOrNull() ?: DEFAULT_MIN_BID)
            putInt(KEY_MAX_BID, data.maxBid?.toIntOrNull() ?: DEFAULT_MAX_BID)
            putInt(KEY_WELCOME_BONUS, data.welcomeBonus?.toIntOrNull() ?: DEFAULT_WELCOME_BONUS)
            // Only null is replaced, so an empty or malformed time string is stored as is and
            // later sorts or formats oddly.
            putString(KEY_WITHDRAW_OPEN_TIME, data.withdrawOpenTime ?: DEFAULT_WITHDRAW_OPEN)
            putString(KEY_WITHDRAW_CLOSE_TIME, data.withdrawCloseTime ?: DEFAULT_WITHDRAW_CLOSE)
            putString(KEY_SHARE_LINK, data.shareLink ?: "")
            putString(KEY_WEBSITE, data.website ?: "")
            // commit writes synchronously, so the getters called right after, as in fetchSettings'
            // log line, already see the new values.
            commit()
        }
        android.util.Log.d("SettingsManager", "Settings written to prefs immediately")
    }

    fun clearCache() {
        // After clearing, every getter returns its default until the next successful fetch.
        prefs.edit().clear().commit()
    }

    // ─── Value Getters (read from SharedPreferences) ───

    fun getMinDeposit(): Int = prefs.getInt(KEY_MIN_DEPOSIT, DEFAULT_MIN_DEPOSIT)
    fun getMaxDeposit(): Int = prefs.getInt(KEY_MAX_DEPOSIT, DEFAULT_MAX_DEPOSIT)
    fun getMinWithdraw(): Int = prefs.getInt(KEY_MIN_WITHDRAW, DEFAULT_MIN_WITHDRAW)
    fun getMaxWithdraw(): Int = prefs.getInt(KEY_MAX_WITHDRAW, DEFAULT_MAX_WITHDRAW)
    fun getMinBid(): Int = prefs.getInt(KEY_MIN_BID, DEFAULT_MIN_BID)
    fun getMaxBid(): Int = prefs.getInt(KEY_MAX_BID, DEFAULT_MAX_BID)
    fun getMinTransfer(): Int = prefs.getInt(KEY_MIN_TRANSFER, DEFAULT_MIN_TRANSFER)
    fun getMaxTransfer(): Int = prefs.getInt(KEY_MAX_TRANSFER, DEFAULT_MAX_TRANSFER)
    fun getWelcomeBonus(): Int = prefs.getInt(KEY_WELCOME_BONUS, DEFAULT_WELCOME_BONUS)
    /**
     * The elvis operator covers getString returning null despite the supplied default.
     */
    fun getWithdrawOpenTime(): String = prefs.getString(KEY_WITHDRAW_OPEN_TIME, DEFAULT_WITHDRAW_OPEN) ?: DEFAULT_WITHDRAW_OPEN
    fun getWithdrawCloseTime(): String = prefs.getString(KEY_WITHDRAW_CLOSE_TIME, DEFAULT_WITHDRAW_CLOSE) ?: DEFAULT_WITHDRAW_CLOSE
    fun getShareLink(): String = prefs.getString(KEY_SHARE_LINK, "") ?: ""
    fun getWebsite(): String = prefs.getString(KEY_WEBSITE, "") ?: ""

    // ─── Withdraw Time Validation ───

    fun isWithdrawTimeOpen(): Boolean {
        return try {
            // Both sides are compared as strings, which orders correctly only for zero-padded
            // 24-hour "HH:mm" in ASCII digits, hence the English locale whatever the UI language.
            // A stored "9:00" sorts after "18:00", and a window with open later than close never
            // opens.
            val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH)
            val now = sdf.format(java.util.Calendar.getInstance().time)
            // The open bound is inclusive and the close bound exclusive: with 09:00–18:00, "09:00"
            // is open and "18:00" is closed.
            now >= getWithdrawOpenTime() && now < getWithdrawCloseTime()
        } catch (e: Exception) {
            // Any failure here treats the window as open, so withdrawals are not blocked by a
            // formatting error.
            true
        }
    }

    // ─── Time Formatting ───

    private fun formatTime12Hour(time: String): String {
        return try {
            // Example "13:05": hour 13 gives PM, 13 % 12 = 1, giving "1:05 PM"; "00:30" gives AM,
            // 0 maps to 12, giving "12:30 AM"; "12:00" gives "12:00 PM".
            val parts = time.split(":")
            var hour = parts[0].toInt()
            // A value without a colon, such as "9", gets minute 0 and becomes "9:00 AM".
            val minute = parts.getOrNull(1)?.toInt() ?: 0
            val ampm = if (hour >= 12) "PM" else "AM"
            if (hour % 12 != 0) hour %= 12 else hour = 12
            String.format("%d:%02d %s", hour, minute, ampm)
        } catch (e: Exception) {
            // Non-numeric parts throw, and the raw stored string is shown unchanged.
            time
        }
    }

    /**
     * Both message builders format the currently stored times, not the defaults, unless none are
     * stored.
     */
    fun getWithdrawTimeBannerLine(): String {
        return "*Withdraw Time ${formatTime12Hour(getWithdrawOpenTime())} to ${formatTime12Hour(getWithdrawCloseTime())}"
    }

    fun getWithdrawTimeMessage(): String {
        return "Withdrawals available from ${formatTime12Hour(getWithdrawOpenTime())} to ${formatTime12Hour(getWithdrawCloseTime())}"
    }

    // ─── Business Rule Validation ───

    fun validateBid(bidAmount: Int): ValidationResult {
        val minBid = getMinBid()
        val maxBid = getMaxBid()
        return when {
            // Both bounds are inclusive: with defaults 10 and 10000, bids of 10 and 10000 pass, 9
            // fails on the minimum.
            bidAmount < minBid -> ValidationResult(false, "Minimum bid is ₹$minBid")
            bidAmount > maxBid -> ValidationResult(false, "Maximum bid is ₹$maxBid")
            else -> ValidationResult(true, "Valid bid amount")
        }
    }

    fun validateDeposit(amount: Int): ValidationResult {
        val minDeposit = getMinDeposit()
        val maxDeposit = getMaxDeposit()
        return when {
            amount < minDeposit -> ValidationResult(false, "Minimum deposit is ₹$minDeposit")
            amount > maxDeposit -> ValidationResult(false, "Maximum deposit is ₹$maxDeposit")
            else -> ValidationResult(true, "Valid deposit amount")
        }
    }

    /**
     * The time window is checked before the amount, so outside the window the caller gets the
     * hours message even for an out-of-range amount.
     */
    fun validateWithdraw(amount: Int): ValidationResult {
        if (!isWithdrawTimeOpen()) {
            return ValidationResult(false, getWithdrawTimeMessage())
        }
        val minWithdraw = getMinWithdraw()
        val maxWithdraw = getMaxWithdraw()
        return when {
            amount < minWithdraw -> ValidationResult(false, "Minimum withdrawal is ₹$minWithdraw")
            amount > maxWithdraw -> ValidationResult(false, "Maximum withdrawal is ₹$maxWithdraw")
            else -> ValidationResult(true, "Valid withdrawal amount")
        }
    }

    /**
     * message is always filled: the reason on failure, a fixed confirmation text on success.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String
    )
}
