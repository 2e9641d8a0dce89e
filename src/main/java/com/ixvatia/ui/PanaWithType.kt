/*
 * Pairs a pana string with an integer type, held by value.
 */
package com.ixvatia.ui

data class PanaWithType(
    val pana: String,
    val type: Int
)
