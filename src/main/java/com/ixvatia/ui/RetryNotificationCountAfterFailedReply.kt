package com.ixvatia.ui

/**
 * Retries the notification count after a reply that is not a success.
 */
internal suspend fun HomeActivity.retryNotificationCountAfterFailedReply(retryCount: Int) {
    // Requests the next attempt by passing retryCount plus one.
    fetchNotificationCount(retryCount + 1)
}
