/*
 * One bar's prices; body is the body's share of the range.
 */
package com.elvelix.rasad

import kotlin.math.abs

data class BtBar(
    val t: Long, val o: Double, val h: Double, val l: Double, val c: Double
) {
    val span get() = h - l
    val body get() = if (span > 0) abs(c - o) / span else 0.0
}
