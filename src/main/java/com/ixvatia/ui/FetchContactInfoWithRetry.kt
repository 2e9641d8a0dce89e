/*
 * Requests contact details once and, on a success reply, stores the WhatsApp, phone, Telegram and
 * notice values on the activity on the main thread and refreshes the marquee. A non-successful
 * HTTP reply, a body whose success is not true, or any thrown exception instead waits 1.5 seconds
 * and calls fetchContactInfo with retryCount plus one, only while retryCount is below maxRetries.
 */
package com.ixvatia.ui

import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fetchContactInfoWithRetry(retryCount: Int, maxRetries: Int) {
        try {
            val apiService = RetrofitClient.apiService
            val response = apiService.getContact(emptyMap())

            if (response.isSuccessful) {
                val contactResponse = response.body()
                if (contactResponse?.success == true) {
                    withContext(Dispatchers.Main) {
                        contactResponse.data?.let { data ->
                            whatsappNumber = data.whatsapp ?: ""
                            // Phone falls back to the WhatsApp value set just above, so these
                            // assignments must stay in this order.
                            phoneNumber = data.phone ?: whatsappNumber
                            telegramLink = data.telegram ?: ""
                            noticeBoardText = data.noticeBoard ?: ""
                            updateMarquee()
                        }
                    }
                    // Returning here skips the retry below, even when data was null.
                    return
                }
            }

            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { fetchContactInfo(retryCount + 1) }
            }
        } catch (e: Exception) {
            if (retryCount < maxRetries) {
                delay(1500)
                withContext(Dispatchers.Main) { fetchContactInfo(retryCount + 1) }
            }
        }
    }
