/*
 * Reads a CSV report file one record at a time, turns each row into a map from column name to
 * value using a checked header, and passes these maps to a visitor until it returns false, input
 * ends or the thread is interrupted. Paging streams the whole file through that visitor, counting
 * filtered matches and keeping only the requested slice. The typed accessors turn a cell into a
 * required string, a finite double, an optional double or a long, and raise IOException when a
 * value is missing or bad.
 */
package com.elvelix.rasad

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.math.max

object AccountReportCsv {
    data class Page(val rows: List<Map<String, String>>, val count: Int, val page: Int, val pageCount: Int)

    fun forEach(file: File, visit: (Map<String, String>) -> Boolean) {
        file.bufferedReader().use { reader ->
            val header = record(reader) ?: throw IOException("فایل گزارش خالی است: ${file.name}")
            // A byte order mark is stripped only from the first header cell; names must be
            // non-blank and distinct so zipping a row into a map loses no value.
            val columns = header.mapIndexed { index, value -> if (index == 0) value.removePrefix("\uFEFF") else value }
            if (columns.any(String::isBlank) || columns.distinct().size != columns.size) throw IOException("ستون‌های گزارش معتبر نیستند: ${file.name}")
            // The header counts as row 1, so error messages use the row number in the file.
            var row = 1
            while (!Thread.currentThread().isInterrupted) {
                val values = record(reader) ?: return
                row++
                if (values.size != columns.size) throw IOException("تعداد ستون‌های ردیف $row در ${file.name} نادرست است")
                if (!visit(columns.zip(values).toMap())) return
            }
            // Reached only through interruption, which ends reading with an exception rather than
            // the plain return used at end of input or when the visitor stops.
            throw InterruptedIOException("خواندن گزارش متوقف شد")
        }
    }

    fun page(file: File, index: Int, size: Int = 30, filter: (Map<String, String>) -> Boolean = { true }): Page {
        require(index >= 0 && size in 1..100)
        val rows = ArrayList<Map<String, String>>(size)
        var matched = 0
        var skipped = 0L
        forEach(file) {
            if (filter(it)) {
                // The first index*size matches are skipped, with the product taken as Long to
                // avoid Int overflow; counting goes on after the page fills so that pageCount is
                // exact.
                if (skipped < size.toLong() * index) skipped++ else if (rows.size < size) rows += it
                if (matched == Int.MAX_VALUE) throw IOException("تعداد ردیف‌های گزارش بیش از حد پشتیبانی‌شده است")
                matched++
            }
            true
        }
        val pages = max(1, ((matched.toLong() + size - 1) / size).toInt())
        // Ceiling division: 65 matches at size 30 give 3 pages, so index 5 re-reads the file for
        // index 2; no matches still gives one page.
        return if (index >= pages && index > 0) page(file, pages - 1, size, filter) else Page(rows, matched, index, pages)
    }

    fun required(row: Map<String, String>, column: String) = row[column] ?: throw IOException("ستون $column در گزارش وجود ندارد")
    fun decimal(row: Map<String, String>, column: String) = required(row, column).toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IOException("مقدار $column در گزارش معتبر نیست")
    /**
     * An empty cell yields null; any other text must parse as a decimal.
     */
    fun nullableDecimal(row: Map<String, String>, column: String) = required(row, column).takeIf(String::isNotEmpty)?.let { decimal(row, column) }
    fun long(row: Map<String, String>, column: String) = required(row, column).toLongOrNull() ?: throw IOException("زمان یا تعداد $column در گزارش معتبر نیست")

    private fun record(reader: BufferedReader): List<String>? {
        val result = ArrayList<String>(); val value = StringBuilder(); var quoted = false; var closed = false; var opened = false; var length = 0
        while (true) {
            // End of input with nothing read returns null, so a trailing newline adds no empty
            // record.
            val ch = reader.read(); if (ch < 0) { if (quoted) throw IOException("نقل قول ناتمام در گزارش CSV"); if (!opened && result.isEmpty() && value.isEmpty()) return null; break }
            opened = true; length++; if (length > 256 * 1024) throw IOException("یک ردیف گزارش بیش از اندازه بزرگ است")
            val c = ch.toChar()
            if (quoted) when (c) { '"' -> { quoted = false; closed = true }; else -> value.append(c) } else {
                // After a closing quote, another quote is an escaped literal quote; otherwise only
                // a comma or a line end may follow.
                if (closed) { if (c == '"') { value.append('"'); quoted = true; closed = false; continue }; if (c != ',' && c != '\r' && c != '\n') throw IOException("متن اضافی پس از نقل قول CSV"); closed = false }
                when (c) {
                    '"' -> { if (value.isNotEmpty()) throw IOException("نقل قول نامعتبر در CSV"); quoted = true }
                    ',' -> { result += value.toString(); value.clear(); if (result.size > 256) throw IOException("تعداد ستون‌ها بیش از حد مجاز است") }
                    '\r' -> { reader.mark(1); val p = reader.read(); if (p != '\n'.code && p >= 0) reader.reset(); break }
                    '\n' -> break
                    else -> value.append(c)
                }
            }
        }
        result += value.toString()
        return result
    }
}
