/*
 * Wallet balance reply; its data is the Java WalletData.
 */
package com.ixvatia.network

data class WalletResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: WalletData? = null
)
