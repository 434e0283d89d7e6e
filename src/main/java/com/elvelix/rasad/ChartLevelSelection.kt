/*
 * Chooses which single position row the chart overlay shows, from loosely shaped JSON rows.
 * normalize validates a row against a market key and timeframe and returns a canonical copy keyed
 * by signal id. resolve normalizes the pinned row and every candidate. With a valid pin it
 * overlays the furthest-progressed matching candidate onto the pin; otherwise it picks by open
 * status first, then newest timestamp. statusText turns a row's status into Persian display text,
 * and no mutable state is shared between calls.
 */
package com.elvelix.rasad

import org.json.JSONObject

/**
 * Keeps the chart overlay on one selected position and refreshes its lifecycle in place.
 * A newer order may be registered, but it never replaces the selected execution.
 */
object ChartLevelSelection {
    private val levelKeys = listOf("entry", "stop", "tp1", "tp2")
    private val completed = setOf("TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT", "CLOSED")

    fun normalize(row: JSONObject, marketKey: String, tf: Int): JSONObject? {
        if (marketKey.isBlank() || tf <= 0) return null
        val key = row.optString("key").ifBlank { row.optString("market_key") }
        if (key != marketKey || row.optInt("timeframe_minutes", 1) != tf) return null
        // optDouble yields NaN for a missing or non-numeric value, so a row lacking any of the
        // four levels is rejected.
        if (levelKeys.any { !row.optDouble(it).isFinite() }) return null
        val rawId = row.optString("id").trim()
        val signalId = row.optString("signal_id").trim().ifBlank { rawId }
        // The literal text "null" is treated like a blank id.
        if (signalId.isBlank() || signalId == "null") return null
        return JSONObject(row.toString()).apply {
            // When signal_id differs from id, the old id is kept as position_id unless one is
            // already set.
            if (rawId.isNotBlank() && rawId != signalId && !has("position_id")) put("position_id", rawId)
            put("id", signalId)
            put("signal_id", signalId)
            put("key", marketKey)
            put("timeframe_minutes", tf)
        }
    }

    fun resolve(pinned: JSONObject?, candidates: List<JSONObject>): JSONObject? {
        // The pin is checked against its own key, so only missing levels or id can reject it; a
        // pin carrying only market_key has a blank key and is dropped.
        val selected = pinned?.let { normalize(it, it.optString("key"), it.optInt("timeframe_minutes", 1)) }
        val normalized = candidates.mapNotNull { row ->
            val key = row.optString("key").ifBlank { row.optString("market_key") }
            normalize(row, key, row.optInt("timeframe_minutes", 1))
        }
        if (selected != null) {
            // The pin joins the list, so the result never ranks below it. Order is automatic flag,
            // then progressRank, then newest timestamp: a pin ACTIVE at 100 loses to a candidate
            // TP1 at 50, since rank 2 beats 1.
            val refreshed = (normalized.filter {
                it.optString("id") == selected.optString("id") &&
                    it.optString("key") == selected.optString("key") &&
                    it.optInt("timeframe_minutes", 1) == selected.optInt("timeframe_minutes", 1)
            } + selected).maxWithOrNull(compareBy<JSONObject>(
                { if (it.optBoolean("automatic")) 1 else 0 },
                { progressRank(it) },
                { updated(it) }
            )) ?: selected
            // Fields from the winner overwrite a copy of the pin, while fields only the pin has
            // survive; id, key and timeframe already match.
            return JSONObject(selected.toString()).apply {
                val keys = refreshed.keys()
                while (keys.hasNext()) { val k = keys.next(); put(k, refreshed.get(k)) }
            }
        }
        // Without a usable pin: OPEN updated at 10 beats WAITING at 99, because priority sorts
        // before recency; empty input gives null.
        return normalized.sortedWith(
            compareBy({ initialPriority(it) }, { -updated(it) })
        ).firstOrNull()?.let { JSONObject(it.toString()) }
    }

    /**
     * Any side other than SELL reads as a buy, and unlisted statuses fall back to a generic label.
     */
    fun statusText(row: JSONObject): String = when (row.optString("status")) {
        "OPEN" -> if (row.optString("side") == "SELL")
            "فروش مجازی انجام شده؛ پوزیشن باز است" else "خرید مجازی انجام شده؛ پوزیشن باز است"
        "ACTIVE" -> if (row.optString("side") == "SELL")
            "فروش فرضی انجام شده؛ پوزیشن باز است" else "خرید فرضی انجام شده؛ پوزیشن باز است"
        "PARTIAL" -> "بخشی از پوزیشن بسته شده؛ باقی آن هنوز باز است"
        "TP1" -> "هدف اول ثبت شده؛ پوزیشن هنوز باز است"
        "TP2" -> "هدف دوم ثبت شده؛ پوزیشن بسته است"
        "STOP" -> "حد ضرر ثبت شده؛ پوزیشن بسته است"
        "STOP_OUT" -> "پوزیشن با توقف مارجین بسته شده"
        "STOP_AFTER_TP1" -> "حد ضرر ثبت شده؛ پوزیشن بسته است"
        "CLOSED" -> "پوزیشن بسته شده؛ نتیجه نهایی در گزارش ثبت است"
        "SKIPPED" -> "ورود مجازی انجام نشده؛ دلیل در گزارش ثبت است"
        "REJECTED" -> "ورود انجام نشده؛ سطوح سیگنال حفظ شده"
        "EXPIRED" -> "زمان ورود تمام شده؛ سطوح سیگنال حفظ شده"
        "CANCELLED" -> "ورود لغو شده؛ سطوح سیگنال حفظ شده"
        "DATA_GAP" -> "پیوستگی قیمت ناقص است؛ سطوح پوزیشن حفظ شده"
        "UNKNOWN" -> "پیوستگی قیمت ناقص است؛ سطوح پوزیشن حفظ شده"
        "WAITING" -> "منتظر شرط ورود؛ هنوز معامله\u200cای انجام نشده"
        else -> "سطوح پوزیشن انتخاب\u200cشده"
    }

    /**
     * Open lifecycle states come first, waiting next, everything else last.
     */
    private fun initialPriority(row: JSONObject) = when (row.optString("status")) {
        "ACTIVE", "OPEN", "PARTIAL", "TP1" -> 0
        "WAITING" -> 1
        else -> 2
    }

    /**
     * Higher means further along: finished 4, ended without a position 3, partly closed 2, open 1,
     * waiting or unknown 0.
     */
    private fun progressRank(row: JSONObject): Int {
        val status = row.optString("status")
        return when {
            status in completed -> 4
            status in listOf("EXPIRED", "CANCELLED", "REJECTED", "SKIPPED", "DATA_GAP", "UNKNOWN") -> 3
            status == "ACTIVE" || status == "OPEN" -> 1
            status == "PARTIAL" || status == "TP1" -> 2
            else -> 0
        }
    }

    /**
     * The newest of five timestamps; missing ones count as 0.
     */
    private fun updated(row: JSONObject) =
        listOf("updated_ms", "valuation_ms", "finished_ms", "trigger_ms", "created_ms")
            .maxOf { row.optLong(it, 0) }
}
