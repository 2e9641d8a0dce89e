/*
 * A reply with only a success flag and an optional message.
 */
package com.ixvatia.network

data class BasicResponse(
    val success: Boolean = false,
    val message: String? = null
)
