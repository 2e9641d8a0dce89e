/*
 * Makes one results request and shows the results on the main thread when the reply succeeds. On
 * failure it waits 1.5 seconds and passes the current retry count to a main-thread retry handler.
 * The handler is chosen by failure kind: an unsuccessful reply body, an HTTP error or an
 * exception.
 */
package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fetchResultsAttempt(retryCount: Int, maxRetries: Int) {
    try {
        val response = RetrofitClient.getApiService().getResults(mapOf("limit" to "200"))
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null && body.success) {
                withContext(Dispatchers.Main) { showResults(body) }
                return
            }
            // Once retryCount reaches maxRetries, failures end silently with nothing shown. For
            // example, with maxRetries 3 the call made with retryCount 3 does not retry.
            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { retryResultsAfterFailedReply(retryCount) }
            }
            return
        }
        if (retryCount >= maxRetries) return
        delay(1500)
        withContext(Dispatchers.Main) { retryResultsAfterHttpError(retryCount) }
        return
    } catch (e: Exception) {
        if (retryCount >= maxRetries) return
        delay(1500)
        withContext(Dispatchers.Main) { retryResultsAfterException(retryCount) }
    }
}
