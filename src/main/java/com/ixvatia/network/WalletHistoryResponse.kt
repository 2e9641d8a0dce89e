/*
 * Wraps wallet history rows, each one the Java Transaction type.
 */
package com.ixvatia.network

/** Reply of wallet_history.php and withdrawal_history.php. */
data class WalletHistoryResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: WalletHistoryData? = null
)

/**
 * items stays null when the key is absent.
 */
data class WalletHistoryData(
    val items: List<Transaction>? = null
)
