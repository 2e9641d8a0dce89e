package com.ixvatia.ui

import java.util.Comparator

/**
 * Casts both items to String and delegates; non-String elements throw ClassCastException.
 */
class DistinctSortedLabelsComparator<T>(private val comparator: java.util.Comparator<String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a as String, b as String)
}
