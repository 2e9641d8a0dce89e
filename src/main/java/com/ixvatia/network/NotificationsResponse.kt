/*
 * Models the notifications reply: the list, a max_id and an unread count, all optional.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

data class NotificationsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: NotificationsData? = null
)

/**
 * HomeActivity puts unreadCount on its badge and reads null as 0.
 */
data class NotificationsData(
    val notifications: List<NotificationItem>? = null,
    @SerializedName("max_id") val maxId: Int? = null,
    @SerializedName("unread_count") val unreadCount: Int? = null
)

/**
 * isRead is a nullable Boolean, so an absent key stays null rather than false.
 */
data class NotificationItem(
    val title: String? = null,
    val message: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_read") val isRead: Boolean? = null
)
