package com.ixvatia.ui

import java.util.Comparator

/**
 * Swapped arguments sort BidView items by timestamp, newest first.
 */
internal class ApplyFilterTimestampComparator() : Comparator<WinningActivity.BidView> {
    override fun compare(a: WinningActivity.BidView, b: WinningActivity.BidView): Int =
        compareValues(b.timestamp, a.timestamp)
}
