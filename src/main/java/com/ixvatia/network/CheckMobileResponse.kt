/*
 * Models the reply that says whether a mobile number has an account.
 */
package com.ixvatia.network

data class CheckMobileResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CheckMobileData? = null
)

data class CheckMobileData(
    val exists: Boolean = false,
    val name: String? = null,
    val status: String? = null
)
