package com.elvelix.rasad

import kotlin.math.abs

/**
 * Period-20 EMA (k = 2/21) seeded with the first close; bars must not be empty.
 */
private fun btEma(bars: List<BtBar>): Double {
    var v = bars[0].c; val k = 2.0 / 21.0
    for (i in 1 until bars.size) v += (bars[i].c - v) * k
    return v
}

internal fun btAtr(b: List<BtBar>): Double {
    if (b.size < 2) return 0.0
    // Averages true range over at most the last 14 bars; bar 0 has no previous close, e.g. 20 bars
    // average bars 6..19.
    var sum = 0.0; val s = maxOf(1, b.size - 14)
    for (i in s until b.size) sum += maxOf(b[i].span,
        abs(b[i].h - b[i - 1].c), abs(b[i].l - b[i - 1].c))
    return sum / (b.size - s)
}

internal fun btImpulse(bars: List<BtBar>, step: Long): BtZone? {
    if (bars.size < 25) return null
    val a = bars[bars.size - 3]
    val b = bars[bars.size - 2]
    val c = bars[bars.size - 1]
    // The three bars must be exactly one step apart.
    if (b.t - a.t != step || c.t - b.t != step) return null
    val prior = bars.dropLast(3)
    // The middle bar needs a body of at least 60% of its range.
    if (b.span <= 0 || b.body < 0.6 || b.span < btAtr(prior) * 0.9) return null
    val trend = btEma(prior)
    if (b.c > b.o && c.l > a.h && c.l > b.l && b.l >= a.l &&
        b.c > prior.takeLast(8).maxOf { it.h } && c.c > trend)
        return BtZone(1, c.t, a.l, a.h, b.c, b.h, c.l)
    if (b.c < b.o && c.h < a.l && c.h < b.h && b.h <= a.h &&
        b.c < prior.takeLast(8).minOf { it.l } && c.c < trend)
        return BtZone(-1, c.t, a.h, a.l, b.l, b.c, c.h)
    return null
}
