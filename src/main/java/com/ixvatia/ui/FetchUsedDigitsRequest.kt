/*
 * Asks the server which open and close digits are already used for this mobile and game, then
 * hands them to the activity and redraws it. Only a successful response whose success flag is true
 * changes anything, and errors are only logged.
 */
package com.ixvatia.ui

import android.util.Log
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchUsedDigitsRequest(activity: SPDPTPActivity, mobile: String) {
    try {
        // game_type is always sent as "3" here, alongside the activity's gameName.
        val response = RetrofitClient.apiService.getUsedDigits(
            mapOf("mobile" to mobile, "game_name" to activity.gameName, "game_type" to "3")
        )
        if (response.isSuccessful && response.body()?.success == true) {
            val data = response.body()?.data
            // Both sets are replaced before updateDisplay runs on the main thread, and a missing
            // list becomes empty.
            withContext(Dispatchers.Main) {
                activity.serverUsedOpenDigits = data?.openDigits?.toSet() ?: emptySet()
                activity.serverUsedCloseDigits = data?.closeDigits?.toSet() ?: emptySet()
                activity.updateDisplay()
            }
        }
    } catch (e: Exception) { Log.e("SPDPTPActivity","Failed to fetch used digits",e) }
}
