/*
 * Downloads one-minute bars page by page into a temporary CSV and imports them through
 * HistoryStore.importCsv. It then fetches native bars for six longer periods and passes each
 * stream to NativeHistory.write with the imported M1 metadata. All of this happens in a randomly
 * named staging folder, and files carrying the import id are moved atomically into the target
 * directory. Every loop calls cancelled(), so interrupting the thread aborts the download with
 * InterruptedIOException.
 */
package com.elvelix.rasad

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

/** Downloads Trendo M1 history in 999-minute pages, imports it through
 *  [HistoryStore]'s CSV importer and writes the native periods beside it. */
object TrendoHistory {
    private const val MINUTE = 60_000L
    /**
     * One page spans 999 minutes, or 59,940,000 ms.
     */
    private const val WINDOW = 999 * MINUTE
    /**
     * Opens a TrendoApi.Client, feeds its M1 and native fetchers to downloadComplete, and closes
     * the client when done.
     */
    fun download(directory: File, symbol: String, startMs: Long, endMs: Long,
        progress: (Long) -> Unit = {}
    ): HistoryMeta = TrendoApi.Client().use { client ->
        downloadComplete(
            directory, symbol, startMs, endMs, progress,
            client::historyPage
        ) { nativeSymbol, nativeStart, nativeEnd, minutes ->
            client.nativeHistoryRaw(nativeSymbol, nativeStart, nativeEnd, minutes)
        }
    }
    /**
     * Takes both fetchers as parameters, so the staging, filtering and move logic can run without
     * a network client.
     */
    internal fun downloadComplete(
        directory: File, symbol: String, startMs: Long, endMs: Long,
        progress: (Long) -> Unit = {},
        fetchM1: (String, Long, Long) -> List<BtBar>,
        fetchNative: (String, Long, Long, Int) -> List<BtBar>
    ): HistoryMeta {
        directory.mkdirs()
        val stage = File(directory, "trendo-stage-${UUID.randomUUID()}")
        if (!stage.mkdir()) throw IOException("ساخت پوشه موقت دریافت ترندو انجام نشد")
        val moved = mutableListOf<File>()
        return try {
            val m1 = downloadPages(stage, symbol, startMs, endMs, progress, fetchM1)
            val upper = symbol.trim().uppercase(Locale.US)
            // Exclusive end of the archive, e.g. a last bar starting at 10:59 gives 11:00.
            val m1End = m1.lastMs + MINUTE
            listOf(5, 15, 30, 60, 240, 1_440).forEach { period ->
                cancelled()
                // Native bars from 90 periods before the archive start up to two
                // periods past its end, capped at the next minute from now.
                val spanMs = period * MINUTE
                // With a 60-minute period this starts 90 hours before the first M1 bar, clamped so
                // it never goes below zero.
                val from = maxOf(0L, m1.firstMs - 90 * spanMs)
                val requestEnd = minOf(
                    m1End + 2 * spanMs,
                    System.currentTimeMillis() / MINUTE * MINUTE + MINUTE
                )
                NativeHistory.write(m1, upper, period, sequence {
                    var nativeFrom = from
                    while (nativeFrom < requestEnd) {
                        cancelled()
                        // Each native request covers at most 999 periods, e.g. 4,995 minutes for
                        // period 5.
                        val nativeTo = minOf(requestEnd, spanMs * 999 + nativeFrom)
                        for (bar in fetchNative(upper, nativeFrom, nativeTo, period)) {
                            cancelled()
                            // The half-open range keeps a bar sitting on a shared boundary from
                            // appearing in two consecutive requests.
                            if (bar.t in nativeFrom until nativeTo) yield(bar)
                        }
                        nativeFrom = nativeTo
                    }
                })
                progress(endMs)
            }
            cancelled()
            val files = (stage.listFiles() ?: throw IOException("آرشیو ترندو ساخته نشد"))
                .filter { it.name.startsWith("${m1.id}.") }
            // single() throws if the import id matches no .meta file or more than one; the
            // metadata file is moved after all the others.
            val metadata = files.single { it.extension == "meta" }
            (files.filterNot { it == metadata } + metadata).forEach { source ->
                cancelled()
                val target = File(directory, source.name)
                Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE)
                moved += target
            }
            // Returns the import metadata pointing at the moved file instead of the staging copy.
            m1.copy(file = File(directory, m1.file.name))
        } catch (error: Exception) {
            // Deletes the already moved targets in reverse order; the staging folder is removed in
            // finally either way.
            moved.asReversed().forEach(File::delete)
            throw error
        } finally {
            stage.deleteRecursively()
        }
    }
    /**
     * Writes the pages to a CSV inside directory and returns the metadata produced by importing
     * it.
     */
    internal fun downloadPages(
        directory: File, symbol: String, startMs: Long, endMs: Long,
        progress: (Long) -> Unit = {},
        fetchPage: (String, Long, Long) -> List<BtBar>
    ): HistoryMeta {
        val clean = symbol.trim().uppercase(Locale.US)
        require(TrendoApi.validSymbol(clean)) {
            "نماد ترندو معتبر نیست؛ مانند XAUUSD"
        }
        // 370 days is 31,968,000,000 ms.
        require(startMs >= 0 && endMs > startMs && endMs - startMs <= 370L * 86_400_000L) {
            "هر دریافت حداکثر ۳۷۰ روز است"
        }
        // Floors both ends to the minute, so the current, still-open minute is never requested.
        val boundedEnd = minOf(endMs / MINUTE * MINUTE, System.currentTimeMillis() / MINUTE * MINUTE)
        require(startMs < boundedEnd) { "بازه دریافت باید شامل کندل بسته\u200cشده گذشته باشد" }
        // Rounds the start up to a whole minute, e.g. 10:00:30 becomes 10:01:00.
        var from = startMs.let { if (it % MINUTE == 0L) it else it + MINUTE - it % MINUTE }
        require(from < boundedEnd) { "بازه دریافت باید شامل کندل بسته\u200cشده گذشته باشد" }
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("ساخت پوشه آرشیو انجام نشد")
        val csv = File(directory, "trendo-download-${UUID.randomUUID()}.csv")
        try {
            csv.bufferedWriter().use { output ->
                output.appendLine("timestamp,open,high,low,close")
                while (from < boundedEnd) {
                    cancelled()
                    val to = minOf(from + WINDOW, boundedEnd)
                    val page = fetchPage(clean, from, to)
                    cancelled()
                    for (bar in page) {
                        cancelled()
                        // Bars the API returns outside [from, to) are dropped, so pages meeting at
                        // a boundary do not duplicate rows.
                        if (bar.t in from until to) {
                            output.appendLine("${bar.t},${bar.o},${bar.h},${bar.l},${bar.c}")
                        }
                    }
                    from = to
                    progress(from)
                }
            }
            cancelled()
            val name = "ترندو · $clean · M1"
            return csv.inputStream().use { input ->
                HistoryStore.importCsv(
                    directory, input, name,
                    "Trendo native-v1 · ترندو $clean؛ کندل Bid اصلی بروکر؛ زمان UTC؛ تعطیلی و کندل مفقود ساخته نمی\u200cشود"
                )
            }
        } finally {
            // The temporary CSV is deleted whether or not the import succeeds.
            csv.delete()
        }
    }
    private fun cancelled() {
        // isInterrupted does not clear the flag, so each later check throws too.
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("دریافت ترندو متوقف شد")
        }
    }
}
