package com.ixvatia.ui

/**
 * Helper function to retry notification count (second attempt)
 */
internal suspend fun HomeActivity.retryNotificationCountSecond(retryCount: Int) {
    // Identical to the first helper: retries with retryCount plus one.
    fetchNotificationCount(retryCount + 1)
}
