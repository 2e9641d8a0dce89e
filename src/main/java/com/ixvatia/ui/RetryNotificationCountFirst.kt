package com.ixvatia.ui

/**
 * Helper function to retry notification count (first attempt)
 */
internal suspend fun HomeActivity.retryNotificationCountFirst(retryCount: Int) {
    // Requests the next attempt by passing retryCount plus one.
    fetchNotificationCount(retryCount + 1)
}
