/*
 * Classifies a triggered position as closed, open or unknown from its status and result, and turns
 * a closed result in R into a percent of fillReference: resultR 2, entry 100, stop 95 and fill 100
 * give 2 × 5 / 100 × 100 = 10.
 */
package com.elvelix.rasad

import kotlin.math.abs

data class PositionRecord(
    val id: String,
    val source: String,
    val key: String,
    val strategy: String,
    val side: String,
    val entry: Double,
    val stop: Double,
    val tp1: Double,
    val tp2: Double,
    val triggerMs: Long,
    val finishedMs: Long,
    val status: String,
    val resultR: Double?,
    val fillReference: Double = 0.0,
    val demo: Boolean = false
) {
    val isClosed: Boolean
        get() = triggerMs > 0 && finishedMs >= triggerMs &&
            status in setOf("TP2", "STOP", "STOP_AFTER_TP1") && resultR?.isFinite() == true

    val isOpen: Boolean
        get() = triggerMs > 0 && status in setOf("ACTIVE", "TP1", "OPEN_AT_END")

    /**
     * Catches triggered records with an unlisted status, or a closing status whose times or
     * resultR fail the closed checks.
     */
    val isUnknown: Boolean
        get() = triggerMs > 0 && !isClosed && !isOpen

    // resultR is non-null whenever isClosed holds
    val priceReturnPercent: Double?
        get() = if (!isClosed || !entry.isFinite() || !stop.isFinite() || !fillReference.isFinite() ||
            fillReference <= 0.0 || entry == stop) null
        else ((resultR ?: 0.0) * abs(entry - stop) / fillReference * 100.0)
            .takeIf { it.isFinite() }
}
