package com.ixvatia.ui

import java.util.Comparator

/**
 * Swapped arguments sort BidView items by timestamp, newest first; other element types throw
 * ClassCastException.
 */
class ApplyFilterTimestampComparator<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as WinningActivity.BidView).timestamp, (a as WinningActivity.BidView).timestamp)
}
