package com.elvelix.rasad

/** The strategy timeframes the feeds, scanner and paper engines accept, and the candles built from M1 bars. */
object MarketTimeframe {
    val supported: List<Int> = listOf(1, 5, 15, 30, 60, 240)

    /** A candle of the chart; `closed` is false while its period has not ended. */
    class Candle(val bar: BtBar, val closed: Boolean)

    fun label(minutes: Int): String = when (minutes) { 60 -> "۱ ساعت"; 240 -> "۴ ساعت"; else -> "$minutes دقیقه" }

    fun validate(minutes: Int): Int {
        require(minutes in supported) { "تایم‌فریم پشتیبانی نمی‌شود: $minutes" }
        return minutes
    }

    fun millis(minutes: Int): Long = validate(minutes) * 60_000L

    /** The higher timeframe for the Pro-BTB zones: the next native period. */
    fun contextMinutes(minutes: Int): Int = when (validate(minutes)) {
        1 -> 5; 5 -> 15; 15 -> 30; 30 -> 60; 60 -> 240; else -> 1440
    }

    /** One-minute history for 25 completed context bars (and so 25 base bars), plus one partial bucket. */
    fun historyMinutes(minutes: Int): Int = 26 * contextMinutes(minutes)

    /** The entry window of a signal: 5 bars. */
    fun pendingMs(minutes: Int): Long = 5 * millis(minutes)

    /** Groups one-minute bars (oldest first) into candles of [minutes]; a candle ending after [nowMs] is open. */
    fun chart(bars: Iterable<BtBar>, minutes: Int, nowMs: Long): List<Candle> {
        val step = millis(minutes)
        val out = mutableListOf<Candle>()
        var current: BtBar? = null
        fun finish() { current?.let { out += Candle(it, it.t + step <= nowMs) } }
        for (bar in bars.sortedBy { it.t }) {
            val start = Math.floorDiv(bar.t, step) * step
            val open = current
            current = if (open != null && open.t == start)
                open.copy(h = maxOf(open.h, bar.h), l = minOf(open.l, bar.l), c = bar.c)
            else { finish(); bar.copy(t = start) }
        }
        finish()
        return out
    }
}
