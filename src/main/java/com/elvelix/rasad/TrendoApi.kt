/*
 * Reads public market data from one price service: a symbol catalogue and bid/ask quotes through
 * HTTPS GETs, and candle history over a Socket.IO WebSocket. The top-level parse functions check
 * JSON into MarketInfo, Book and BtBar values and throw IOException on anything inconsistent, so
 * callers only receive validated data. Client owns the live resources. It opens the socket on the
 * first history request, reuses it afterwards and drops it on any error. History requests are
 * serialised per client and throttled across all clients through historyLock and lastHistoryNanos,
 * and close() may be called from another thread.
 */
package com.elvelix.rasad

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object TrendoApi {
    /**
     * MAX caps an HTTP response body at 2 MiB, and MAX_FRAME caps a single socket frame at 1 MiB
     * characters.
     */
    const val BASE = "https://api.trendofx.com"; const val SOCKET_HOST = "dehssl.apitrendo.com"; const val SOCKET_PATH = "/socket.io/?EIO=4&transport=websocket"; const val SOCKET_PORT = 8443; private const val MAX = 2 * 1024 * 1024; private const val MAX_FRAME = 1024 * 1024
    /**
     * Accepts 2 to 20 uppercase letters or digits, so lowercase input fails; symbols are
     * lowercased only when requests are built.
     */
    fun validSymbol(symbol: String) = Regex("[A-Z0-9]{2,20}").matches(symbol)
    /**
     * Shared by every Client; the first id is 1001, and each reply is matched to its request by
     * this id.
     */
    private val requestIds = AtomicInteger(1000)
    private val historyLock = Any()
    /**
     * Zero means no history request has been made yet, so the first request is never delayed; it
     * is read and written only under historyLock.
     */
    private var lastHistoryNanos = 0L
    data class MarketInfo(val symbol: String, val tickSize: Double, val digits: Int, val unit: String, val label: String, val contractSize: Double, val commissionOpen: Double, val commissionClose: Double)
    /**
     * updatedMs is the source time in milliseconds, or 0 when the time was absent and not
     * required.
     */
    data class Book(val bid: Double, val ask: Double, val updatedMs: Long)
    /**
     * Uses a short-lived Client that is closed once the catalogue arrives.
     */
    fun options() = Client().use { it.options() }
    /**
     * Keeps only enabled symbols whose numbers are finite and positive (commissions may be zero)
     * and whose digits lie in 0..12. The result is sorted by symbol, and if two entries share a
     * name the later one wins. An empty result throws instead of returning an empty map.
     */
    fun parseOptions(root: JSONObject): Map<String, MarketInfo> {
        val catalogue = root.optJSONArray("catalogue") ?: throw IOException("فهرست نمادهای ترندو ناقص است")
        val out = sortedMapOf<String, MarketInfo>()
        for (index in 0 until catalogue.length()) {
            val symbols = catalogue.getJSONObject(index).optJSONArray("symbols") ?: continue
            // optDouble gives NaN for missing numbers and digits defaults to -1, so absent fields
            // fail the checks below.
            for (inner in 0 until symbols.length()) { val item = symbols.getJSONObject(inner); if (item.optInt("enable", 0) != 1) continue; val symbol = item.optString("name").uppercase(); val tick = item.optDouble("tick_size"); val contract = item.optDouble("contract_size"); val digits = item.optInt("digits", -1); val unit = item.optString("name_profit").uppercase(); val commissionOpen = item.optDouble("commission_open", 0.0); val commissionClose = item.optDouble("commission_close", 0.0)
                if (!validSymbol(symbol) || !tick.isFinite() || tick <= 0 || !contract.isFinite() || contract <= 0 || digits !in 0..12 || !Regex("[A-Z0-9]{2,12}").matches(unit) || !commissionOpen.isFinite() || commissionOpen < 0 || !commissionClose.isFinite() || commissionClose < 0) continue
                // The label falls back to the symbol when no title is given.
                out[symbol] = MarketInfo(symbol, tick, digits, unit, item.optString("title", symbol), contract, commissionOpen, commissionClose)
            }
        }
        if (out.isEmpty()) throw IOException("نماد معتبر ترندو دریافت نشد")
        return out
    }
    /**
     * Requires 0 < bid <= ask. The time comes from "time", or else "chart_time", and must be whole
     * seconds: 120 becomes 120000 ms. A fractional, negative or missing time yields 0, which
     * throws only when requireTimestamp is true.
     */
    fun parseBook(data: JSONObject, requireTimestamp: Boolean = true): Book { val bid = data.optDouble("Bid"); val ask = data.optDouble("Ask"); if (!bid.isFinite() || !ask.isFinite() || bid <= 0 || ask < bid) throw IOException("قیمت ترندو معتبر نیست"); val timeKey = if (data.has("time")) "time" else "chart_time"; val rawTime = data.optDouble(timeKey); val updated = if (rawTime.isFinite() && rawTime > 0 && rawTime == kotlin.math.floor(rawTime) && rawTime < Long.MAX_VALUE / 1000.0) rawTime.toLong() * 1000L else 0L; if (requireTimestamp && updated <= 0) throw IOException("زمان منبع قیمت ترندو دریافت نشد"); return Book(bid, ask, updated) }
    /**
     * Converts whole seconds to milliseconds. It rejects a candle that is off a minute boundary,
     * has a non-positive price, or has a high and low that do not enclose its open and close.
     */
    fun parseCandle(data: JSONObject): BtBar { val raw = data.optDouble("time"); if (!raw.isFinite() || raw <= 0 || raw != kotlin.math.floor(raw) || raw > Long.MAX_VALUE / 1000.0) throw IOException("زمان کندل ترندو معتبر نیست"); val candle = BtBar(raw.toLong() * 1000L, data.optDouble("open"), data.optDouble("high"), data.optDouble("low"), data.optDouble("close")); if (candle.t % 60_000L != 0L || listOf(candle.o,candle.h,candle.l,candle.c).any{!it.isFinite()||it<=0}||candle.h<maxOf(candle.o,candle.c)||candle.l>minOf(candle.o,candle.c)||candle.l>candle.h)throw IOException("کندل ترندو ناقص یا ناسازگار است");return candle }
    /**
     * Minute frames up to 30 map to themselves, while the hour, four-hour and daily frames use
     * fixed codes. Some callers call this only to reject an unsupported frame.
     */
    fun timeframeId(minutes: Int): Int = when (minutes) { 1, 5, 15, 30 -> minutes; 60 -> 16385; 240 -> 16388; 1440 -> 16408; else -> throw IllegalArgumentException("تایم‌فریم ترندو پشتیبانی نمی‌شود") }

    /**
     * Rows are keyed by start time in a TreeMap, so the result is sorted and duplicates collapse.
     * At most 1000 rows are accepted, and candleLast is merged like any other row.
     */
    fun parseHistory(data: JSONObject, fromMs: Long, toMs: Long, nowMs: Long = System.currentTimeMillis(), minutes: Int = 1): List<BtBar> { timeframeId(minutes); val arr = data.optJSONArray("Candle") ?: throw IOException("پاسخ تاریخچه ترندو ناقص است"); if (arr.length() > 1000) throw IOException("پاسخ تاریخچه ترندو بیش از اندازه است"); val out = TreeMap<Long, BtBar>(); for (i in 0 until arr.length()) addHistoryRow(fromMs,toMs,minutes,nowMs,out,arr.getJSONObject(i)); data.optJSONObject("candleLast")?.let { addHistoryRow(fromMs,toMs,minutes,nowMs,out,it) }; return out.values.toList() }
    /**
     * Keeps candles that start in [fromMs, toMs) and have already ended. With minutes 1 and nowMs
     * 100000, a candle at 60000 ends at 120000 and is dropped as still open. A repeated start time
     * must carry an identical candle.
     */
    private fun addHistoryRow(fromMs:Long,toMs:Long,minutes:Int,nowMs:Long,out:TreeMap<Long,BtBar>,row:JSONObject){ val candle=parseCandle(row); if(candle.t<fromMs||candle.t>=toMs||candle.t+minutes*60_000L>nowMs)return; out.put(candle.t,candle)?.let{if(it!=candle)throw IOException("کندل تکراری ناسازگار ترندو")} }
    data class ClosedNative(val bar: BtBar, val closedMs: Long)
    /**
     * Start times must strictly increase. A bar closes at the later of its nominal end and the
     * next bar's start: with minutes 5, a bar at 0 and the next at 600000 give max(300000, 600000)
     * = 600000. The last bar has no successor and is never returned.
     */
    fun closedNative(bars: List<BtBar>, minutes: Int, nowMs: Long): List<ClosedNative> { timeframeId(minutes); val out = ArrayList<ClosedNative>(); for (i in 0 until bars.size - 1) { val bar = bars[i]; val next = bars[i + 1]; if (next.t <= bar.t) throw IOException("ترتیب کندل ترندو معتبر نیست"); val closed = maxOf(bar.t + minutes * 60_000L, next.t); if (closed <= nowMs) out.add(ClosedNative(bar, closed)) }; return out }
    /**
     * Unlike parseHistory, it keeps bars that may still be open and leaves that decision to
     * closedNative.
     */
    fun parseNativeRaw(data: JSONObject, fromMs: Long, toMs: Long): List<BtBar> { val arr = data.optJSONArray("Candle") ?: throw IOException("تاریخچه بومی ترندو ناقص است"); if (arr.length() > 1000) throw IOException("تاریخچه ترندو بیش از اندازه است"); val out = TreeMap<Long, BtBar>()
        fun add(bar: BtBar) { if (bar.t in fromMs until toMs) { out[bar.t]?.let { if (it != bar) throw IOException("کندل تکراری ناسازگار ترندو") }; out[bar.t] = bar } }
        // A malformed candleLast is skipped, but a bad row in Candle still throws.
        for (i in 0 until arr.length()) add(parseCandle(arr.getJSONObject(i))); data.optJSONObject("candleLast")?.let { (try { parseCandle(it) } catch (e: IOException) { null })?.let(::add) }; return out.values.toList() }
    /**
     * Decodes only Socket.IO event packets, which are "42" followed by a two-element [name,
     * payload] array. Any other packet gives null so that callers can skip it.
     */
    fun event(frame: String): Pair<String, Any>? { if (frame.length > MAX_FRAME) throw IOException("پیام ترندو بیش از اندازه است"); if (!frame.startsWith("42")) return null; val array = JSONArray(frame.substring(2)); if (array.length() != 2) throw IOException("پیام بازار ترندو معتبر نیست"); return array.getString(0) to array.get(1) }
    /**
     * Only these two event names may be sent.
     */
    fun emit(ws: MarketSocket, event: String, payload: JSONObject) { require(event in setOf("start_chart", "user_join")) { "فقط دریافت عمومی قیمت مجاز است" }; ws.sendText("42" + JSONArray().put(event).put(payload)) }
    /**
     * A room is either a plain price room or a chart room numbered with a timeframe code, followed
     * by a lowercase symbol.
     */
    fun join(ws: MarketSocket, room: String) { require(room.matches(Regex("(item_price_[a-z0-9]{2,20}|room_item_price_(1|5|15|30|16385|16388|16408)_[a-z0-9]{2,20})"))); emit(ws, "user_join", JSONObject().put("join","join").put("room",room).put("os","web").put("lang","en")) }
    /**
     * Performs the Engine.IO open, packet "0" with a pingInterval of 1 to 30 seconds, then sends
     * the Socket.IO connect "40" and expects "40" back. It must run before any emit on a new
     * socket.
     */
    fun handshake(ws: MarketSocket) { val open = ws.readText(); if (!open.startsWith("0")) throw IOException("آغاز اتصال ترندو معتبر نیست"); if (!JSONObject(open.substring(1)).optInt("pingInterval", 0).let { it in 1_000..30_000 }) throw IOException("زمان اتصال ترندو پشتیبانی نمی‌شود"); ws.sendText("40"); val ack = ws.readText(); if (!ack.startsWith("40")) throw IOException("ترندو اتصال عمومی بازار را نپذیرفت") }
    /**
     * alive lets the owner cancel the client. checkActive runs before each blocking step and
     * throws InterruptedIOException once the client is stopped, alive() is false or the thread is
     * interrupted. requests tracks open HTTP connections so that close() can abort them.
     */
    class Client(private val alive:()->Boolean={true}):Closeable{private val requests=ConcurrentHashMap.newKeySet<HttpURLConnection>(); @Volatile private var stopped=false; @Volatile private var ws:MarketSocket?=null; private fun checkActive(){if(stopped||!alive()||Thread.currentThread().isInterrupted)throw InterruptedIOException("دریافت ترندو متوقف شد")}
        fun options(): Map<String, MarketInfo> = parseOptions(get("/api/v1/user/symbol/list_add"))
        // Takes at most 10 symbols. Rows for symbols that were not requested are ignored, and
        // requested symbols with no row are simply absent from the map.
        fun books(symbols: List<String>): Map<String, Book> { require(symbols.isNotEmpty()&&symbols.size<=10&&symbols.all(::validSymbol)); val rows=get("/api/getSymbolHttp?symbols=${symbols.joinToString(",") { it.lowercase() }}").getJSONArray("getSymbol"); val out=HashMap<String,Book>(); for(i in 0 until rows.length()){val item=rows.getJSONObject(i); item.optString("symbol").uppercase().takeIf{it in symbols}?.let{out[it]=parseBook(item,requireTimestamp=false)}}; return out }
        fun historyPage(symbol: String, fromMs: Long, toMs: Long): List<BtBar> = requestHistory(symbol, fromMs, toMs, 1, raw=false)
        fun nativeHistoryRaw(symbol: String, fromMs: Long, toMs: Long, minutes: Int): List<BtBar> = requestHistory(symbol, fromMs, toMs, minutes, raw=true)
        // Uses the current clock to drop bars that have not closed, and always drops the last bar
        // of the page.
        fun nativeHistory(symbol: String, fromMs: Long, toMs: Long, minutes: Int): List<BtBar> { val raw = nativeHistoryRaw(symbol, fromMs, toMs, minutes); return closedNative(raw, minutes, System.currentTimeMillis()).map { it.bar } }
        // Synchronized on the client, so two requests never share its socket at once.
        @Synchronized private fun requestHistory(symbol: String, fromMs: Long, toMs: Long, minutes: Int, raw: Boolean): List<BtBar> {
            // A page may span at most 999 candles, which is 299700000 ms for five-minute bars. In
            // the throttle below, a call 0.5 s after the last request has 750000000 ns left and
            // waits 751 ms, sleeping in steps of at most 100 ms so that a stop is noticed quickly.
            val timeframe = timeframeId(minutes); require(validSymbol(symbol)&&fromMs>=0&&toMs>fromMs&&toMs-fromMs<=999L*minutes*60_000L) { "هر صفحه تاریخچه ترندو حداکثر ۹۹۹ کندل است" }
            // Shared throttle: at most one history request every 1.25 s across all clients.
            while (true) { checkActive(); val wait = synchronized(historyLock) { val now=System.nanoTime(); val left=1_250_000_000L-(now-lastHistoryNanos); if (lastHistoryNanos!=0L&&left>0) ((left/1_000_000L)+1L) else { lastHistoryNanos=now; 0L } }; if(wait==0L)break; Thread.sleep(minOf(wait, 100L)) }
            return try {
                // The new socket is stored in ws before connecting, so a failed connect or
                // handshake still reaches the catch below and is closed.
                val active = ws ?: MarketSocket().also { created -> ws = created; created.connect(SOCKET_HOST, SOCKET_PATH, "ترندو WebSocket", SOCKET_PORT); handshake(created) }
                // The new id is sent as primary_chart_key and must come back as primary_order.
                checkActive(); val id = requestIds.incrementAndGet(); emit(active, "start_chart", JSONObject().put("event","start_chart").put("symbol",symbol.lowercase()).put("timeFrame",timeframe).put("candle_time",0).put("isRight",false).put("startTimeCandle",fromMs/1_000L).put("endTimeCandle",toMs/1_000L).put("primary_chart_key",id).put("version","V2").put("os","web").put("lang","en"))
                val stop = System.nanoTime() + 40_000_000_000L
                // Answers ping "2" with pong "3" and treats disconnect "41" or error "44" as
                // fatal. It skips events for other charts or other request ids, and a matching
                // reply must name the same symbol and timeframe.
                while (System.nanoTime() < stop) { checkActive(); val frame = active.readText(); if (frame == "2") { active.sendText("3"); continue }; if (frame.startsWith("41") || frame.startsWith("44")) throw IOException("ارتباط عمومی ترندو بسته شد"); val message = event(frame) ?: continue; if (message.first != "chart_${symbol.lowercase()}_$timeframe") continue; val body = message.second as? JSONObject ?: throw IOException("ساختار تاریخچه ترندو معتبر نیست"); if (body.optInt("primary_order") != id) continue; if (body.optString("name") != symbol.lowercase() || body.optInt("timeFrame") != timeframe) throw IOException("نماد یا تایم‌فریم پاسخ ترندو ناسازگار است"); return if (raw) parseNativeRaw(body, fromMs, toMs) else parseHistory(body, fromMs, toMs, minutes = minutes) }
                // Reached only when 40 seconds pass without a matching reply.
                throw IOException("پاسخ تاریخچه ترندو به‌موقع نرسید")
            } catch(error:Exception){ws?.close();ws=null;throw error} }
        // Reads in 8 KiB chunks, checking for a stop between reads, and throws once the total
        // would exceed MAX.
        private fun readBody(input:InputStream):ByteArray{val out=ByteArrayOutputStream();val buffer=ByteArray(8192);while(true){checkActive();val n=input.read(buffer);if(n<0)return out.toByteArray();if(out.size()+n>MAX)throw IOException("پاسخ ترندو بیش از اندازه است");out.write(buffer,0,n)}}
        // Redirects are not followed, so only a direct 200 is accepted. The connection is
        // registered while it is in use so that close() can disconnect it, and it is always
        // removed and disconnected afterwards.
        private fun get(path:String):JSONObject{checkActive();val c=(URL(Endpoints.base(BASE) + path).openConnection() as HttpURLConnection);requests.add(c);try{c.connectTimeout=10_000;c.readTimeout=15_000;c.instanceFollowRedirects=false;c.setRequestProperty("User-Agent","Rasad/0.6 public market reader");c.setRequestProperty("Accept","application/json");val status=c.responseCode;if(status!=200)throw IOException(FeedErrors.http(status,"ترندو"));return JSONObject(String(c.inputStream.use{readBody(it)},Charsets.UTF_8))}finally{requests.remove(c);c.disconnect()}}
        // Setting stopped first makes any running loop fail at its next checkActive.
        override fun close(){stopped=true;ws?.close();ws=null;requests.forEach(HttpURLConnection::disconnect);requests.clear()}}
}
