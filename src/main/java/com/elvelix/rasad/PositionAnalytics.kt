/*
 * Reads backtest CSV reports into lazy sequences of PositionRecord and folds such records into
 * per-strategy statistics, optionally limited to one calendar day in a time zone. readBacktest
 * uses lines to stream the file in batches, csvFields to split each row, and columnValue and price
 * to validate each value; bad rows fail with their line number. summarize fills one private
 * Accumulator per strategy and turns each into a StrategyDailyStats, scaling R results by an
 * assumed risk percent.
 */
package com.elvelix.rasad

import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object PositionAnalytics {
    /**
     * These strategies are always pre-seeded, so they appear in the result, in this order, even
     * with no records; other strategies follow in first-seen order.
     */
    val strategies = listOf("SP2L", "Pro-BTB", "Micro-MAP")

    val defaultZone: ZoneId = ZoneId.of("Asia/Tehran")

    fun summarize(
        records: Sequence<PositionRecord>,
        day: LocalDate? = null,
        zone: ZoneId = defaultZone,
        riskPercent: Double = 1.0
    ): List<StrategyDailyStats> {
        // The range is 0 to 100, with zero excluded. The R sums are multiplied by it, so a 2.5R
        // total at 1.0 reports 2.5.
        require(riskPercent.isFinite() && riskPercent > 0.0 && riskPercent <= 100.0) {
            "درصد ریسک فرضی باید بیشتر از صفر و حداکثر ۱۰۰ باشد"
        }
        // Start is inclusive and end is exclusive. The end is the next day's midnight in the zone
        // rather than start plus 24 hours, so the window follows the zone's day length. Both are
        // null when no day is given.
        val start = day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val end = day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val totals = LinkedHashMap<String, Accumulator>()
        for (s in strategies) totals[s] = Accumulator()

        for (record in records) {
            // Records with no positive trigger time are dropped before their strategy gets an
            // accumulator.
            if (record.triggerMs <= 0L) continue
            val acc = totals.getOrPut(record.strategy) { Accumulator() }
            // Entries are counted by trigger day and closures by finish day, so a position entered
            // on one day and closed on the next counts in two different daily summaries.
            if (inDay(start, end, record.triggerMs)) {
                acc.entered++
                if (record.isOpen) acc.open++
                if (record.isUnknown) acc.unknown++
            }
            if (record.isClosed && inDay(start, end, record.finishedMs)) {
                // A closed record with a null resultR throws NullPointerException here.
                val r = record.resultR!!
                acc.closed++
                when {
                    r > 0.0 -> {
                        acc.wins++
                        acc.positive += r
                    }
                    r < 0.0 -> {
                        acc.losses++
                        acc.negative += r
                    }
                    else -> acc.breakeven++
                }
            }
        }

        // Rates are null when nothing closed. Breakevens lower both rates: 3 wins and 1 breakeven
        // of 4 closed give 75.0 and 0.0.
        return totals.map { (strategy, acc) ->
            StrategyDailyStats(
                strategy,
                acc.entered,
                acc.closed,
                acc.wins,
                acc.losses,
                acc.breakeven,
                acc.open,
                acc.unknown,
                acc.positive,
                acc.negative,
                acc.positive + acc.negative,
                if (acc.closed == 0) null else acc.wins * 100.0 / acc.closed,
                if (acc.closed == 0) null else acc.losses * 100.0 / acc.closed,
                acc.positive * riskPercent,
                acc.negative * riskPercent,
                (acc.positive + acc.negative) * riskPercent
            )
        }
    }

    /**
     * With no day, every time passes. end is non-null whenever start is, because both come from
     * the same day.
     */
    private fun inDay(start: Long?, end: Long?, ms: Long) =
        start == null || ms >= start && ms < end!!

    fun dayOf(ms: Long, zone: ZoneId = defaultZone): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * گزارش بک‌تست را خط‌به‌خط می‌خواند؛ سطرهای بدون زمان ورود رد می‌شوند و
     * سطر ناقص یا متناقض با ذکر شمارهٔ سطر خطا می‌دهد.
     */
    fun readBacktest(file: File, key: String): Sequence<PositionRecord> = sequence {
        // Each record id is this source plus the file line number, for example "backtest:run1:42".
        val source = "backtest:${file.nameWithoutExtension}"
        var header: Map<String, Int>? = null
        for ((lineNumber, line) in lines(file)) {
            if (lineNumber == 1) {
                // A UTF-8 byte order mark before the first column name is removed so the name
                // still matches.
                val names = csvFields(line.removePrefix("\uFEFF")).map { it.trim() }
                require(names.distinct().size == names.size) { "ستون تکراری در گزارش بک‌تست" }
                val columns = names.withIndex().associate { (index, name) -> name to index }
                header = columns
                val required = listOf(
                    "strategy", "side", "entry", "stop", "tp1", "tp2", "status",
                    "trigger_ms", "finished_ms", "result_r"
                )
                require(required.all(columns::containsKey)) { "ستون‌های گزارش بک‌تست کامل نیست" }
                continue
            }
            if (line.isBlank()) continue
            // Any failure in a data row, including number parsing, is rethrown with that row's
            // line number.
            try {
            val columns = checkNotNull(header) { "سرستون گزارش وجود ندارد" }
            val fields = csvFields(line)
            val triggerMs = columnValue(columns, fields, "trigger_ms").toLong()
            // سطری که زمان ورود ندارد پوزیشنی نساخته است.
            if (triggerMs == 0L) continue
            require(triggerMs > 0L) { "زمان ورود نامعتبر است" }
            require(fields.size == columns.size) { "تعداد ستون‌ها نامعتبر است" }
            val strategy = columnValue(columns, fields, "strategy")
            require(strategy.isNotBlank())
            val side = columnValue(columns, fields, "side")
            require(side == "BUY" || side == "SELL")
            val entry = price(columns, fields, "entry")
            val stop = price(columns, fields, "stop")
            val tp1 = price(columns, fields, "tp1")
            val tp2 = price(columns, fields, "tp2")
            // For a BUY, the stop must be below the entry, tp1 above the entry, and tp2 at or
            // above tp1; SELL reverses this. Entry 100, stop 95, tp1 110 and tp2 110 is a valid
            // BUY.
            val sign = if (side == "BUY") 1 else -1
            require((entry - stop) * sign > 0.0) { "حد ضرر نامعتبر است" }
            require(
                (tp1 - entry) * sign > 0.0 &&
                    (tp2 - tp1) * sign >= 0.0
            ) { "حد سود نامعتبر است" }
            val finishedMs = columnValue(columns, fields, "finished_ms").toLong()
            // A finish time of 0 marks a position with no exit yet.
            require(finishedMs == 0L || finishedMs >= triggerMs) { "زمان خروج قبل از ورود است" }
            val resultText = columnValue(columns, fields, "result_r")
            val resultR = resultText.takeIf(String::isNotBlank)?.toDouble()
            require(resultR == null || resultR.isFinite()) { "نتیجه نامعتبر است" }
            // fill_reference is not required. When the column is absent, columnValue returns an
            // empty string, so the value becomes 0.0.
            val fillText = columnValue(columns, fields, "fill_reference")
            val fillReference = fillText.takeIf(String::isNotBlank)
                ?.toDouble()
                ?: 0.0
            require(fillReference.isFinite() && fillReference >= 0.0) {
                "قیمت ورود واقعی شبیه‌سازی نامعتبر است"
            }
            val status = columnValue(columns, fields, "status")
            require(status.isNotBlank())
            if (status in setOf("TP2", "STOP", "STOP_AFTER_TP1") && resultR != null) {
                require(finishedMs >= triggerMs) {
                    "زمان خروج نتیجه بسته‌شده وجود ندارد"
                }
            }

            yield(
                PositionRecord(
                    "$source:$lineNumber",
                    source,
                    key,
                    strategy,
                    side,
                    entry,
                    stop,
                    tp1,
                    tp2,
                    triggerMs,
                    finishedMs,
                    status,
                    resultR,
                    fillReference
                )
            )
            } catch (e: Exception) {
                throw IllegalArgumentException(
                    "خطا در سطر $lineNumber گزارش بک‌تست: ${e.message}",
                    e
                )
            }
        }
        // Since the sequence is lazy, an empty file only fails once the sequence has been fully
        // consumed.
        require(header != null) { "گزارش بک‌تست خالی است" }
    }

    /**
     * The file is reopened for every batch of up to 256 lines, seeking to the saved offset, and
     * line numbers continue across batches. readLine maps each byte to one char, so encoding back
     * as ISO-8859-1 restores the bytes, which are then decoded as UTF-8.
     */
    private fun lines(file: File): Sequence<Pair<Int, String>> = sequence {
        var offset = 0L
        var number = 0
        while (true) {
            val rows = ArrayList<Pair<Int, String>>(256)
            RandomAccessFile(file, "r").use { input ->
                input.seek(offset)
                repeat(256) {
                    val raw = input.readLine() ?: return@repeat
                    number += 1
                    rows += number to String(raw.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                }
                offset = input.filePointer
            }
            if (rows.isEmpty()) break
            rows.forEach { yield(it) }
        }
    }

    /**
     * A quote may only open a field. A doubled quote inside a quoted field gives one quote, and
     * text after a closing quote is rejected. For example, a,"b ""c""", splits into a, then b "c",
     * then an empty last field.
     */
    private fun csvFields(text: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var closedQuote = false
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                quoted -> when (char) {
                    '"' -> {
                        if (index + 1 < text.length && text[index + 1] == '"') {
                            current.append('"')
                            index++
                        } else {
                            quoted = false
                            closedQuote = true
                        }
                    }
                    else -> current.append(char)
                }
                char == '"' -> {
                    // A quote after any text, even a space, is invalid, so " x" followed by a
                    // quote fails here.
                    require(current.isEmpty() && !closedQuote) { "نقل‌قول CSV نامعتبر است" }
                    quoted = true
                }
                char == ',' -> {
                    fields += current.toString()
                    current.setLength(0)
                    closedQuote = false
                }
                closedQuote -> throw IllegalArgumentException("متن پس از نقل‌قول CSV نامعتبر است")
                else -> current.append(char)
            }
            index++
        }
        require(!quoted) { "نقل‌قول CSV بسته نشده است" }
        fields += current.toString()
        return fields
    }

    private fun columnValue(
        columns: Map<String, Int>,
        fields: List<String>,
        name: String
    ): String {
        // A missing column reads as empty. The required columns are checked at the header, so for
        // them the empty case cannot arise, and parsing an empty number would throw.
        val index = columns[name] ?: return ""
        require(index < fields.size) { "ستون ناقص: $name" }
        return fields[index].trim()
    }

    private fun price(
        columns: Map<String, Int>,
        fields: List<String>,
        name: String
    ): Double {
        // Prices must be finite and strictly positive. Blank or non-numeric text throws
        // NumberFormatException.
        val value = columnValue(columns, fields, name).toDouble()
        require(value.isFinite() && value > 0.0) { "قیمت نامعتبر: $name" }
        return value
    }

    /**
     * Holds mutable counters for one strategy, filled only inside summarize. positive adds results
     * above zero and negative adds results below zero, so negative never rises above 0.0.
     */
    private class Accumulator {
        var entered = 0
        var open = 0
        var unknown = 0
        var closed = 0
        var wins = 0
        var losses = 0
        var breakeven = 0
        var positive = 0.0
        var negative = 0.0
    }
}
