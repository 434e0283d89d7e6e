package com.elvelix.rasad

/**
 * Builds [minutes] bars from consecutive one-minute bars. A bucket starts at an epoch-aligned time
 * and is returned when its last minute arrives; a bucket entered mid-way or broken by [reset] is dropped.
 */
class MinuteAggregator(minutes: Int) {
    private val step = minutes * 60_000L
    private var current: BtBar? = null
    private var complete = false
    private var last = 0L

    fun feed(bar: BtBar): BtBar? {
        val start = Math.floorDiv(bar.t, step) * step
        val open = current
        if (open == null || open.t != start) {
            complete = bar.t == start
            current = bar.copy(t = start)
        } else {
            complete = complete && bar.t == last + 60_000L
            current = open.copy(h = maxOf(open.h, bar.h), l = minOf(open.l, bar.l), c = bar.c)
        }
        last = bar.t
        if (bar.t + 60_000L != start + step) return null
        val done = current.takeIf { complete }
        current = null
        return done
    }

    fun reset() {
        current = null
        complete = false
    }
}
