/*
 * Builds and checks per-timeframe bar caches derived from a one-minute history archive. Each cache
 * is stored beside the archive as a header followed by fixed-size records. write streams bars into
 * a temporary payload and adds a header that binds the cache to the archive's identity, count,
 * time range and SHA-256, then moves the result into place atomically. open recomputes that
 * binding and rehashes every record before returning metadata, and Cursor needs that metadata: it
 * rechecks the header and payload hashes, then releases each bar only once its stored close time
 * has passed. Long loops poll the thread's interrupt flag, so a cancelled thread stops with an
 * InterruptedIOException.
 */
package com.elvelix.rasad

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale

object NativeHistory {
    private const val MAGIC = 0x524E4831
    /**
     * Readers reject any other value, so a change to the header or record layout needs a new value
     * here.
     */
    private const val VERSION = 2
    /**
     * Size of one one-minute source record: an 8-byte time plus four 8-byte prices, matching
     * readBar and writeBar. binding requires the source file length to be an exact multiple of
     * this.
     */
    private const val M1_RECORD_BYTES = 40L
    // Each native record is a bar followed by the time at which it closed.
    private const val RECORD_BYTES = M1_RECORD_BYTES + Long.SIZE_BYTES
    /**
     * Caps the record count. readHeader rejects counts outside 1..MAX_BARS, which keeps
     * header.count.toInt() in open within Int range.
     */
    private const val MAX_BARS = 2_000_000L
    /**
     * Timeframes in minutes that may have a cache; remove deletes one file for each entry.
     */
    private val periods = setOf(5, 15, 30, 60, 240, 1440)

    /**
     * Identity of the one-minute source archive. Equality of the whole record, including the
     * SHA-256 of its file, decides whether a cache still belongs to it.
     */
    private data class Binding(
        val id: String,
        val name: String,
        val source: String,
        val count: Long,
        val firstMs: Long,
        val lastMs: Long,
        val sha: String,
    )

    /**
     * first and last are the bar times of the first and last stored records, and payloadSha hashes
     * all record bytes after the header.
     */
    private data class Header(
        val binding: Binding,
        val symbol: String,
        val minutes: Int,
        val count: Long,
        val first: Long,
        val last: Long,
        val payloadSha: String,
    )

    /**
     * Reading isInterrupted leaves the flag set, so callers further up still see the interruption.
     */
    private fun cancelled() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("بررسی کندل‌های بومی متوقف شد")
        }
    }

    private fun fail(message: String): Nothing = throw IOException(message)

    /**
     * Reads the file in 64 KiB chunks, checks for cancellation between reads, and returns the hash
     * as lowercase hex.
     */
    private fun digest(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                cancelled()
                val n = input.read(buffer)
                if (n < 0) break
                hash.update(buffer, 0, n)
            }
        }
        return hash.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Rejects the archive unless its file is exactly count records long and both bounds are whole
     * minutes. The upper limit on count keeps count * 40 from overflowing, and the cap on lastMs
     * keeps lastMs + 60000 representable. Hashing the whole file makes each call as costly as a
     * full read.
     */
    private fun binding(meta: HistoryMeta): Binding {
        if (!meta.id.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
            fail("شناسه آرشیو برای کندل بومی معتبر نیست")
        }
        if (meta.count !in 1..(Long.MAX_VALUE / M1_RECORD_BYTES) ||
            !meta.file.isFile || meta.file.length() != meta.count * M1_RECORD_BYTES ||
            meta.firstMs < 0 || meta.lastMs < meta.firstMs ||
            meta.firstMs % 60_000L != 0L ||
            meta.lastMs % 60_000L != 0L ||
            meta.lastMs > Long.MAX_VALUE - 60_000L
        ) fail("آرشیو اجرای یک‌دقیقه‌ای معتبر نیست")
        return Binding(meta.id, meta.name, meta.source, meta.count, meta.firstMs, meta.lastMs, digest(meta.file))
    }

    /**
     * The id pattern allows no path separators or dots, so the cache always lands in the archive's
     * own directory; id abc with 15 minutes gives abc.native-15.
     */
    private fun path(meta: HistoryMeta, minutes: Int): File {
        if (minutes !in periods) fail("تایم‌فریم آرشیو بومی پشتیبانی نمی‌شود")
        if (!meta.id.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
            fail("شناسه آرشیو بومی معتبر نیست")
        }
        return File(meta.file.parentFile, "${meta.id}.native-$minutes")
    }

    private fun checkSymbol(meta: HistoryMeta, symbol: String) {
        if (!symbol.matches(Regex("[A-Z0-9_]{2,40}"))) {
            fail("نماد آرشیو بومی معتبر نیست")
        }
        // The symbol must appear as a whole token in the uppercased name and source. With the text
        // EURUSD M1, symbol EURUSD matches, but EUR does not, because the lookahead rejects the
        // letter that follows it.
        val nameAndSource = "${meta.name} ${meta.source}".uppercase(Locale.ROOT)
        val tokenized = Regex("(?<![A-Z0-9_])${Regex.escape(symbol)}(?![A-Z0-9_])").containsMatchIn(nameAndSource)
        if (!tokenized) {
            fail("نماد کندل بومی با آرشیو اجرای یک‌دقیقه‌ای تطابق ندارد")
        }
    }

    /**
     * Accepts a bar only if its start is a non-negative whole minute and its full timeframe ends
     * by end without overflow. Its prices must be finite and positive, with high and low enclosing
     * open and close, and its time must be strictly after previous.
     */
    private fun checkBar(bar: BtBar, previous: Long?, minutes: Int, end: Long) {
        val timeframe = minutes * 60_000L
        val invalid = bar.t < 0 || bar.t % 60_000L != 0L ||
            bar.t > Long.MAX_VALUE - timeframe ||
            bar.t + timeframe > end ||
            listOf(bar.o, bar.h, bar.l, bar.c).any { !it.isFinite() || it <= 0.0 } ||
            bar.h < maxOf(bar.o, bar.c) || bar.l > minOf(bar.o, bar.c) || bar.l > bar.h
        if (invalid) fail("کندل بومی بسته‌شده یا OHLC آن معتبر نیست")
        if (previous != null && bar.t <= previous) {
            fail("کندل بومی تکراری یا خارج از ترتیب است")
        }
    }

    /**
     * Field order must match readHeader exactly. writeUTF stores length-prefixed strings, so the
     * header has no fixed size and the data offset has to be measured.
     */
    private fun DataOutput.writeHeader(header: Header) {
        val b = header.binding
        writeInt(MAGIC)
        writeInt(VERSION)
        writeUTF(b.id)
        writeUTF(b.name)
        writeUTF(b.source)
        writeLong(b.count)
        writeLong(b.firstMs)
        writeLong(b.lastMs)
        writeUTF(b.sha)
        writeUTF(header.symbol)
        writeInt(header.minutes)
        writeLong(header.count)
        writeLong(header.first)
        writeLong(header.last)
        writeUTF(header.payloadSha)
    }

    /**
     * Checking the magic and version first stops on any other file before its strings are parsed.
     * The binding is returned without validation so that open can compare it with a freshly
     * computed one.
     */
    private fun DataInput.readHeader(): Header {
        if (readInt() != MAGIC || readInt() != VERSION) fail("نسخه آرشیو بومی شناخته نیست")
        val b = Binding(readUTF(), readUTF(), readUTF(), readLong(), readLong(), readLong(), readUTF())
        val h = Header(b, readUTF(), readInt(), readLong(), readLong(), readLong(), readUTF())
        if (h.minutes !in periods || h.count !in 1..MAX_BARS ||
            !h.payloadSha.matches(Regex("[0-9a-f]{64}"))
        ) fail("سرآیند آرشیو بومی معتبر نیست")
        return h
    }

    /**
     * Serialises the header in memory. Its length gives the data offset, and its hash lets Cursor
     * detect a rewritten header.
     */
    private fun headerBytes(header: Header): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out -> out.writeHeader(header) }
    }.toByteArray()

    private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun DataInput.readBar() = BtBar(readLong(), readDouble(), readDouble(), readDouble(), readDouble())

    private fun DataOutput.writeBar(bar: BtBar) {
        writeLong(bar.t); writeDouble(bar.o); writeDouble(bar.h); writeDouble(bar.l); writeDouble(bar.c)
    }

    fun write(
        meta: HistoryMeta,
        symbol: String,
        timeframeMinutes: Int,
        bars: Iterable<BtBar>,
    ): NativeHistoryMeta = write(meta, symbol, timeframeMinutes, bars.asSequence())

    fun write(
        meta: HistoryMeta,
        symbol: String,
        timeframeMinutes: Int,
        bars: Sequence<BtBar>,
    ): NativeHistoryMeta {
        val file = path(meta, timeframeMinutes)
        checkSymbol(meta, symbol)
        val original = binding(meta)
        // Close time of the archive's last one-minute bar; every stored bar must close by then.
        val end = meta.lastMs + 60_000L
        // Temporary files are created in the destination directory so the final move stays on one
        // file system, which ATOMIC_MOVE requires.
        val payload = File.createTempFile("native-payload-", ".tmp", file.parentFile)
        var staged: File? = null
        try {
            var count = 0L
            var first = 0L
            var last: Long? = null
            var previousSource: BtBar? = null
            var sourceCount = 0L
            FileOutputStream(payload).use { raw ->
                val out = DataOutputStream(raw.buffered())
                for (bar in bars) {
                    cancelled()
                    // end is unbounded here because a source bar may run past the archive. The
                    // closeTime test below decides which bars are kept.
                    checkBar(bar, previousSource?.t, timeframeMinutes, Long.MAX_VALUE)
                    if (sourceCount++ > MAX_BARS) fail("تعداد کندل بومی بیش از حد مجاز است")
                    // A bar is stored once the following bar fixes its close time.
                    val previous = previousSource
                    if (previous != null) {
                        // A bar closes after its full timeframe or when the next bar starts,
                        // whichever is later. With 5 minutes, a bar at 0 followed by one at 300000
                        // closes at 300000; followed by one at 900000, it closes at 900000. The
                        // last bar of the sequence never gets a close time and is never stored.
                        val closeTime = maxOf(previous.t + timeframeMinutes * 60_000L, bar.t)
                        if (closeTime <= end) {
                            if (count == MAX_BARS) fail("تعداد کندل بومی بیش از حد مجاز است")
                            if (count++ == 0L) first = previous.t
                            out.writeBar(previous)
                            out.writeLong(closeTime)
                            last = previous.t
                        }
                    }
                    previousSource = bar
                }
                out.flush(); raw.fd.sync()
            }
            if (count == 0L) fail("آرشیو کندل بومی خالی است")
            // last is non-null whenever count is positive, and the check above ensures count is
            // positive.
            val header = Header(original, symbol, timeframeMinutes, count, first, checkNotNull(last), digest(payload))
            staged = File.createTempFile("native-complete-", ".tmp", file.parentFile)
            FileOutputStream(staged).use { raw ->
                val out = DataOutputStream(raw.buffered())
                out.writeHeader(header)
                payload.inputStream().buffered().use { input -> input.copyTo(out, 8 * 1024) }
                out.flush(); raw.fd.sync()
            }
            cancelled()
            // Recomputing the binding after writing catches an archive that changed while bars
            // were being read, so a cache never claims a source it was not built from.
            if (binding(meta) != original) fail("آرشیو یک‌دقیقه‌ای هنگام ذخیره کندل بومی تغییر کرده است")
            try {
                // REPLACE_EXISTING overwrites an older cache in one step. Clearing staged
                // afterwards stops the finally block from deleting the installed file.
                Files.move(staged.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                staged = null
            } catch (e: AtomicMoveNotSupportedException) {
                fail("ذخیره اتمی کندل بومی در این حافظه پشتیبانی نمی‌شود")
            }
            // The header's serialised length is the offset of the first record, the same file
            // pointer open sees after readHeader.
            return NativeHistoryMeta(
                file, symbol, timeframeMinutes, count, header.first, header.last,
                headerBytes(header).size.toLong(), sha(headerBytes(header)), header.payloadSha,
            )
        } finally {
            // Runs on success and on failure, so no temporary file is left behind.
            payload.delete(); staged?.delete()
        }
    }

    fun open(meta: HistoryMeta, timeframeMinutes: Int): NativeHistoryMeta? {
        val file = path(meta, timeframeMinutes)
        // A missing cache returns null; any other mismatch throws.
        if (!file.exists()) return null
        try {
            // Rehashes the whole source archive, so a changed one-minute file makes every cache
            // built from it fail here.
            val expected = binding(meta)
            RandomAccessFile(file, "r").use { input ->
                val header = input.readHeader()
                val dataOffset = input.filePointer
                if (header.binding != expected || header.minutes != timeframeMinutes) {
                    fail("کندل بومی به این آرشیو، منبع یا تایم‌فریم تعلق ندارد")
                }
                checkSymbol(meta, header.symbol)
                // Each record takes 48 bytes, so 1000 records after a 200-byte header need a file
                // of exactly 48200 bytes.
                if (input.length() != dataOffset + header.count * RECORD_BYTES) {
                    fail("اندازه فایل کندل بومی ناسازگار است")
                }
                val hash = MessageDigest.getInstance("SHA-256")
                var previous: Long? = null
                repeat(header.count.toInt()) { index ->
                    cancelled()
                    val raw = ByteArray(RECORD_BYTES.toInt()).also(input::readFully)
                    // Hashing the raw bytes as they are read makes the digest cover exactly what
                    // write copied after the header.
                    hash.update(raw)
                    val bar = DataInputStream(raw.inputStream()).use { it.readBar() }
                    val executionMs = DataInputStream(raw.inputStream()).use {
                        it.skipBytes(M1_RECORD_BYTES.toInt())
                        it.readLong()
                    }
                    checkBar(bar, previous, timeframeMinutes, meta.lastMs + 60_000L)
                    // The stored close time must fall between the bar's natural end and the
                    // archive's end, the same window write enforces through closeTime.
                    if (executionMs < bar.t + timeframeMinutes * 60_000L ||
                        executionMs > meta.lastMs + 60_000L
                    ) fail("زمان بسته‌شدن کندل بومی معتبر نیست")
                    if ((index == 0 && bar.t != header.first) ||
                        (index == header.count.toInt() - 1 && bar.t != header.last)
                    ) fail("محدوده کندل بومی با سرآیند تطابق ندارد")
                    previous = bar.t
                }
                val actualPayload = hash.digest().joinToString("") { "%02x".format(it) }
                if (actualPayload != header.payloadSha) fail("محتوای کندل بومی تغییر کرده یا ناقص است")
                return NativeHistoryMeta(
                    file, header.symbol, header.minutes, header.count, header.first,
                    header.last, dataOffset, sha(headerBytes(header)), header.payloadSha,
                )
            }
        } catch (e: EOFException) {
            // A file shorter than its header claims ends in an EOFException, which is reported as
            // an IOException with the cause attached.
            throw IOException("آرشیو کندل بومی ناقص است", e)
        }
    }

    /**
     * Deletes the cache for every supported timeframe and skips absent files. A failed delete
     * throws and leaves the remaining timeframes untouched.
     */
    fun remove(meta: HistoryMeta) {
        periods.forEach { timeframeMinutes ->
            val file = path(meta, timeframeMinutes)
            if (file.exists() && !file.delete()) {
                fail("حذف کندل بومی این آرشیو انجام نشد")
            }
        }
    }

    fun cursor(meta: NativeHistoryMeta): Cursor = Cursor(meta)

    /**
     * Releases cached bars in file order as execution time advances. A single lookahead record
     * holds the first bar that has not yet closed.
     */
    class Cursor(private val meta: NativeHistoryMeta) : Closeable {
        private val input = RandomAccessFile(meta.file, "r")
        private var remaining = meta.count
        private var next: Pair<BtBar, Long>? = null
        private var lastExecution = Long.MIN_VALUE
        private var closed = false

        init {
            try {
                val header = input.readHeader()
                // Comparing with the hashes recorded when the cache was validated catches a file
                // replaced since then, without repeating the per-bar checks.
                if (input.filePointer != meta.dataOffset ||
                    sha(headerBytes(header)) != meta.headerHash ||
                    input.length() != meta.dataOffset + meta.count * RECORD_BYTES
                ) fail("آرشیو بومی پس از اعتبارسنجی تغییر کرده است")
                val hash = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(64 * 1024)
                // After readHeader the file pointer sits at dataOffset, so this loop hashes
                // exactly the payload.
                while (true) {
                    cancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                }
                if (hash.digest().joinToString("") { "%02x".format(it) } != meta.payloadHash) {
                    fail("محتوای کندل بومی پس از اعتبارسنجی تغییر کرده است")
                }
                // Rewinds to the first record, because hashing consumed the whole payload.
                input.seek(meta.dataOffset)
            } catch (e: Throwable) {
                input.close()
                throw e
            }
        }

        // Returns, in order, every not-yet-returned bar whose close time is at most executionMs.
        // With records closing at 300000 and 600000, a call with 450000 returns the first and
        // holds the second; a later call with 600000 returns it. executionMs may repeat but must
        // not decrease.
        fun advanceClosed(executionMs: Long): List<BtBar> {
            if (closed) error("دریافت کندل بومی بسته شده است")
            require(executionMs >= lastExecution) { "زمان اجرای کندل بومی نباید به عقب برگردد" }
            lastExecution = executionMs
            val out = mutableListOf<BtBar>()
            while (true) {
                cancelled()
                // A record is read only when none is pending, so each is read once, and remaining
                // stops reading at the end of the payload.
                if (next == null && remaining > 0) { next = input.readBar() to input.readLong(); remaining-- }
                val ready = next ?: break
                if (ready.second > executionMs) break
                out += ready.first
                next = null
            }
            return out
        }

        // Repeated calls do nothing; advanceClosed fails once the cursor is closed.
        override fun close() {
            if (!closed) {
                closed = true
                input.close()
            }
        }
    }
}
