// Stand-in for the exchanges' market data: the one-minute bars that the replacement market servers
// (NobitexStub, BinanceStub, TrendoStub) compute every quote, book, candle and history page from.
package com.elvelix.rasad.stubs

import com.elvelix.rasad.BtBar
import java.io.File
import java.util.Random

/**
 * Minute bars from a CSV (`time,open,high,low,close`, rows in time order), shifted so the last row
 * ends at [lastEnd] (by default the current minute), then a price walk seeded by [seed]. Without a
 * CSV the walk also makes three days of history. Inside a minute the price runs open → first
 * extreme → second extreme → close, so a live quote and the open bar follow the clock.
 */
class MinuteBars(csv: List<BtBar>? = null, private val seed: Long = 1L, lastEnd: Long = System.currentTimeMillis() / MINUTE * MINUTE) {
    private val paths = ArrayList<DoubleArray>()
    private val random = Random(seed)
    val origin: Long

    init {
        if (csv.isNullOrEmpty()) {
            origin = lastEnd - 3 * 1440 * MINUTE
            paths += walk(1_000.0)
        } else {
            origin = lastEnd - csv.size * MINUTE
            csv.forEach { paths += if (it.c >= it.o) doubleArrayOf(it.o, it.l, it.h, it.c) else doubleArrayOf(it.o, it.h, it.l, it.c) }
        }
    }

    private fun walk(open: Double): DoubleArray {
        val path = DoubleArray(4); path[0] = open
        for (i in 1..3) path[i] = path[i - 1] * (1 + random.nextGaussian() * 0.0006)
        return path
    }

    @Synchronized private fun path(t: Long): DoubleArray? {
        if (t < origin) return null
        val index = ((t - origin) / MINUTE).toInt()
        while (paths.size <= index) paths += walk(paths.last()[3])
        return paths[index]
    }

    /** The bar of minute [t] as seen at [now]: whole once closed, partial while open, null before the data or in the future. */
    fun bar(t: Long, now: Long = System.currentTimeMillis()): BtBar? {
        val minute = t / MINUTE * MINUTE
        if (minute > now) return null
        val path = path(minute) ?: return null
        val fraction = ((now - minute).toDouble() / MINUTE).coerceAtMost(1.0)
        val visited = ArrayList<Double>()
        for (i in 0..3) if (i / 3.0 <= fraction) visited += path[i]
        val position = fraction * 3
        val index = position.toInt().coerceAtMost(2)
        val close = if (fraction >= 1.0) path[3] else path[index] + (path[index + 1] - path[index]) * (position - index)
        visited += close
        return BtBar(minute, path[0], visited.max(), visited.min(), close)
    }

    fun price(now: Long = System.currentTimeMillis()): Double = bar(now, now)!!.c

    /** Best bid and ask at [now] on a grid of [tick]: the bid is the price, the spread about 0.5 bp. */
    fun quote(tick: Double, now: Long = System.currentTimeMillis()): Pair<Double, Double> {
        val bid = Math.floor(price(now) / tick) * tick
        return bid to bid + maxOf(1.0, Math.rint(bid * 0.00005 / tick)) * tick
    }

    /** Bars of [minutes] (aligned on the epoch, days at UTC midnight) starting in [from, to): closed ones and the open one. */
    fun bars(from: Long, to: Long, minutes: Int = 1, now: Long = System.currentTimeMillis()): List<BtBar> {
        val step = minutes * MINUTE
        val out = ArrayList<BtBar>()
        var bucket = Math.floorDiv(from + step - 1, step) * step
        while (bucket < to && bucket <= now) {
            val parts = (0 until minutes).mapNotNull { bar(bucket + it * MINUTE, now) }
            if (parts.isNotEmpty()) out += BtBar(bucket, parts.first().o, parts.maxOf { it.h }, parts.minOf { it.l }, parts.last().c)
            bucket += step
        }
        return out
    }

    /** Every closed minute bar up to [now], oldest first. */
    fun closed(now: Long = System.currentTimeMillis()): List<BtBar> = bars(origin, now / MINUTE * MINUTE, 1, now)

    companion object {
        const val MINUTE = 60_000L

        /** Reads `time,open,high,low,close` rows; a header line is skipped. */
        fun read(file: File): List<BtBar> = file.readLines().mapNotNull { line ->
            val cells = line.split(',').map(String::trim)
            cells.getOrNull(4)?.toDoubleOrNull()?.let { BtBar(cells[0].toDoubleOrNull()?.toLong() ?: return@mapNotNull null, cells[1].toDouble(), cells[2].toDouble(), cells[3].toDouble(), it) }
        }

        /** The CSV named by -Drasad.stub.csv, or the walk seeded by -Drasad.stub.seed. */
        fun fromProperties() = MinuteBars(System.getProperty("rasad.stub.csv")?.let { read(File(it)) }, System.getProperty("rasad.stub.seed", "1").toLong())
    }
}
