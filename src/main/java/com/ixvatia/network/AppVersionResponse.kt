package com.ixvatia.network

data class AppVersionResponse(
    val success: Boolean = false,
    val message: String? = null
)
