/*
 * Holds one bid with its ID, pana, points and session.
 */
package com.ixvatia.ui

data class PanaBid(
    val id: String,
    val pana: String,
    val points: Int,
    val session: String
)
