package com.elvelix.rasad

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

/** 2024-01-01 00:00 UTC. */
internal const val T0 = 1_704_067_200_000L

/** One flat minute around [p] (no impulse: body 25% of the range). */
internal fun chop(t: Long, p: Double, up: Boolean) = BtBar(t, p, p + .1, p - .1, if (up) p + .05 else p - .05)

/** The bars a, b, c of a buy impulse from 100 after flat minutes: SP2L buy limit at 100.5, stop 99.89, TP1 101.11, TP2 101.72. */
internal fun impulse(t: Long) = listOf(
    BtBar(t, 100.0, 100.1, 99.9, 100.05),
    BtBar(t + 60_000, 100.05, 101.05, 100.0, 101.0),
    BtBar(t + 120_000, 101.0, 101.3, 100.5, 101.2))

/** Hourly swings: 50 flat minutes, an impulse, a pullback that fills SP2L, a rally to TP2 and a fall. */
internal fun swingDay(days: Int): List<BtBar> = (0 until days * 24).flatMap { h ->
    val t = T0 + h * 3_600_000L
    (0 until 50).map { chop(t + it * 60_000L, 100.0, it % 2 == 0) } + impulse(t + 50 * 60_000L) + listOf(
        doubleArrayOf(101.2, 101.2, 100.4, 100.6), doubleArrayOf(100.6, 101.0, 100.55, 100.95),
        doubleArrayOf(100.95, 101.4, 100.9, 101.35), doubleArrayOf(101.35, 101.8, 101.3, 101.75),
        doubleArrayOf(101.75, 101.75, 101.2, 101.25), doubleArrayOf(101.25, 101.3, 100.6, 100.65),
        doubleArrayOf(100.65, 100.7, 99.9, 100.0)
    ).mapIndexed { i, p -> BtBar(t + (53 + i) * 60_000L, p[0], p[1], p[2], p[3]) }
}

internal fun csvOf(bars: List<BtBar>) = "timestamp,open,high,low,close\n" +
    bars.joinToString("\n") { "${it.t},${it.o},${it.h},${it.l},${it.c}" }

class BacktestEngineTest {
    private val dir: File = Files.createTempDirectory("bt").toFile()

    /** 30 flat minutes and the impulse, then [tail] (o, h, l, c) from the signal's time on; returns the SP2L row and the report. */
    private fun run(spread: Double, vararg tail: DoubleArray, gapAfter: Int = -1): Pair<List<String>, BtReport> {
        val lead = (0 until 30).map { chop(T0 + it * 60_000L, 100.0, it % 2 == 0) } + impulse(T0 + 30 * 60_000L)
        val rest = tail.mapIndexed { i, p -> BtBar(T0 + (33 + i + if (gapAfter in 0 until i) 10 else 0) * 60_000L, p[0], p[1], p[2], p[3]) }
        val meta = HistoryStore.importCsv(dir, csvOf(lead + rest).byteInputStream(), "TEST")
        val report = BacktestEngine.run(meta, BtSettings(setOf("SP2L"), 0.01, spread, 0.0, T0, T0 + 86_400_000L), File(dir, "r.csv"))
        return BacktestEngine.readPage(report.output, 0).first() to report
    }

    private val created = T0 + 33 * 60_000L
    private val fill = doubleArrayOf(101.0, 101.0, 100.4, 100.6)
    private fun rowAt(minute: Int) = (T0 + minute * 60_000L).toString()

    @Test
    fun buyFillsAtAskAndExitsAtBid() {
        // The bid low 100.46 misses the 100.5 limit by less than the spread; the next low fills it.
        val (row, report) = run(.05, doubleArrayOf(101.2, 101.2, 100.46, 100.6), doubleArrayOf(100.6, 100.7, 100.44, 100.6),
            doubleArrayOf(100.6, 101.73, 100.55, 101.7))
        assertEquals(listOf("SP2L", "BUY", "LIMIT", "100.5", "99.89"), row.subList(1, 6))
        assertEquals(created.toString(), row[0])
        assertEquals(rowAt(34), row[9])
        assertEquals("TP2", row[8])
        assertEquals(1.5, row[11].toDouble(), 1e-9)
        assertEquals(1, report.wins)
    }

    @Test
    fun stopWinsABarThatTouchesBoth() {
        val (row, report) = run(0.0, fill, doubleArrayOf(100.6, 101.8, 99.8, 100.0))
        assertEquals("STOP", row[8])
        assertEquals(-1.0, row[11].toDouble(), 1e-9)
        assertEquals(1, report.ambiguousCases)
    }

    @Test
    fun unfilledSignalExpiresAfterPendingTime() {
        val high = doubleArrayOf(101.2, 101.3, 101.0, 101.2)
        val (row, _) = run(0.0, *Array(7) { high })
        assertEquals("EXPIRED", row[8])
        assertEquals((created + MarketTimeframe.pendingMs(1)).toString(), row[10])
    }

    @Test
    fun gapEndsActiveSignalAsDataGap() {
        val (row, report) = run(0.0, fill, doubleArrayOf(100.6, 100.8, 100.5, 100.7), gapAfter = 0)
        assertEquals("DATA_GAP", row[8])
        assertEquals(rowAt(44), row[10])
        assertEquals(1, report.gaps)
        assertEquals(1, report.unresolved)
    }
}
