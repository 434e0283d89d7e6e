/*
 * Checks how PositionAnalytics summarises PositionRecord rows per strategy and how it reads a
 * backtest CSV report. An entry counts on the Tehran day it triggered, and a result counts on the
 * day it exited. The last argument of summarize turns R into percent, and reader errors name the
 * failing CSV line.
 */
package com.elvelix.rasad

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PositionAnalyticsTest {
    private val tehran = ZoneId.of("Asia/Tehran")
    private fun at(text: String) = java.time.LocalDateTime.parse(text).atZone(tehran).toInstant().toEpochMilli()
    /**
     * Every record is a BUY with prices 100, 98, 102 and 104; its id joins strategy and trigger
     * time, and a missing finish time becomes 0.
     */
    private fun record(strategy: String, trigger: String, finished: String?, status: String, r: Double?) =
        PositionRecord("$strategy:$trigger", "s", "k", strategy, "BUY", 100.0, 98.0, 102.0, 104.0, at(trigger),
            finished?.let(::at) ?: 0L, status, r, fillReference = 100.0)

    @Test
    fun dayCountsEntriesByTriggerAndResultsByExitInTehranTime() {
        val rows = listOf(
            record("SP2L", "2026-03-01T23:50:00", "2026-03-02T00:10:00", "TP2", 2.0),   // entered the day before
            record("SP2L", "2026-03-02T09:00:00", "2026-03-02T10:00:00", "STOP", -1.0),
            record("SP2L", "2026-03-02T11:00:00", "2026-03-02T12:00:00", "STOP_AFTER_TP1", 0.0),
            record("SP2L", "2026-03-02T13:00:00", null, "TP1", null),
            record("SP2L", "2026-03-02T14:00:00", "2026-03-02T15:00:00", "DATA_GAP", null),
            record("Pro-BTB", "2026-03-02T23:59:00", "2026-03-03T00:01:00", "TP2", 3.0),  // closes the next day
            record("Other", "2026-03-02T08:00:00", "2026-03-02T08:30:00", "TP2", 1.5)
        )
        val day = PositionAnalytics.summarize(rows.asSequence(), LocalDate.parse("2026-03-02"), tehran, 0.5)
        // Micro-MAP has no rows but still gets a summary; the named strategies come first and
        // Other comes last.
        assertEquals(listOf("SP2L", "Pro-BTB", "Micro-MAP", "Other"), day.map { it.strategy })
        val sp = day[0]
        // There are four SP2L entries on 2026-03-02, because the one at 23:50 the day before is
        // left out. Three exits count as closed: that earlier TP2, STOP and STOP_AFTER_TP1 (0R,
        // breakeven). TP1 with no result is open and DATA_GAP is unknown.
        assertEquals(listOf(4, 3, 1, 1, 1, 1, 1), listOf(sp.entered, sp.closed, sp.wins, sp.losses, sp.breakeven, sp.open, sp.unknown))
        // The net is 2 − 1 + 0 = 1R. At 0.5 % per R, the winner makes 1 % and the loser −0.5 %,
        // and one win in three closed gives 33.3 %.
        assertEquals(1.0, sp.netR, 1e-9)
        assertEquals(1.0, sp.profitPercent, 1e-9)
        assertEquals(-0.5, sp.lossAmountPercent, 1e-9)
        assertEquals(100.0 / 3, sp.winPercent!!, 1e-9)
        // Pro-BTB entered late on the day but exits the next one, so it counts as entered but not
        // closed.
        assertEquals(listOf(1, 0), listOf(day[1].entered, day[1].closed))
        assertNull(day[2].winPercent)
        // With no day, SP2L has all five entries. Pro-BTB's 3R at 1 % per R is 3 %.
        val all = PositionAnalytics.summarize(rows.asSequence(), null, tehran, 1.0)
        assertEquals(listOf(5, 3, 1), listOf(all[0].entered, all[0].closed, all[0].wins))
        assertEquals(3.0, all[1].netPercent, 1e-9)
        // A risk of zero per R is expected to make summarize fail.
        assertTrue(runCatching { PositionAnalytics.summarize(rows.asSequence(), null, tehran, 0.0) }.isFailure)
    }

    @Test
    fun closedNeedsExitAfterEntryAndFiniteResult() {
        val closed = record("SP2L", "2026-03-02T09:00:00", "2026-03-02T10:00:00", "TP2", 2.0)
        // 4.0 fits 2R on a 2-point risk (100 to 98), which is 4 on a price of 100.
        assertEquals(4.0, closed.priceReturnPercent!!, 1e-9)
        // An exit before the trigger or a NaN result makes the record unknown, not closed.
        assertTrue(closed.copy(finishedMs = closed.triggerMs - 1).isUnknown)
        assertTrue(closed.copy(resultR = Double.NaN).isUnknown)
        assertTrue(closed.copy(status = "OPEN_AT_END", resultR = null).isOpen)
    }

    @Test
    fun backtestReportIsReadWithItsRulesAndErrorsNameTheLine() {
        val file = File.createTempFile("report", ".csv").apply { deleteOnExit() }
        // The header starts with a byte-order mark, which the reader must accept.
        val header = "\uFEFF" + BacktestEngine.REPORT_HEADER + "\n"
        file.writeText(header +
            "1,SP2L,BUY,LIMIT,100,98,102,104,TP2,${at("2026-03-02T09:00:00")},${at("2026-03-02T10:00:00")},2.0,true,100,1\n" +
            "2,SP2L,SELL,STOP,100,102,98,96,EXPIRED,0,0,,false,0,1\n" +
            "3,Pro-BTB,SELL,STOP,100,102,98,96,ACTIVE,${at("2026-03-02T11:00:00")},0,,false,99.5,1\n")
        val rows = PositionAnalytics.readBacktest(file, "XAUUSD").toList()
        assertEquals(listOf("TP2", "ACTIVE"), rows.map { it.status })
        assertEquals("backtest:${file.nameWithoutExtension}:4", rows[1].id)
        assertEquals(99.5, rows[1].fillReference, 0.0)
        assertTrue(rows[0].isClosed && rows[1].isOpen && rows.all { it.key == "XAUUSD" })
        file.writeText(header + "1,SP2L,BUY,LIMIT,100,101,102,104,TP2,5,6,2.0,true,100,1\n")
        val error = runCatching { PositionAnalytics.readBacktest(file, "").toList() }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("سطر 2"))
    }
}
