package com.ixvatia.ui

/**
 * Retries the notification count after the call threw.
 */
internal suspend fun HomeActivity.retryNotificationCountAfterException(retryCount: Int) {
    // Identical to the first helper: retries with retryCount plus one.
    fetchNotificationCount(retryCount + 1)
}
