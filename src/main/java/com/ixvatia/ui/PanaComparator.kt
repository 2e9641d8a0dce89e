/*
 * Sorts PanaWithType values by pana in ascending order, with any null pana first.
 */
package com.ixvatia.ui

class PanaComparator : Comparator<PanaWithType> {
    override fun compare(first: PanaWithType, second: PanaWithType): Int = compareValues(first.pana, second.pana)
}
