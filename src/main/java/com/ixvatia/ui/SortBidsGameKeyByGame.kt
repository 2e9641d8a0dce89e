/*
 * Sort key: the bid's game lowercased in the default locale, so case never decides order.
 */
package com.ixvatia.ui

import java.util.Locale

internal object SortBidsGameKeyByGame : (WinningActivity.BidView) -> Comparable<*> {
    override fun invoke(it: WinningActivity.BidView): Comparable<*> = it.game.lowercase(Locale.getDefault())
}
