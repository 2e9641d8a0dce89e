/*
 * Immutable bid record that pairs an id and a jodi string with its points.
 */
package com.ixvatia.ui

data class JodiBid(val id: String, val jodi: String, val points: Int)
