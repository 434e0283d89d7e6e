/*
 * Defaults pick three strategies, zero spread and cost, a 1-minute timeframe and an open-ended
 * time range.
 */
package com.elvelix.rasad

data class BtSettings(
    val strategies: Set<String> = setOf("SP2L", "Pro-BTB", "Micro-MAP"),
    val tickSize: Double = 0.01,
    val spread: Double = 0.0,
    val costR: Double = 0.0,
    val startMs: Long = 0L,
    val endMs: Long = Long.MAX_VALUE,
    val timeframeMinutes: Int = 1
)
