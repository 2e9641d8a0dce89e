/*
 * Sort key: the bid's session lowercased in the default locale, so case never decides order.
 */
package com.ixvatia.ui

import java.util.Locale

internal object SortBidsSessionKeyBySession : (WinningActivity.BidView) -> Comparable<*> {
    override fun invoke(it: WinningActivity.BidView): Comparable<*> = it.session.lowercase(Locale.getDefault())
}
