/*
 * Wraps a comparator, ordering its ties by newest timestamp first.
 */
package com.ixvatia.ui

import java.util.Comparator

internal class SortBidsTimestampTieBreakerBySession(private val comparator: Comparator<WinningActivity.BidView>) : Comparator<WinningActivity.BidView> {
    override fun compare(a: WinningActivity.BidView, b: WinningActivity.BidView): Int {
        val by = comparator.compare(a, b)
        // Example: a tie with timestamps 5 and 9 gives 9 first.
        return if (by != 0) by else compareValues(b.timestamp, a.timestamp)
    }
}
