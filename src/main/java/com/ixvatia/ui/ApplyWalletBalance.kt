/*
 * Shows a wallet reply's balance, or "0" when it is absent, then runs the optional callback.
 */
package com.ixvatia.ui

import com.ixvatia.network.WalletResponse

internal fun HomeActivity.applyWalletResponse(body: WalletResponse, onDone: (() -> Unit)?) {
    val balance = body.data?.balance ?: "0"
    tvWalletBalance.text = formatRupee(balance)
    updateDrawerBalance(balance)
    onDone?.invoke()
}
