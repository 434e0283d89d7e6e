/*
 * Immutable value holder for one zone; knownMs defaults to zero when omitted.
 */
package com.elvelix.rasad

data class BtZone(
    val side: Int,
    val time: Long,
    val origin: Double,
    val edge: Double,
    val low: Double,
    val high: Double,
    val pullback: Double,
    val knownMs: Long = 0
)
