/*
 * Immutable record of one bid's id, digit, points, type and session.
 */
package com.ixvatia.ui

data class Bid(
    val id: String,
    val digit: String,
    val points: Int,
    val type: String,
    val session: String
)
