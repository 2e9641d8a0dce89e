package com.ixvatia.ui

import java.util.Comparator

/**
 * Delegates String labels to the given comparator.
 */
class DistinctSortedLabelsComparator(private val comparator: java.util.Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int = comparator.compare(a, b)
}
