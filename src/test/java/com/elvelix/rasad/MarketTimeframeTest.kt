/*
 * Checks the timeframe helpers on made-up minute bars: how many base and higher-timeframe context
 * bars SignalScanner counts, MinuteAggregator's clock-aligned buckets, the chart's open-candle
 * flag, and which timeframes validate accepts.
 */
package com.elvelix.rasad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MarketTimeframeTest {
    private val minute = 60_000L
    /**
     * Bar i has open 100+i, high 101+i, low 99-i and close 100.5+i, so a bucket's open comes from
     * its first bar and its high, low and close from its last.
     */
    private fun bar(i: Long, base: Long = 0L) = BtBar(base + i * minute, 100.0 + i, 101.0 + i, 99.0 - i, 100.5 + i)

    @Test fun scannerGetsCompleteContextBarsOnly() {
        val scanner = SignalScanner(BtSettings(timeframeMinutes = 1), {})
        // Starts two minutes into a 5-minute bucket: that partial bucket is dropped.
        (2L until 52L).forEach { scanner.feed(bar(it)) }
        assertEquals(50, scanner.baseBars)
        // Minutes 2 to 51 give 50 base bars, and the complete 5-minute buckets are 5, 10 … 45,
        // nine in all: bucket 0 has no minutes 0–1 and bucket 50 is still filling.
        assertEquals(9, scanner.contextBars)
        // Minute 52 is missing: bucket 50 is dropped, bucket 55 counts.
        (53L until 60L).forEach { scanner.feed(bar(it)) }
        assertEquals(10, scanner.contextBars)

        val five = SignalScanner(BtSettings(timeframeMinutes = 5), {})
        (0L until MarketTimeframe.historyMinutes(5).toLong()).forEach { five.feed(bar(it)) }
        assertEquals(true, five.baseReady && five.contextReady)
    }

    @Test fun aggregatorBuildsAlignedBuckets() {
        val agg = MinuteAggregator(15)
        val base = 7 * 15 * minute
        (0L until 14L).forEach { assertNull(agg.feed(bar(it, base))) }
        // Minutes 0 to 14 of the bucket make open 100, high 115, low 85 and close 114.5; only the
        // fifteenth bar returns the bucket.
        assertEquals(BtBar(base, 100.0, 115.0, 85.0, 114.5), agg.feed(bar(14, base)))
    }

    @Test fun chartMarksOpenCandle() {
        val bars = (0L until 7L).map { bar(it) }
        val rows = MarketTimeframe.chart(bars, 5, 6 * minute)
        assertEquals(listOf(0L, 5 * minute), rows.map { it.bar.t })
        assertEquals(listOf(true, false), rows.map { it.closed })
        // With now at minute 6, bucket 0 has ended and is closed, while bucket 5 holds minutes
        // 5–6: open 105, high 107, low 93, close 106.5.
        assertEquals(BtBar(5 * minute, 105.0, 107.0, 93.0, 106.5), rows[1].bar)
    }

    @Test fun validateRejectsUnsupported() {
        assertEquals(240, MarketTimeframe.validate(240))
        assertThrows(IllegalArgumentException::class.java) { MarketTimeframe.validate(2) }
        assertEquals(1440, MarketTimeframe.contextMinutes(240))
    }
}
