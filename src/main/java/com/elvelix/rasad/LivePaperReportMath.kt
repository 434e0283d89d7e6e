/*
 * Rebuilds per-strategy daily statistics from the JSON rows that LivePaperJson produces,
 * optionally limited to one calendar day in the Asia/Tehran zone. The summarize function walks
 * positions to count entries, rejections and closed wins or losses, then walks events to total
 * cash flow, fees and financing. Every figure is added both to its strategy's row and to a shared
 * __ACCOUNT__ row. The helper predicates decide which rows count and fail hard on non-finite money
 * amounts.
 */
package com.elvelix.rasad

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

object LivePaperReportMath {
    /**
     * Losses are kept as positive magnitudes. Cash fields come from events, and closed fields come
     * from finished positions.
     */
    data class Daily(
        val strategy: String,
        var entries: Int = 0,
        var closed: Int = 0,
        var wins: Int = 0,
        var losses: Int = 0,
        var rejected: Int = 0,
        var cashProfit: Double = 0.0,
        var cashLoss: Double = 0.0,
        var closedProfit: Double = 0.0,
        var closedLoss: Double = 0.0,
        var fees: Double = 0.0,
        var financing: Double = 0.0,
    ) {
        /**
         * For example, a cashProfit of 30 and a cashLoss of 12 give a net of 18.
         */
        val net: Double get() = cashProfit - cashLoss
    }

    /**
     * These names always get rows, even when there are no positions or events for them.
     */
    val strategies = listOf("SP2L", "Pro-BTB", "Micro-MAP")
    val zone: ZoneId = ZoneId.of("Asia/Tehran")

    fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList()
    else (0 until array.length()).map { array.getJSONObject(it) }

    fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * With no day selected, every row matches. With a day selected, a timestamp of 0 or less never
     * matches, so unset times are excluded.
     */
    fun matches(ms: Long, selected: LocalDate?): Boolean =
        selected == null || ms > 0L && day(ms) == selected

    /**
     * A missing key, an explicit null, non-numeric text (read as NaN) and infinities all return
     * null.
     */
    fun finite(row: JSONObject, key: String): Double? =
        if (row.isNull(key)) null else row.optDouble(key, Double.NaN).takeIf { it.isFinite() }

    fun amount(row: JSONObject, key: String): Double =
        finite(row, key) ?: throw IllegalArgumentException("مبلغ نامعتبر در گزارش: $key")

    /**
     * A lots value of 0 is finite, so it does not fall back to initial_lots and the position
     * counts as not entered.
     */
    fun entered(row: JSONObject): Boolean {
        if (row.optLong("trigger_ms") <= 0L) return false
        val lots = finite(row, "lots") ?: finite(row, "initial_lots") ?: 0.0
        return lots > 0.0
    }

    /**
     * A missing remaining_lots yields null, which never equals 0.0, so such a row is never counted
     * as closed.
     */
    fun closed(row: JSONObject): Boolean = entered(row)
        && row.optLong("finished_ms") >= row.optLong("trigger_ms")
        && finite(row, "remaining_lots") == 0.0
        && row.optString("status") in setOf("TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT", "CLOSED")
        && finite(row, "net_pnl") != null

    /**
     * Tests whether the position was active at any time in the half-open interval [start, end) of
     * that day. A finished_ms of 0 means the position is still open, so it overlaps every later
     * day.
     */
    fun positionMatches(row: JSONObject, selected: LocalDate?): Boolean {
        if (selected == null) return true
        val start = selected.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = selected.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val activeStart = row.optLong("trigger_ms").takeIf { it > 0L } ?: row.optLong("created_ms")
        val finished = row.optLong("finished_ms")
        return activeStart < end && !(finished > 0L && finished < start)
    }

    fun summarize(positions: List<JSONObject>, events: List<JSONObject>, selected: LocalDate?,
    ): List<Daily> {
        // Insertion order fixes the output order: __ACCOUNT__ first, then the three known
        // strategies, then other names as they are met.
        val out = linkedMapOf<String, Daily>()
        fun row(name: String) = out.getOrPut(name) { Daily(name) }
        row("__ACCOUNT__")
        strategies.forEach { row(it) }
        for (p in positions) {
            val st = p.optString("strategy").ifBlank { "نامشخص" }
            // A row tagged __ACCOUNT__ is added once, not twice.
            val targets = if (st == "__ACCOUNT__") listOf(row(st))
            else listOf(row("__ACCOUNT__"), row(st))
            // Entries are dated by trigger time, while rejections and closes are dated by finish
            // time. A trade triggered one day and closed the next therefore counts on two
            // different days.
            if (entered(p) && matches(p.optLong("trigger_ms"), selected))
                targets.forEach { it.entries += 1 }
            if (p.optString("status") == "REJECTED"
                && matches(p.optLong("finished_ms"), selected)
            ) targets.forEach { it.rejected += 1 }
            if (closed(p) && matches(p.optLong("finished_ms"), selected)) {
                val net = amount(p, "net_pnl")
                for (t in targets) {
                    t.closed += 1
                    when {
                        // A net of exactly 0 counts as closed but as neither a win nor a loss.
                        net > 0.0 -> { t.wins += 1; t.closedProfit += net }
                        net < 0.0 -> { t.losses += 1; t.closedLoss += abs(net) }
                    }
                }
            }
        }
        for (e in events) {
            if (!matches(e.optLong("time_ms"), selected)) continue
            // Events with a blank strategy go to the account row only.
            val st = e.optString("strategy").ifBlank { "__ACCOUNT__" }
            // amount throws on a non-finite value, so one malformed event aborts the whole
            // summary.
            val net = amount(e, "net_cash"); val fee = amount(e, "fee")
            val finance = amount(e, "financing")
            val targets = if (st == "__ACCOUNT__") listOf(row(st))
            else listOf(row("__ACCOUNT__"), row(st))
            for (t in targets) {
                if (net > 0.0) t.cashProfit += net else t.cashLoss += abs(net)
                t.fees += fee; t.financing += finance
            }
        }
        return out.values.toList()
    }
}
