/*
 * Wraps a comparator so that items it finds equal are ordered newest timestamp first.
 */
package com.ixvatia.ui

import java.util.Comparator

internal class SortBidsTimestampTieBreakerByGame(private val comparator: Comparator<WinningActivity.BidView>) : Comparator<WinningActivity.BidView> {
    override fun compare(a: WinningActivity.BidView, b: WinningActivity.BidView): Int {
        // Example: equal primary keys with timestamps 5 and 9 put the 9 item first.
        val by = comparator.compare(a, b)
        // Ties fall back to newest first
        return if (by != 0) by else compareValues(b.timestamp, a.timestamp)
    }
}
