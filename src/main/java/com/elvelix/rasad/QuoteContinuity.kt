/*
 * Keeps monotonic times for the first quote, the latest packet and the latest accepted timed
 * event. The observe methods write these times, fresh and streamAge read them, and reset clears
 * them.
 */
package com.elvelix.rasad

import kotlin.ranges.coerceAtLeast

// Tracks whether quotes keep arriving and whether their event times stay within the allowed delay.
class QuoteContinuity(
    val silenceLimitMs: Long = 8_000L,
    val eventDelayLimitMs: Long = 5_000L
) {
    private var firstQuoteAt: Long = -1L
    private var packetAt: Long = -1L
    private var timedAt: Long = -1L
    private var delayed: Boolean = false

    val hasQuote: Boolean
        get() = firstQuoteAt >= 0

    fun observeQuote(mono: Long) {
        if (firstQuoteAt < 0) firstQuoteAt = mono
        packetAt = mono
    }

    fun observeTimed(eventMs: Long, receivedMs: Long, mono: Long): Boolean {
        val delay = receivedMs - eventMs
        // Up to 2 s of negative delay passes. An event at 1000 received at 7000 gives 6000, which
        // exceeds the 5000 default, so the stream stays delayed until a later event passes.
        if (eventMs <= 0L || delay !in -2_000L..eventDelayLimitMs) {
            delayed = true
            return false
        }
        packetAt = mono
        timedAt = mono
        delayed = false
        return true
    }

    fun fresh(connected: Boolean, mono: Long): Boolean {
        if (!connected || !hasQuote || delayed) return false
        val liveness = mono - packetAt
        if (liveness !in 0L..silenceLimitMs) return false
        // With no accepted timed event, market time falls back to the first quote, so fresh turns
        // false once silenceLimitMs has passed since that quote.
        val marketTimeAt = if (timedAt >= 0L) timedAt else firstQuoteAt
        return (mono - marketTimeAt) in 0L..silenceLimitMs
    }

    fun streamAge(mono: Long): Long = if (packetAt < 0L) 999_999L else (mono - packetAt).coerceAtLeast(0L)

    fun reset() {
        firstQuoteAt = -1L
        packetAt = -1L
        timedAt = -1L
        delayed = false
    }
}
