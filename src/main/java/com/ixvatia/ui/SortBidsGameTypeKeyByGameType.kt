/*
 * Sort key: the bid's gameType lowercased in the default locale, so case never decides order.
 */
package com.ixvatia.ui

import java.util.Locale

internal object SortBidsGameTypeKeyByGameType : (WinningActivity.BidView) -> Comparable<*> {
    override fun invoke(it: WinningActivity.BidView): Comparable<*> = it.gameType.lowercase(Locale.getDefault())
}
