package com.ixvatia.ui

import java.util.Comparator

/**
 * Equal primary keys fall back to newest timestamp first.
 */
class SortBidsTimestampTieBreakerByGameType<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val by = comparator.compare(a, b)
        return if (by != 0) by else compareValues((b as WinningActivity.BidView).timestamp, (a as WinningActivity.BidView).timestamp)
    }
}
