/*
 * Profile reply; it reuses UserData, the account shape that login returns.
 */
package com.ixvatia.network

data class ProfileResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: UserData? = null
)
