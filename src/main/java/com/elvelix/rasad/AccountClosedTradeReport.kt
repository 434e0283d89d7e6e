/*
 * Tallies fully closed trades from a report CSV into per-strategy summaries of wins, losses,
 * breakevens and summed profit and loss. With no strategy filter, each counted row also feeds the
 * account total.
 */
package com.elvelix.rasad

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object AccountClosedTradeReport {
    private val zone = ZoneId.of("Asia/Tehran")

    data class Summary(val strategy: String, var closed: Long = 0, var wins: Long = 0, var losses: Long = 0, var breakeven: Long = 0, var profit: Double = 0.0, var loss: Double = 0.0) {
        val net: Double get() = profit - loss
    }

    /**
     * Results keep insertion order, so the pre-seeded rows come first and are returned even with
     * zero counts.
     */
    fun summarize(file: File, day: LocalDate?, strategy: String? = null): List<Summary> {
        val out = LinkedHashMap<String, Summary>()
        fun summary(name: String): Summary = out.getOrPut(name) { Summary(name) }
        // "__ACCOUNT__" collects the totals over all strategies
        if (strategy == null) { summary("__ACCOUNT__"); listOf("SP2L","Pro-BTB","Micro-MAP").forEach { summary(it) } } else summary(strategy)
        AccountReportCsv.forEach(file) { row ->
            val sid = AccountReportCsv.required(row, "strategy")
            if (strategy != null && sid != strategy) return@forEach true
            val trigger = AccountReportCsv.long(row, "trigger_ms")
            val done = AccountReportCsv.long(row, "finished_ms")
            // Skips rows without a positive trigger time, rows finishing before their trigger, and
            // rows whose status is not a final one.
            if (trigger <= 0 || done < trigger || AccountReportCsv.required(row, "status") !in setOf("TP2","STOP","STOP_AFTER_TP1","STOP_OUT","CLOSED")) return@forEach true
            if (AccountReportCsv.decimal(row, "initial_lots") <= 0) return@forEach true
            if (AccountReportCsv.decimal(row, "remaining_lots") != 0.0) return@forEach true
            // The day is matched on the finish time in Tehran local time.
            if (day != null && Instant.ofEpochMilli(done).atZone(zone).toLocalDate() != day) return@forEach true
            val net = AccountReportCsv.decimal(row, "net_cash")
            // A row whose own strategy is __ACCOUNT__ is counted once, not twice.
            val targets = if (strategy == null && sid != "__ACCOUNT__") listOf(summary("__ACCOUNT__"), summary(sid)) else listOf(summary(sid))
            for (s in targets) {
                // Zero net counts as breakeven, and losses are stored as positive amounts, so net
                // is profit minus loss.
                s.closed++
                if (net > 0) { s.wins++; s.profit += net } else if (net < 0) { s.losses++; s.loss += kotlin.math.abs(net) } else s.breakeven++
            }
            true
        }
        return out.values.toList()
    }
}
