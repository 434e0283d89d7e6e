/*
 * Turns JSON rows describing paper trades into report figures. Each row's status, timestamps and
 * numbers decide its Stage. Rows are then filtered by a local calendar day and optional strategy,
 * source and currency. They are folded into a fresh Summary per currency and strategy, and ranking
 * sorts those summaries. No state is kept between calls.
 */
package com.elvelix.rasad

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Pure reporting rules for paper-only performance. */
object AutoPaperReportMath {
    /**
     * Day boundaries in day and matches are midnights in this zone, not UTC.
     */
    val zone: ZoneId = ZoneId.of("Asia/Tehran")

    enum class Stage { WAITING, OPEN, CLOSED, UNKNOWN, SKIPPED }
    /**
     * These names always appear in ranking, even with no rows.
     */
    val strategies = listOf("SP2L", "Pro-BTB", "Micro-MAP")

    /**
     * Mutable accumulator filled by summarize; loss holds absolute values, so net is profit minus
     * loss.
     */
    data class Summary(
        val strategy: String, val currency: String,
        var waiting: Int = 0, var open: Int = 0, var closed: Int = 0,
        var unknown: Int = 0, var skipped: Int = 0,
        var wins: Int = 0, var losses: Int = 0, var breakEven: Int = 0,
        var profit: Double = 0.0, var loss: Double = 0.0,
        var closedNotional: Double = 0.0, var sumReturnPct: Double = 0.0,
        var floating: Double = 0.0, var markedOpen: Int = 0, var unmarkedOpen: Int = 0,
        var realizedOpen: Double = 0.0,
        var unknownRealized: Double = 0.0,
    ) {
        val net: Double get() = profit - loss
        // Null when nothing closed; 3 wins out of 4 closed gives 75.0.
        val winRate: Double? get() = if (closed > 0) wins * 100.0 / closed else null
        val lossRate: Double? get() = if (closed > 0) losses * 100.0 / closed else null
        val averageReturnPct: Double? get() = if (closed > 0) sumReturnPct / closed else null
        // Percentages here divide by total closed notional, unlike averageReturnPct, which
        // averages per-trade returns: +10 on 100 and -5 on 50 give an average of 0 but netPct of
        // 5*100/150 ≈ 3.33.
        val profitPct: Double? get() = if (closedNotional > 0) profit * 100.0 / closedNotional else null
        val lossPct: Double? get() = if (closedNotional > 0) loss * 100.0 / closedNotional else null
        val netPct: Double? get() = if (closedNotional > 0) net * 100.0 / closedNotional else null
        val preliminary: Boolean get() = closed < 30
    }

    /**
     * Entries that are not JSON objects are dropped.
     */
    fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Returns null for JSON null, a missing key, non-numeric text (NaN default) or infinity.
     */
    fun finite(row: JSONObject, key: String): Double? =
        if (row.isNull(key)) null else row.optDouble(key, Double.NaN).takeIf { it.isFinite() }

    fun unit(row: JSONObject): String =
        row.optString("currency").ifBlank { "UNKNOWN" }

    /**
     * Without a source, uses the key's text before its first ':'; a key with no colon yields the
     * placeholder.
     */
    fun source(row: JSONObject): String =
        row.optString("source").ifBlank { row.optString("key").substringBefore(':', "نامشخص") }

    fun invested(row: JSONObject): Double? =
        finite(row, "invested_notional")?.takeIf { it > 0.0 }

    fun stage(row: JSONObject): Stage = when (row.optString("status")) {
        "WAITING" -> Stage.WAITING
        "PARTIAL", "OPEN" -> Stage.OPEN
        "SKIPPED", "EXPIRED", "CANCELLED" -> Stage.SKIPPED
        "CLOSED" -> {
            // A CLOSED row counts as CLOSED only with a positive trigger time, a finish time not
            // earlier than it, a finite net_pnl and a positive notional; otherwise it is UNKNOWN.
            val fill = row.optLong("trigger_ms").takeIf { it > 0L }
            val hasExecution = fill != null && row.optLong("finished_ms") >= fill
            if (hasExecution && finite(row, "net_pnl") != null && invested(row) != null) Stage.CLOSED else Stage.UNKNOWN
        }
        else -> Stage.UNKNOWN
    }

    fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** Closed rows belong to the day they finished; other rows to every day they were active. */
    fun matches(row: JSONObject, day: LocalDate?): Boolean {
        // No day means every row matches.
        if (day == null) return true
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        if (stage(row) == Stage.CLOSED) {
            val finished = row.optLong("finished_ms")
            return finished in start until end
        }
        // Rows that are not CLOSED match every day they overlap. A row opened yesterday with
        // finished_ms 0 still matches today; one finished before today's start does not.
        val opened = row.optLong("trigger_ms").takeIf { it > 0L } ?: row.optLong("created_ms")
        val finished = row.optLong("finished_ms")
        return opened > 0L && opened < end && (finished <= 0L || finished >= start)
    }

    /** Filters rows by day and, when given, by strategy, source and currency. */
    fun selected(
        rows: List<JSONObject>,
        day: LocalDate?,
        strategy: String? = null,
        source: String? = null,
        currency: String? = null,
    ): List<JSONObject> = rows.filter {
        matches(it, day) &&
            (strategy == null || it.optString("strategy") == strategy) &&
            (source == null || source(it) == source) &&
            (currency == null || unit(it) == currency)
    }

    fun summarize(rows: List<JSONObject>, currency: String, strategy: String = "__ALL__"): Summary {
        val out = Summary(strategy, currency)
        rows.forEach { row ->
            if (unit(row) != currency || (strategy != "__ALL__" && row.optString("strategy") != strategy)) {
                return@forEach
            }
            when (stage(row)) {
                Stage.WAITING -> out.waiting += 1
                Stage.SKIPPED -> out.skipped += 1
                Stage.OPEN -> {
                    out.open += 1
                    // Open rows add any realized part; floating profit counts only for rows
                    // carrying a finite mark.
                    out.realizedOpen += finite(row, "realized_pnl") ?: 0.0
                    finite(row, "floating_pnl")?.let {
                        out.markedOpen += 1
                        out.floating += it
                    } ?: run { out.unmarkedOpen += 1 }
                }
                Stage.CLOSED -> {
                    // Both !! calls rely on stage having already checked these values for CLOSED.
                    val net = finite(row, "net_pnl")!!
                    val notional = invested(row)!!
                    out.closed += 1
                    out.closedNotional += notional
                    // Per-trade return in percent: net 5 on notional 200 adds 2.5.
                    out.sumReturnPct += net / notional * 100
                    when {
                        net > 0 -> { out.wins += 1; out.profit += net }
                        net < 0 -> { out.losses += 1; out.loss += abs(net) }
                        else -> out.breakEven += 1
                    }
                }
                Stage.UNKNOWN -> {
                    out.unknown += 1
                    // Rows with failed checks still carry their realized amount here, separate
                    // from closed totals.
                    out.unknownRealized += finite(row, "realized_pnl") ?: 0.0
                }
            }
        }
        return out
    }

    /** Ranks known and seen strategies by average return, then closed count, then name, within one currency. */
    fun ranking(rows: List<JSONObject>, currency: String): List<Summary> = (strategies + rows.map { it.optString("strategy") }
        .filter { it.isNotBlank() })
        .distinct().map { summarize(rows, currency, it) }.sortedWith(
            compareByDescending<Summary> { it.averageReturnPct ?: Double.NEGATIVE_INFINITY }
                .thenByDescending { it.closed }
                .thenBy { it.strategy }
        )
}
