package com.ixvatia.ui

/**
 * Helper function to apply notification badge update
 */
internal suspend fun HomeActivity.applyNotificationBadge(unreadCount: Int) {
    // Passes the count unchanged; zero and negative values are not filtered here.
    updateNotificationBadge(unreadCount)
}
