/*
 * Classifies a game's market as open, closed or close-session-only by parsing its open and close
 * time strings onto the reference date and comparing the reference moment against them; blank or
 * unparseable times become null and skip the checks that need them.
 */
package com.ixvatia.ui

import com.ixvatia.network.Game
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Checks run in a fixed order: holiday, then the close cutoff, then the close-session flag, then
 * the open time. Example: open 11:00 AM, close 1:00 PM and a reference of noon give
 * CloseSessionOnly.
 */
fun Game.determineMarketState(
    reference: LocalDateTime = LocalDateTime.now(),
    hasCloseSession: Boolean = false,
    isHolidayClosed: Boolean = false,
    usesCloseTimeForOpen: Boolean = false
): MarketState {
    if (isHolidayClosed) {
        return MarketState.Closed
    }

    val today = reference.toLocalDate()
    val open = parseTimeOnDate(openTime, today)
    val closeRaw = parseTimeOnDate(closeTime, today)
    val close = adjustOvernightClose(open, closeRaw)

    if (usesCloseTimeForOpen) {
        if (hasCloseSession) {
            return MarketState.Closed
        }

        // With no parseable close time the open time becomes the cutoff; with neither time, the
        // result is Open.
        val openReference = close ?: open
        if (openReference != null && !reference.isBefore(openReference)) {
            return MarketState.Closed
        }

        return MarketState.Open
    }

    // The reference counts as past the close from the close minute itself, so exactly at close
    // time the result is Closed.
    if (close != null && !reference.isBefore(close)) {
        return MarketState.Closed
    }

    if (hasCloseSession) {
        return MarketState.CloseSessionOnly
    }

    if (open != null && !reference.isBefore(open)) {
        return MarketState.CloseSessionOnly
    }

    return MarketState.Open
}

/**
 * Null gives an empty string, and all inner whitespace is removed, so " Main Day " becomes
 * "mainday".
 */
fun normalizeGameName(name: String?): String {
    return name
        ?.lowercase()
        ?.trim()
        ?.replace("\\s+".toRegex(), "")
        .orEmpty()
}

/**
 * A close time that is not after the open time counts as next-day only when it is more than 12
 * hours earlier: open 10:00 PM with close 2:00 AM is a 1200-minute gap, so the close moves to 2:00
 * AM the next day.
 */
private fun adjustOvernightClose(open: LocalDateTime?, close: LocalDateTime?): LocalDateTime? {
    if (close == null) return null
    if (open == null) return close
    if (close.isAfter(open)) return close

    val gapInMinutes = Duration.between(close, open).toMinutes()
    return when {
        gapInMinutes <= 0 -> close
        gapInMinutes <= 12 * 60 -> close
        else -> close.plusDays(1)
    }
}

/**
 * Uppercasing lets the AM/PM pattern letter, which expects uppercase, accept input such as
 * "5:15pm".
 */
private fun normalizeTimeForParse(raw: String): String {
    return raw
        .trim()
        // Collapse repeated spaces
        .replace("\\s+".toRegex(), " ")
        // Add missing space before AM/PM (e.g. 5:15PM -> 5:15 PM)
        .replace("(?i)(\\d{1,2}:\\d{2})([AP]M)\\b".toRegex(), "$1 $2")
        .uppercase(Locale.ENGLISH)
}

private fun parseTimeOnDate(value: String?, date: LocalDate): LocalDateTime? {
    val time = parseLocalTime(value) ?: return null
    return LocalDateTime.of(date, time)
}

/**
 * The first pattern that parses wins, so "5:15 PM" fails the two-digit hh pattern and is taken by
 * h:mm a.
 */
private fun parseLocalTime(raw: String?): LocalTime? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null

    val normalized = normalizeTimeForParse(value)
    for (formatter in timeFormatters) {
        try {
            return LocalTime.parse(normalized, formatter)
        } catch (e: Exception) {
            // Try the next format.
        }
    }
    return null
}

private val timeFormatters = listOf(
    DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH),
    DateTimeFormatter.ofPattern("H:mm:ss", Locale.ENGLISH)
)
