/*
 * A reply with only a success flag and a message.
 */
package com.ixvatia.network

data class WinLossResponse(
    val success: Boolean = false,
    val message: String? = null
)
