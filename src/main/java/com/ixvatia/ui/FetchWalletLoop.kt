/*
 * Fetches the wallet balance for a mobile number and, when the reply's success flag is true,
 * applies it on the main thread through applyWalletResponse. Retries do not loop inside this
 * function: each one calls fetchWallet again with retryCount plus one.
 */
package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import com.ixvatia.network.WalletResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Failed or unsuccessful calls are retried after 1.5 s until maxRetries is reached; then onDone runs on the main thread.
internal suspend fun HomeActivity.fetchWalletLoop(
    mobile: String,
    retryCount: Int,
    maxRetries: Int,
    onDone: (() -> Unit)?
) {
    // Exceptions from the request, and any that withContext rethrows from applyWalletResponse,
    // reach the catch below and count as a failed attempt.
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (response.isSuccessful) {
            val walletResponse = response.body()
            // A null body also fails this check, because null == true is false.
            if (walletResponse?.success == true) {
                withContext(Dispatchers.Main) { applyWalletResponse(walletResponse, onDone) }
            } else if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { fetchWallet(onDone, retryCount + 1) }
            } else {
                // With no retries left, onDone runs and no wallet data is applied.
                withContext(Dispatchers.Main) { onDone?.invoke() }
            }
        } else if (retryCount < maxRetries) {
            delay(1500)
            withContext(Dispatchers.Main) { fetchWallet(onDone, retryCount + 1) }
        } else {
            withContext(Dispatchers.Main) { onDone?.invoke() }
        }
    } catch (e: Exception) {
        if (retryCount < maxRetries) {
            delay(1500)
            withContext(Dispatchers.Main) { fetchWallet(onDone, retryCount + 1) }
        } else {
            withContext(Dispatchers.Main) { onDone?.invoke() }
        }
    }
}
