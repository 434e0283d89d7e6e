/*
 * Fetches one-minute candles for a Nobitex market page by page, writes them to a temporary CSV in
 * the archive directory, then passes that file to HistoryStore.importCsv and returns the resulting
 * metadata. download supplies the real page fetcher, while downloadPages accepts any fetcher, so
 * paging, filtering and cleanup behave the same either way. The temporary file is deleted both on
 * success and on any thrown error. Interruption of the calling thread is checked before each page,
 * after it arrives, for each bar and before import.
 */
package com.elvelix.rasad

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import java.util.UUID

/** Downloads Nobitex one-minute candles into a temporary CSV and imports it into the history store. */
object NobitexHistory {
    private const val MINUTE = 60 * 1000L
    /**
     * Each page request covers at most 499 minutes, and the loop below advances by exactly this
     * step.
     */
    private const val WINDOW = 499L * MINUTE

    fun download(
        directory: File,
        symbol: String,
        startMs: Long,
        endMs: Long,
        progress: (Long) -> Unit = {}
    ): HistoryMeta = downloadPages(directory, symbol, startMs, endMs, progress) { market, from, to ->
        NobitexApi.historyPage(market, from, to, 1)
    }

    internal fun downloadPages(
        directory: File,
        symbol: String,
        startMs: Long,
        endMs: Long,
        progress: (Long) -> Unit = {},
        fetchPage: (market: String, fromMs: Long, toMs: Long) -> List<BtBar>
    ): HistoryMeta {
        val market = symbol.trim().uppercase(Locale.US)
        require(market.length <= 40 && market.matches(Regex("[A-Z0-9][A-Z0-9_]*(USDT|IRT)"))) {
            "نماد نوبیتکس باید به IRT (تومان) یا USDT (تتر) ختم شود؛ مانند PAXGIRT. از پسوند RLS استفاده نکنید."
        }
        require(startMs >= 0 && endMs > startMs && endMs - startMs <= 370L * 24L * 60L * 60L * 1000L) {
            "هر دریافت حداکثر ۳۷۰ روز است"
        }
        // The end and the current time are both floored to a whole minute, so only closed candles
        // are requested; with the clock at 10:05:30 the last candle fetched starts at 10:04.
        val finish = minOf(endMs / MINUTE * MINUTE, System.currentTimeMillis() / MINUTE * MINUTE)
        require(startMs < finish) { "بازه دریافت باید شامل کندل بسته‌شده گذشته باشد" }
        // The start is rounded up to the next whole minute, so 90,000 ms becomes 120,000 ms; that
        // is why the range is checked a second time below.
        val begin = if (startMs % MINUTE == 0L) startMs else startMs + MINUTE - startMs % MINUTE
        require(begin < finish) { "بازه دریافت باید شامل کندل بسته‌شده گذشته باشد" }
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("ساخت پوشه آرشیو انجام نشد")

        val temporary = File(directory, "nobitex-download-${UUID.randomUUID()}.csv")
        try {
            temporary.bufferedWriter().use { writer ->
                writer.append("timestamp,open,high,low,close").appendLine()
                var cursor = begin
                while (cursor < finish) {
                    cancelled()
                    val until = minOf(cursor + WINDOW, finish)
                    val page = fetchPage(market, cursor, until)
                    cancelled()
                    for (bar in page) {
                        cancelled()
                        // Only bars in the half-open window from cursor up to until are kept, so a
                        // bar stamped exactly at until is written once, by the following page.
                        if (bar.t !in cursor.until(until)) continue
                        writer.append("${bar.t},${bar.o},${bar.h},${bar.l},${bar.c}").appendLine()
                    }
                    cursor = until
                    // Progress reports the millisecond time reached so far, ending at finish.
                    progress(cursor)
                }
            }
            cancelled()
            val unit = if (market.endsWith("IRT")) "تومان" else "USDT (تتر)"
            val name = "نوبیتکس · $market · M1 · $unit"
            val source = "نوبیتکس $market؛ واحد $unit؛ زمان UTC؛ قیمت معامله به‌عنوان مبنای تقریبی Bid؛ کندل مفقود ساخته نمی‌شود"
            // A failure thrown by importCsv also reaches the catch below, which deletes the file
            // before rethrowing.
            return temporary.inputStream().use { input -> HistoryStore.importCsv(directory, input, name, source) }
                .also { temporary.delete() }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }

    private fun cancelled() {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("دریافت نوبیتکس متوقف شد")
    }
}
