package com.ixvatia.network

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: AppVersionData? = null
)

/** The latest release, and whether it is newer than the version code that was sent. */
data class AppVersionData(
    @SerializedName("latest_version_name") val latestVersionName: String? = null,
    @SerializedName("update_url") val updateUrl: String? = null,
    @SerializedName("update_available") val updateAvailable: Boolean = false
)
