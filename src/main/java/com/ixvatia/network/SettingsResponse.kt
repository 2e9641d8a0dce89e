/*
 * Models the app settings reply: the deposit, withdraw, transfer and bid limits, the welcome
 * bonus, the withdraw window, and the share and website links.
 */
package com.ixvatia.network

import com.google.gson.annotations.SerializedName

/**
 * success defaults to false, so a reply without the flag fails any success == true check. The
 * limits arrive as nullable strings, so a caller must parse them and handle null, blank or
 * non-numeric values before comparing amounts.
 */
data class SettingsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: SettingsData? = null
)

/** Numbers come as strings; withdraw times as "HH:mm". */
data class SettingsData(
    @SerializedName("min_deposit") val minDeposit: String? = null,
    @SerializedName("max_deposit") val maxDeposit: String? = null,
    @SerializedName("min_withdraw") val minWithdraw: String? = null,
    @SerializedName("max_withdraw") val maxWithdraw: String? = null,
    @SerializedName("min_transfer") val minTransfer: String? = null,
    @SerializedName("max_transfer") val maxTransfer: String? = null,
    @SerializedName("min_bid") val minBid: String? = null,
    @SerializedName("max_bid") val maxBid: String? = null,
    @SerializedName("welcome_bonus") val welcomeBonus: String? = null,
    @SerializedName("withdraw_open_time") val withdrawOpenTime: String? = null,
    @SerializedName("withdraw_close_time") val withdrawCloseTime: String? = null,
    @SerializedName("share_link") val shareLink: String? = null,
    val website: String? = null
)
