/*
 * Fetches market settings, best order-book prices and one-minute candles from the exchange's REST
 * API, and turns the JSON into checked values. Client sends each request through get, which reads
 * a size-limited body and records the open connection so that close can cut off reads still in
 * progress. historyPage spaces its calls at least 1.25 s apart across all clients in the process,
 * using historyLock and lastHistoryNanos. The parse functions take JSONObject input directly and
 * throw IOException on bad data. Prices of IRT markets are divided by 10, from rials to toman.
 */
package com.elvelix.rasad

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object NobitexApi {
  const val BASE = "https://apiv2.nobitex.ir"
  data class MarketInfo(val symbol: String, val tickSize: Double, val digits: Int, val unit: String, val label: String)
  data class Book(val bid: Double, val ask: Double, val updatedMs: Long)
  private val historyLock = Any()
  /**
   * Zero means no history request has gone out yet, so the first one goes ahead without waiting.
   */
  private var lastHistoryNanos = 0L

  /**
   * The first character must be an uppercase letter or digit, followed by up to 35 of [A-Z0-9_],
   * then a USDT or IRT suffix. So "BTCIRT" matches and "btcirt" does not.
   */
  fun validSymbol(symbol: String) = Regex("[A-Z0-9][A-Z0-9_]{0,35}(USDT|IRT)").matches(symbol)
  fun unit(symbol: String) = if (symbol.endsWith("IRT")) "تومان" else "USDT"
  /** IRT prices arrive in rials; dividing by this gives the toman the app shows. */
  fun priceDivisor(symbol: String) = if (symbol.endsWith("IRT")) 10.0 else 1.0
  fun label(symbol: String): String {
    // For example, "BTCUSDT" gives "BTC / USDT". A PAXG or XAUT base also gets a prefix.
    val base = if (symbol.endsWith("USDT")) symbol.removeSuffix("USDT") else symbol.removeSuffix("IRT")
    val title = if (base == "PAXG" || base == "XAUT") "طلای توکنی $base" else base
    return "$title / ${unit(symbol)}"
  }

  /**
   * Each call opens its own Client and closes it afterwards, so callers have no way to cancel it.
   */
  fun options(): Map<String, MarketInfo> = Client().use { it.options() }
  fun historyPage(symbol: String, fromMs: Long, toMs: Long, page: Int = 1) = Client().use { it.historyPage(symbol, fromMs, toMs, page) }

  /**
   * The request is cancelled when either alive returns false or close has run.
   */
  class Client(private val alive: () -> Boolean = { true }) : Closeable {
    @Volatile private var stopped = false
    // This set is concurrent because close may run on another thread while get is reading.
    private val requests = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    private fun active() = !stopped && alive()

    fun options(): Map<String, MarketInfo> = parseOptions(get("/v2/options"))

    fun book(symbol: String): Book {
      require(validSymbol(symbol)) { "نماد نوبیتکس معتبر نیست" }
      return parseBook(symbol, get("/v3/orderbook/$symbol"))
    }

    fun historyPage(symbol: String, fromMs: Long, toMs: Long, page: Int = 1): List<BtBar> {
      require(validSymbol(symbol) && fromMs >= 0 && toMs > fromMs && page in 1..2_000) { "بازه تاریخچه نوبیتکس معتبر نیست" }
      while (active() && !Thread.currentThread().isInterrupted) {
        // درخواست‌های تاریخچه در همهٔ کلاینت‌ها دست‌کم ۱٫۲۵ ثانیه فاصله دارند؛ انتظار در گام‌های حداکثر ۱۰۰ میلی‌ثانیه است
        val wait = synchronized(historyLock) {
          val now = System.nanoTime()
          // Example: if the last request was 0.4 s ago, delay is 850,000,000 ns and wait is
          // min(851, 100) = 100 ms, after which the loop checks again. The slot is claimed inside
          // the lock before the request is sent.
          val delay = 1_250_000_000L - (now - lastHistoryNanos)
          if (lastHistoryNanos == 0L || delay <= 0L) { lastHistoryNanos = now; 0L }
          else ((delay / 1_000_000) + 1).coerceAtMost(100)
        }
        if (wait == 0L) {
          val encoded = URLEncoder.encode(symbol, "UTF-8")
          // fromMs and toMs are sent as whole seconds.
          val data = get("/market/udf/history?symbol=$encoded&resolution=1&from=${fromMs / 1000}&to=${toMs / 1000}&page=$page")
          return parseHistory(data, fromMs, toMs, divisor = priceDivisor(symbol))
        }
        Thread.sleep(wait)
      }
      // Reached only when the client was stopped, alive returned false, or the thread was
      // interrupted.
      throw IOException("دریافت از نوبیتکس متوقف شد")
    }

    private fun get(path: String): JSONObject {
      if (!active()) throw IOException("دریافت از نوبیتکس متوقف شد")
      val c = URL(Endpoints.base(BASE) + path).openConnection() as HttpURLConnection
      requests += c
      try {
        c.connectTimeout = 12_000; c.readTimeout = 18_000; c.useCaches = false; c.instanceFollowRedirects = false
        c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("User-Agent", "Rasad/0.4.0")
        // Redirects are not followed, so a 3xx response also ends up here as an error.
        if (c.responseCode != 200) throw FeedHttpException(c.responseCode, "نوبیتکس REST")
        val out = ByteArrayOutputStream()
        c.inputStream.use { input ->
          val buf = ByteArray(8192)
          while (active()) {
            val n = input.read(buf)
            if (n < 0) break
            // The 4,000,000-byte cap is checked before each chunk is written.
            if (out.size() + n > 4_000_000) throw IOException("پاسخ نوبیتکس بیش از اندازه است")
            out.write(buf, 0, n)
          }
        }
        // A loop that stopped because the client went inactive leaves a partial body, which must
        // not be parsed.
        if (!active()) throw IOException("دریافت از نوبیتکس متوقف شد")
        return JSONObject(out.toString("UTF-8"))
      } finally { requests.remove(c); c.disconnect() }
    }

    // stopped is set first so new get calls fail, then connections still in flight are
    // disconnected to break blocked reads.
    override fun close() { stopped = true; requests.forEach { it.disconnect() }; requests.clear() }
  }

  fun parseOptions(data: JSONObject): Map<String, MarketInfo> {
    if (data.optString("status") != "ok") throw IOException("مشخصات نمادهای نوبیتکس معتبر نیست")
    val prices = data.optJSONObject("nobitex")?.optJSONObject("pricePrecisions") ?: throw IOException("گام قیمت نمادهای نوبیتکس دریافت نشد")
    // If this array is absent, active is null and every valid symbol is kept.
    val active = data.optJSONObject("nobitex")?.optJSONArray("activeCurrencies")?.let { a -> (0 until a.length()).map { a.optString(it).uppercase() }.toSet() }
    val keys = prices.keys(); val result = sortedMapOf<String, MarketInfo>()
    while (keys.hasNext()) {
      val symbol = keys.next(); if (!validSymbol(symbol)) continue
      val base = symbol.removeSuffix(if (symbol.endsWith("USDT")) "USDT" else "IRT")
      if (active != null && base !in active) continue
      // BigDecimal keeps the exact decimal step. A value that can't be parsed skips only that
      // symbol.
      val raw = try { BigDecimal(prices.get(symbol).toString()) } catch (e: Exception) { continue }
      // Example: a raw IRT step of 10 gives 1 toman, and stripTrailingZeros gives scale 0, so
      // digits is 0. A USDT step of 0.01 gives digits 2. A negative scale such as 1E+1 is raised
      // to 0.
      val step = if (symbol.endsWith("IRT")) raw.divide(BigDecimal.TEN) else raw
      val tick = step.toDouble()
      if (tick.isFinite() && tick > 0.0) result[symbol] = MarketInfo(symbol, tick, step.stripTrailingZeros().scale().coerceIn(0, 12), unit(symbol), label(symbol))
    }
    if (result.isEmpty()) throw IOException("هیچ نماد معتبر نوبیتکس دریافت نشد")
    return result
  }

  fun parseBook(symbol: String, data: JSONObject): Book {
    require(validSymbol(symbol)) { "نماد نوبیتکس معتبر نیست" }
    if (data.has("status") && data.optString("status") != "ok") throw IOException("دفتر سفارش نوبیتکس معتبر نیست")
    // Only rows whose price and amount are both finite and positive count, and only their prices
    // are kept.
    fun levels(rows: JSONArray) = buildList {
      for (i in 0 until rows.length()) {
        val row = rows.optJSONArray(i) ?: continue
        val price = row.optDouble(0); val amount = row.optDouble(1)
        if (price.isFinite() && price > 0 && amount.isFinite() && amount > 0) add(price)
      }
    }
    val bids = data.optJSONArray("bids") ?: throw IOException("قیمت خرید نوبیتکس دریافت نشد")
    val asks = data.optJSONArray("asks") ?: throw IOException("قیمت فروش نوبیتکس دریافت نشد")
    val divisor = priceDivisor(symbol)
    val bid = (levels(bids).maxOrNull() ?: throw IOException("دفتر خرید نوبیتکس خالی است")) / divisor
    val ask = (levels(asks).minOrNull() ?: throw IOException("دفتر فروش نوبیتکس خالی است")) / divisor
    val updated = data.optLong("lastUpdate", 0)
    // An equal bid and ask is accepted. A crossed book or a missing lastUpdate is not.
    if (ask < bid || updated <= 0) throw IOException("قیمت یا زمان دفتر سفارش نوبیتکس معتبر نیست")
    return Book(bid, ask, updated)
  }

  fun parseHistory(data: JSONObject, fromMs: Long, toMs: Long, nowMs: Long = System.currentTimeMillis(), divisor: Double = 1.0): List<BtBar> {
    // "no_data" is an empty result, not an error.
    if (data.optString("s") == "no_data") return emptyList()
    if (data.optString("s") != "ok") throw IOException("تاریخچه نوبیتکس پاسخ معتبر نداد")
    val names = listOf("t", "o", "h", "l", "c")
    val arrays = names.map { data.optJSONArray(it) ?: throw IOException("ستون کندل نوبیتکس ناقص است") }
    val size = arrays[0].length()
    if (size !in 0..500 || !arrays.all { it.length() == size }) throw IOException("تعداد کندل\u200cهای نوبیتکس معتبر نیست")
    // Example: nowMs 125,000 gives 120,000, so the bar still forming at 120,000 is left out. toMs
    // caps this further.
    val nextExchangeMinute = minOf(toMs, nowMs / 60_000 * 60_000)
    val result = sortedMapOf<Long, BtBar>()
    for (i in 0 until size) {
      val timestamp = arrays[0].optDouble(i)
      // Timestamps are whole seconds. The upper limit stops the multiply by 1000 from overflowing.
      if (!(timestamp.isFinite() && timestamp > 0 && timestamp == floor(timestamp) && timestamp <= Long.MAX_VALUE.toDouble() / 1000)) throw IOException("زمان کندل نوبیتکس معتبر نیست")
      val time = timestamp.toLong() * 1000
      val bar = BtBar(time, arrays[1].optDouble(i) / divisor, arrays[2].optDouble(i) / divisor, arrays[3].optDouble(i) / divisor, arrays[4].optDouble(i) / divisor)
      // One bad bar rejects the whole response, even if it lies outside the requested range.
      if (!(time % 60_000 == 0L && listOf(bar.o, bar.h, bar.l, bar.c).all { it.isFinite() && it > 0 } && bar.h >= maxOf(bar.o, bar.c) && bar.l <= minOf(bar.o, bar.c) && bar.l <= bar.h)) throw IOException("ساختار کندل نوبیتکس معتبر نیست")
      if (time in fromMs until nextExchangeMinute) {
        // The same time may repeat only with an identical bar. The sorted map returns the bars in
        // time order.
        val old = result.put(time, bar)
        if (old != null && old != bar) throw IOException("کندل تکراری و ناسازگار نوبیتکس دریافت شد")
      }
    }
    return result.values.toList()
  }
}
