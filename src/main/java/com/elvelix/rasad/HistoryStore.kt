/*
 * Keeps one-minute OHLC bars on local storage and reads them back. Each data set is a ".bars" file
 * of fixed 40-byte records, paired with a ".meta" properties file that holds its count, its time
 * range and its import details. CSV text, or public exchange klines first turned into CSV, is
 * checked line by line and written to a ".tmp" file. That file is renamed into place, and its
 * metadata is written only after all checks pass. Readers then stream the records in order through
 * forEach, and any long loop stops when the thread is interrupted.
 */
package com.elvelix.rasad

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Properties
import java.util.UUID
import kotlin.math.abs

object HistoryStore {
    /**
     * One long timestamp plus four doubles (open, high, low, close): 8 × 5 = 40 bytes.
     */
    private const val RECORD_BYTES = 40L

    /**
     * Called once per record, CSV line or download page, so an interrupted worker thread stops
     * with an InterruptedIOException.
     */
    private fun cancelled() { if (Thread.currentThread().isInterrupted) throw InterruptedIOException("عملیات متوقف شد") }

    /**
     * Sets whose metadata can't be read are left out, and the rest are ordered by latest bar,
     * newest first.
     */
    fun list(directory: File): List<HistoryMeta> {
        directory.mkdirs()
        return directory.listFiles()?.filter { it.extension == "meta" }
            ?.mapNotNull { readMeta(directory, it) }?.sortedByDescending { it.lastMs }.orEmpty()
    }

    /**
     * Returns null when the bars file is missing or its length disagrees with the count (count 100
     * needs exactly 4000 bytes), or on any parse error; the optional keys fall back to CSV/0 for
     * older files.
     */
    private fun readMeta(directory: File, file: File): HistoryMeta? = try {
        val p = Properties(); FileInputStream(file).use { p.load(it) }
        val count = p.getProperty("count").toLong()
        val binary = File(directory, p.getProperty("id") + ".bars")
        if (!binary.exists() || binary.length() != count * RECORD_BYTES) null else HistoryMeta(
            p.getProperty("id"), p.getProperty("name"), count, p.getProperty("first").toLong(),
            p.getProperty("last").toLong(), binary, p.getProperty("source", "CSV"),
            p.getProperty("ignored", "0").toInt(), p.getProperty("gaps", "0").toInt(), p.getProperty("offset", "0").toInt()
        )
    } catch (_: Exception) { null }

    /**
     * The ".meta" file is written beside the bars file, in the directory of meta.file.
     */
    private fun persist(meta: HistoryMeta) {
        val p = Properties()
        mapOf("id" to meta.id,"name" to meta.name,"count" to meta.count.toString(),"first" to meta.firstMs.toString(),
            "last" to meta.lastMs.toString(),"source" to meta.source,"ignored" to meta.ignoredOpen.toString(),
            "gaps" to meta.gaps.toString(),"offset" to meta.offsetMinutes.toString()).forEach { (k,v)->p.setProperty(k,v) }
        FileOutputStream(File(meta.file.parentFile,meta.id+".meta")).use { p.store(it,"Rasad local offline candles") }
    }

    /**
     * Fails only if the bars file still exists after the delete attempt; once the bars file is
     * gone, readMeta skips the set anyway.
     */
    fun delete(meta: HistoryMeta) {
        NativeHistory.remove(meta)
        if (!meta.file.delete() && meta.file.exists()) throw IOException("حذف داده انجام نشد")
        File(meta.file.parentFile,"${meta.id}.meta").delete()
    }

    /**
     * Records are read in write order, oldest first; a visitor returning false ends the whole call
     * early.
     */
    fun forEach(meta: HistoryMeta, visit: (BtBar) -> Boolean) {
        DataInputStream(FileInputStream(meta.file).buffered(65536)).use { input ->
            repeatLong(meta.count) {
                cancelled()
                val bar=BtBar(input.readLong(),input.readDouble(),input.readDouble(),input.readDouble(),input.readDouble())
                if(!visit(bar)) return
            }
        }
    }

    /**
     * Inline, so a return inside the block leaves the caller (forEach) itself.
     */
    private inline fun repeatLong(count: Long, block: () -> Unit) {
        var i = 0L
        while (i < count) { block(); i++ }
    }

    /**
     * Keeps only the last `limit` bars in [startMs, endMs): with 500 matching bars and limit 120,
     * bars 381 to 500 are returned. Reading stops at the first bar at or past endMs, because
     * stored bars are ascending.
     */
    fun preview(meta: HistoryMeta, startMs: Long, endMs: Long, limit: Int = 120): List<BtBar> {
        val result=ArrayDeque<BtBar>(); forEach(meta){ bar -> if(bar.t>=endMs) return@forEach false
            if(bar.t>=startMs){result.addLast(bar); if(result.size>limit) result.removeFirst()}; true }
        return result.toList()
    }

    /**
     * Splits on the delimiter outside quotes, and a doubled quote inside quotes becomes one quote;
     * the line a"b""c",d gives the fields [ab"c, d]. An unclosed quote throws.
     */
    private fun fields(line:String, delimiter:Char):List<String>{
        val out=ArrayList<String>(); val sb=StringBuilder(); var quoted=false; var i=0
        while(i<line.length){val c=line[i]
            if(c=='"'){ if(quoted&&i+1<line.length&&line[i+1]=='"'){sb.append('"');i++} else quoted=!quoted }
            else if(c==delimiter&&!quoted){out+=sb.toString().trim();sb.setLength(0)} else sb.append(c); i++}
        if(quoted) throw IOException("نقل\u200cقول نامعتبر در CSV"); out+=sb.toString().trim(); return out
    }

    /**
     * Tries epoch numbers first, then ISO forms with their own zone, then local patterns shifted
     * by the offset in minutes. With offset 210, a local time of 12:00 becomes 08:30 UTC. The
     * slash and dot separators are turned into dashes, but only for the local patterns.
     */
    private fun timestamp(value: String, offset: Int): Long {
        // Small numeric values are epoch seconds, larger ones epoch milliseconds
        value.toLongOrNull()?.let { return if(abs(it)<100_000_000_000L) it*1000L else it }
        val text=value.trim().replace('/','-').replace('.','-').replace(' ','T')
        try { return Instant.parse(value.trim().replace(' ','T')).toEpochMilli() } catch (_: Exception) {}
        try { return OffsetDateTime.parse(value.trim().replace(' ','T')).toInstant().toEpochMilli() } catch (_: Exception) {}
        listOf("yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd'T'HH:mm").forEach { pattern->
            try { return LocalDateTime.parse(text,DateTimeFormatter.ofPattern(pattern)).toInstant(ZoneOffset.ofTotalSeconds(offset*60)).toEpochMilli() } catch (_: Exception) {}
        }
        throw IOException("زمان نامعتبر: $value؛ UTC epoch یا YYYY-MM-DD HH:mm:ss لازم است")
    }

    /**
     * Returns -1 when none of the names is present.
     */
    private fun columnIndex(cols: List<String>, vararg names: String): Int = cols.indexOfFirst { it in names }

    fun importCsv(directory: File, input: InputStream, name: String, source: String = "CSV", offsetMinutes: Int = 0, progress: (Long) -> Unit={}): HistoryMeta {
        // ±840 minutes bounds the offset to ±14 hours.
        require(offsetMinutes in -840..840); directory.mkdirs(); val id=UUID.randomUUID().toString(); val tmp=File(directory,"$id.tmp"); val file=File(directory,"$id.bars")
        // last starts at Long.MIN_VALUE so that the first bar passes the ordering and duplicate
        // checks.
        var count=0L; var first=0L; var last=Long.MIN_VALUE; var ignored=0; var gaps=0; val now=System.currentTimeMillis(); var prev:BtBar?=null
        try { val pushback=PushbackInputStream(input.buffered(),3); val bom=ByteArray(3); val n=pushback.read(bom)
            // Skip a UTF-16 LE/BE or UTF-8 byte order mark and pick the charset from it
            val little=n>=2&&bom[0]==0xFF.toByte()&&bom[1]==0xFE.toByte(); val big=n>=2&&bom[0]==0xFE.toByte()&&bom[1]==0xFF.toByte()
            val bomBytes=if(little||big)2 else if(n==3&&bom[0]==0xEF.toByte()&&bom[1]==0xBB.toByte()&&bom[2]==0xBF.toByte())3 else 0
            // Bytes read but not part of a byte order mark are pushed back so the reader sees
            // them.
            if(n>bomBytes) pushback.unread(bom,bomBytes,n-bomBytes)
            val charset=when{little->Charsets.UTF_16LE;big->Charsets.UTF_16BE;else->Charsets.UTF_8}
            BufferedReader(InputStreamReader(pushback,charset),65536).useLines { raw->
                DataOutputStream(tmp.outputStream().buffered(65536)).use { out->
                val lines=raw.iterator(); if(!lines.hasNext()) throw IOException("فایل خالی است")
                // Leading blank lines are skipped, so the first non-blank line is the header.
                var headerLine=lines.next(); while(headerLine.isBlank()&&lines.hasNext()) headerLine=lines.next(); if(headerLine.isBlank()) throw IOException("فایل خالی است")
                val headerText=headerLine
                // A tab wins outright; otherwise semicolons are chosen only when they outnumber
                // commas.
                val delimiter=when{headerText.contains('\t')->'\t'; headerText.count{it==';'}>headerText.count{it==','}->';'; else->','}
                // Angle brackets are stripped and names lowercased, so a "<DATE>" header becomes
                // "date".
                val cols=fields(headerLine,delimiter).map{it.trim().trim('<','>').lowercase()}
                val ti=columnIndex(cols,"timestamp","timestamp_ms","t","datetime","date_time")
                val di=columnIndex(cols,"date"); val tti=columnIndex(cols,"time")
                val oi=columnIndex(cols,"open","o"); val hi=columnIndex(cols,"high","h"); val li=columnIndex(cols,"low","l"); val ci=columnIndex(cols,"close","c")
                // Needs either one timestamp column or both date and time, plus all four price
                // columns.
                if((ti<0&&(di<0||tti<0))||listOf(oi,hi,li,ci).any{it<0}) throw IOException("سرستون لازم: timestamp,open,high,low,close یا خروجی M1 متاتریدر با DATE و TIME")
                var lineNo=1
                // lineNo counts blank lines too, so error messages point at the real line in the
                // file.
                while(lines.hasNext()){cancelled();val l=lines.next();lineNo++;if(l.isBlank())continue
                    if(l.length>100_000) throw IOException("سطر $lineNo بیش از حد طولانی است")
                    val f=fields(l,delimiter); try{
                        // Split date and time columns are joined with a space, which timestamp
                        // turns into a T.
                        val stamp=if(ti>=0) f[ti] else "${f[di]} ${f[tti]}"; val t=timestamp(stamp,offsetMinutes)
                        val b=BtBar(t,f[oi].toDouble(),f[hi].toDouble(),f[li].toDouble(),f[ci].toDouble())
                        // Only minute-aligned, non-negative times are accepted: 60,000 ms divides
                        // every stored t.
                        if(t<0||t%60_000L!=0L) throw IOException("زمان کندل باید ابتدای دقیقه باشد (M1)")
                        // Prices must be finite and positive, with the high at or above open and
                        // close and the low at or below both.
                        if(listOf(b.o,b.h,b.l,b.c).any{!it.isFinite()||it<=0}||b.h<maxOf(b.o,b.c)||b.l>minOf(b.o,b.c)||b.h<b.l) throw IOException("OHLC نامعتبر")
                        // An exact repeat of the previous bar is dropped; a different bar at the
                        // same minute is rejected.
                        if(t==last){ if(b==prev) continue else throw IOException("دو کندل متفاوت با زمان یکسان") }
                        if(t<last) throw IOException("داده باید از قدیم به جدید مرتب باشد")
                        // A bar whose minute has not yet ended is still open, so it is counted as
                        // ignored and not stored.
                        if(t+60_000L>now){ignored++;continue}
                        // gaps counts jumps, not missing minutes: 10:00 followed by 10:05 adds
                        // one.
                        if(count==0L) first=t else if(t-last!=60_000L) gaps++
                        out.writeLong(t);out.writeDouble(b.o);out.writeDouble(b.h);out.writeDouble(b.l);out.writeDouble(b.c); last=t; prev=b; count++
                        if(count%10_000L==0L) progress(count)
                    }catch(e:Exception){throw IOException("سطر $lineNo: ${e.message}",e)} } } }
            // Fewer than 25 stored bars fails the import; the catch below then removes the temp
            // file.
            if(count<25) throw IOException("حداقل ۲۵ کندل بسته\u200cشده M1 لازم است؛ فایل $count کندل دارد")
            // Renaming only after a full write means a ".bars" file never holds a partial import.
            if(!tmp.renameTo(file)) throw IOException("ذخیره داده در گوشی انجام نشد")
            val meta=HistoryMeta(id,name.take(100),count,first,last,file,source,ignored,gaps,offsetMinutes); persist(meta); return meta
        } catch(e:Exception){tmp.delete();file.delete();File(directory,"$id.meta").delete();throw e}
    }

    /**
     * Pages through one-minute klines into a temp CSV, then imports it with offset 0 and deletes
     * the CSV in every case.
     */
    fun downloadCrypto(directory: File, symbol: String, startMs: Long, endMs: Long, progress: (Long) -> Unit={}): HistoryMeta {
        // Symbols must be 5 to 24 upper-case letters or digits.
        require(symbol.matches(Regex("[A-Z0-9]{5,24}")))
        // The window must be non-empty and at most 370 days (370 × 86,400,000 ms).
        require(startMs<endMs && endMs-startMs<=370L*86_400_000L) { "هر دریافت حداکثر ۳۷۰ روز است" }
        directory.mkdirs(); val tmp=File(directory,"download-${UUID.randomUUID()}.csv")
        try { tmp.bufferedWriter().use { out->
            out.appendLine("timestamp,open,high,low,close"); val step=60_000L; var cursor=startMs/step*step; val bound=minOf(endMs,System.currentTimeMillis()/step*step); var inherited: String?=null
            // cursor is floored to a minute, and bound is capped at the current minute, so open
            // bars are never requested.
            while(cursor<bound) { cancelled(); var body: String? = null; var failure: Exception? = null
                // Stay on the host that answered last; otherwise try each public endpoint in turn
                (inherited?.let { listOf(it) }?:listOf("https://data-api.binance.vision","https://api.binance.com").map(Endpoints::base)).forEach { endpoint->
                    if(body!=null) return@forEach
                    // endTime is bound−1 so the minute at bound is excluded; redirects are not
                    // followed, so a 3xx counts as failure.
                    try { val c=(URL("$endpoint/api/v3/klines?symbol=$symbol&interval=1m&limit=1000&startTime=$cursor&endTime=${bound-1L}").openConnection() as HttpURLConnection).apply{connectTimeout=20_000;readTimeout=30_000;setRequestProperty("Accept","application/json");instanceFollowRedirects=false}
                        try{ if(c.responseCode!=200) throw IOException("صرافی HTTP ${c.responseCode}؛ اتصال شبکه یا محدودیت منبع را بررسی کنید"); body=c.inputStream.bufferedReader().use { it.readText() }; inherited=endpoint }finally{c.disconnect()} }catch(e:Exception){failure=e}
                }; val payload=body ?: throw (failure ?: IOException("دریافت تاریخچه ممکن نیست"))
                // Captures each row's open time and its four quoted prices; the remaining kline
                // fields are ignored.
                val rows=Regex("\\[\\s*(\\d+)\\s*,\\s*\"([0-9.eE+-]+)\"\\s*,\\s*\"([0-9.eE+-]+)\"\\s*,\\s*\"([0-9.eE+-]+)\"\\s*,\\s*\"([0-9.eE+-]+)\"").findAll(payload).toList()
                // An empty JSON array means no more data, so paging ends; any other text with no
                // rows is an error.
                if(rows.isEmpty()){ if(payload.trim()=="[]") break else throw IOException("قالب پاسخ تاریخچه نامعتبر است") }
                // latest starts below cursor, so a page with no in-range rows is detected as no
                // progress.
                var latest=cursor-1L
                for(row in rows){ val g=row.groupValues; val t=g[1].toLong(); if(t>=cursor&&t<bound){out.appendLine("${g[1]},${g[2]},${g[3]},${g[4]},${g[5]}");latest=maxOf(latest,t)} }
                // The next page starts one minute after the newest kept bar, with a 220 ms pause
                // between requests.
                if(latest<cursor) throw IOException("منبع تاریخچه پیشرو نکرد؛ دانلود متوقف شد"); cursor=latest+step; progress(cursor); Thread.sleep(220) } }
            return tmp.inputStream().use { importCsv(directory,it,"$symbol · M1","Binance public M1؛ قیمت معامله به\u200cعنوان مبنای Bid",0) }
        } finally { tmp.delete() }
    }
}
