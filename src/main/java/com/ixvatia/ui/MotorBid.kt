/*
 * Immutable bid record that holds an id, a pana, its points and a session label.
 */
package com.ixvatia.ui

data class MotorBid(val id: String, val pana: String, val points: Int, val session: String)
