package com.ixvatia.ui

import java.util.Comparator

/**
 * The given comparator decides first; only its zero results fall through to the timestamp.
 */
class SortBidsTimestampTieBreakerByGame<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byCol1 = comparator.compare(a, b)
        // Ties fall back to newest first
        return if (byCol1 != 0) byCol1 else compareValues((b as WinningActivity.BidView).timestamp, (a as WinningActivity.BidView).timestamp)
    }
}
