/*
 * Streams live Binance Spot quotes, trades and one-minute klines over a WebSocket, builds bar
 * history, and turns scanner setups into tracked signals that are driven by later quotes. `run`
 * owns the socket loop and feeds each message to `receive`. It also starts two threads:
 * `snapshots` publishes the whole view about every 100 ms, and `historyLoop` loads REST klines and
 * symbol metadata and builds each market's scanner. `markets` and `signals` are shared by all
 * three threads and touched under `lock`. A disconnect resets continuity, drops every scanner and
 * marks open signals as data gaps, and REST quotes keep prices visible until the socket returns.
 */
package com.elvelix.rasad

import android.os.SystemClock
import android.os.SystemClock.elapsedRealtime
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Direct Binance Spot feed: WebSocket streams with a REST fallback, kline history for the
 * signal scanner and tracking of the resulting signals against live quotes. */
internal class DirectCrypto(
    private val symbols: List<String>,
    private val alive: () -> Boolean,
    private val publish: (JSONObject) -> Unit,
    private val onPosition: (JSONObject) -> Unit = {},
    private val timeframeMinutes: Int = 1,
    private val onQuote: (JSONObject) -> Unit = {},
) : Closeable {
    // Sets how many one-minute bars a first history load fetches; `updateChart` also uses it to
    // cap stored bars at this plus 500.
    private val historyMinutes = MarketTimeframe.historyMinutes(timeframeMinutes)
    // Per-symbol state. The feed, history and snapshot threads write it while holding `lock`.
    private class Market(val symbol: String) {
        // Stays NaN until the first valid quote. While either side is NaN, snapshots publish a
        // null quote and `paperEvent` sends nothing.
        var bid = Double.NaN
        var ask = Double.NaN
        // `quoteAt` is monotonic time and is used for ages; `quoteWall` is wall-clock time and is
        // reported as `received_ms`.
        var quoteAt = 0L
        var quoteWall = 0L
        // Monotonic time of the last chart rebuild, used to throttle `updateChart` to one rebuild
        // per 500 ms.
        var chartAt = 0L
        // Zero until `loadMeta` reads the PRICE_FILTER tick size. No scanner is created while it
        // is zero, so rounding in `onSignal` never divides by zero.
        var tick = 0.0
        // Decimal places taken from the tick size text, for example 2 for "0.01000000".
        var digits = 2
        var ticks = 0L
        var note = "در انتظار قیمت و تاریخچه واقعی"
        // One-minute bars keyed by open time in ms. The sorted order lets `pollFirstEntry` drop
        // the oldest bar and lets the chart take the newest bars.
        val bars = TreeMap<Long, JSONObject>()
        // Stays null until history is recovered on a live connection. It is reset to null on every
        // disconnect, so no new signals appear until history is reloaded.
        var scanner: SignalScanner? = null
        // Open time of the last closed bar fed to the scanner. A kline at or before it is not fed
        // again.
        var lastScanned = 0L
        val continuity = QuoteContinuity()
        // The last freshness flag sent through `onQuote` and the monotonic time it was sent;
        // `paperEvent` uses both to throttle heartbeats.
        var paperFresh = false
        var paperHeartbeatAt = 0L
    }
    private val lock = Any()
    private val markets = symbols.associateWith { Market(it) }
    // Signals keyed by id, kept in insertion order so pruning removes the oldest finished ones
    // first and snapshots can list them newest first.
    private val signals = LinkedHashMap<String, JSONObject>()
    // Connections still in flight, kept in a concurrent set so `close` on another thread can
    // disconnect them.
    private val requests: MutableSet<HttpURLConnection> = ConcurrentHashMap.newKeySet()
    @Volatile private var socket: MarketSocket? = null
    @Volatile private var stopped = false
    @Volatile private var connected = false
    @Volatile private var lastRest = 0L
    // Monotonic time of the last completed history pass, used by `historyLoop` to schedule
    // periodic refreshes.
    @Volatile private var lastHistory = 0L
    // Incremented on each successful connect. `historyLoop` compares it to rerun recovery after a
    // reconnect and to avoid building a scanner from a pass that began before one.
    @Volatile private var reconnectSerial = 0
    private fun active() = !stopped && alive()

    // Blocks until stopped, so the caller runs it on its own thread. Each loop round is one
    // connection attempt followed by a REST-polled backoff, and the outer `finally` always ends in
    // `close`.
    fun run() {
        if (!active()) return
        FeedState.signalNote = "سیگنال‌ها فقط پس از تاریخچه معتبر و بسته‌شدن کندل تازه تولید می‌شوند"
        Thread({ snapshots() }, "rasad-direct-view").start()
        Thread({ historyLoop() }, "rasad-direct-history").start()

        // The backoff doubles after every dropped or failed connection and is capped at 30 s (2,
        // 4, 8, 16, 30 s). A successful connect resets it to 2 s.
        var backoff = 2_000L
        try {
            while (active()) {
                val ws = MarketSocket().also { socket = it }
                try {
                    FeedState.transport = "در حال اتصال WebSocket مستقیم"
                    // Requests one combined stream with three streams per symbol, for example
                    // btcusdt@bookTicker/btcusdt@aggTrade/btcusdt@kline_1m. The subscription is
                    // always to one-minute klines whatever `timeframeMinutes` is.
                    val stream = symbols.flatMap { s ->
                        val l = s.lowercase(Locale.ROOT)
                        listOf("$l@bookTicker", "$l@aggTrade", "$l@kline_1m")
                    }.joinToString("/")
                    // The round-trip time reported here is how long the connect handshake took.
                    val started = elapsedRealtime()
                    ws.connect("data-stream.binance.vision", "/stream?streams=$stream")
                    // Returning here still runs the inner `finally` cleanup and then the outer
                    // `close`.
                    if (!active()) return
                    FeedState.rtt = elapsedRealtime() - started
                    // Raising `reconnectSerial` makes `historyLoop` run a recovery pass and build
                    // fresh scanners for this connection.
                    connected = true; reconnectSerial++; FeedState.error = ""; FeedState.transport =
                        "WebSocket مستقیم · Binance Spot"; backoff = 2_000L
                    // An exception from `readText` or from JSON parsing ends this connection and
                    // falls through to the cleanup below.
                    while (active()) {
                        val text = ws.readText()
                        if (!active()) break
                        receive(JSONObject(text))
                    }
                } catch (e: Exception) {
                    if (active()) FeedState.error = FeedErrors.describe(e, "Binance")
                } finally {
                    // Runs after every disconnect. For each market it sends a stale quote event,
                    // resets continuity and drops the scanner. It then marks every open signal
                    // DATA_GAP, because prices cannot be followed across the gap.
                    connected = false; ws.close(); socket = null
                    synchronized(lock) {
                        markets.values.forEach {
                            paperEvent(it, System.currentTimeMillis(), false, false)
                            it.continuity.reset()
                            it.scanner = null; it.lastScanned = 0L; it.note = "اتصال پیوسته قطع شد؛ انتظار بازیابی تاریخچه"
                        }
                        invalidateSignals()
                    }
                }
                if (!active()) return
                // For the length of the backoff, polls REST quotes about once a second. REST
                // quotes never advance continuity, so no signal changes state in this mode.
                val until = elapsedRealtime() + backoff
                while (active() && elapsedRealtime() < until) {
                    try { restQuotes() } catch (e: Exception) {
                        if (active()) FeedState.error = FeedErrors.describe(e, "Binance REST")
                    }
                    pause(1_000L)
                }
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        } finally {
            // `close` sets `stopped`, which makes `active` false, so the snapshot and history
            // threads exit their loops as well.
            close()
        }
    }

    // Every ~100 ms, builds the full view under `lock` and publishes it outside the lock. It also
    // expires WAITING signals and invalidates open signals once the stream is stale, so signal
    // states move on even when no quotes arrive.
    private fun snapshots() {
        while (active()) {
            val now = System.currentTimeMillis()
            val mono = elapsedRealtime()
            val body = synchronized(lock) {
                val rows = JSONArray()
                markets.values.forEach { market ->
                    val age = if (market.quoteAt > 0L) (mono - market.quoteAt).coerceAtLeast(0L) else 999_999L
                    signals.values.forEach {
                        if (it.optString("key") == "binance:${market.symbol}" && isActive(it)) {
                            // A stale stream ends each open signal for this market as DATA_GAP.
                            // Once that status is set, `isActive` no longer matches the signal.
                            if (!market.continuity.fresh(connected, mono)) invalidate(it, now)
                            else if (it.optString("status") == "WAITING" && now >= it.optLong("expires_ms")) {
                                it.put("status", "EXPIRED").put("updated_ms", now)
                                onPosition(JSONObject(it.toString()))
                            }
                        }
                    }
                    // Sends a single stale event when freshness lapses. `paperEvent` then stores
                    // `paperFresh` as false, so the event does not repeat on each tick.
                    if (market.paperFresh && !market.continuity.fresh(connected, mono)) paperEvent(market, now, false, false)
                    rows.put(
                        JSONObject()
                            .put("key", "binance:${market.symbol}")
                            .put("symbol", market.symbol)
                            .put("provider", "binance")
                            .put("timeframe_minutes", timeframeMinutes)
                            .put("digits", market.digits)
                            .put("tick_size", market.tick)
                            .put("quote", when {
                                // The quote is published only when both sides have been set; until
                                // then it is null.
                                market.ask.isFinite() && market.bid.isFinite() -> JSONObject()
                                    .put("bid", market.bid)
                                    .put("ask", market.ask)
                                    .put("received_ms", market.quoteWall)
                                    .put("exchange_ms", JSONObject.NULL)
                                else -> JSONObject.NULL
                            })
                            .put("age_ms", age)
                            .put("quote_age_ms", age)
                            .put("stream_age_ms", market.continuity.streamAge(mono))
                            .put("observation_gap_limit_ms", 8_000)
                            .put("fresh", market.continuity.fresh(connected, mono))
                            .put("source_time_known", false)
                            .put("connected", connected)
                            .put("tick_count", market.ticks)
                            .put("ready", market.scanner?.baseReady == true)
                            .put("context_ready", market.scanner?.contextReady == true)
                            .put("demo", false)
                            .put("engine_us", 0)
                            .put("note", market.note)
                    )
                }
                val out = JSONArray()
                // Publishes copies, newest first, so consumers cannot change the live signal
                // objects.
                signals.values.reversed().forEach { out.put(JSONObject(it.toString())) }
                JSONObject().put("server_ms", now).put("markets", rows).put("signals", out)
                    .put("providers", JSONObject().put("binance", FeedState.transport))
                    .put("mode", "direct")
            }
            // `publish` is called outside `lock`, so a slow consumer does not block the feed or
            // history threads.
            if (active()) publish(body)
            pause(100L)
        }
    }

    // Sorts one stream message into book-ticker, trade or kline handling, all under `lock`.
    private fun receive(envelope: JSONObject) {
        // Combined-stream messages wrap the payload in `data`; any other message is handled as is.
        val data = envelope.optJSONObject("data") ?: envelope
        // Symbols that are not configured are ignored.
        val market = markets[data.optString("s")] ?: return
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!active()) return@synchronized
            when {
                // Book-ticker payloads are recognised by having both `b` and `a` fields, not by an
                // event type.
                data.has("b") && data.has("a") ->
                    quote(market, data.optDouble("b"), data.optDouble("a"), now, true)
                data.optString("e") == "aggTrade" -> {
                    val eventTime = data.optLong("T")
                    val price = data.optDouble("p")
                    // The trade must have a positive price and pass `timedEvent`, which checks the
                    // event time E (the trade time T when E is absent).
                    if (!price.isFinite() || price <= 0.0 || !timedEvent(market, data.optLong("E", eventTime), now)) return@synchronized
                    val age = now - eventTime
                    // Drops trades more than 5 s old or more than 2 s ahead of the local clock.
                    // For example, now = 100,000 and T = 94,000 gives an age of 6,000, so the
                    // trade is dropped.
                    if (age !in -2_000L..5_000L) return@synchronized
                    // Trades extend the still-open one-minute bar they fall into.
                    val minute = 60_000L * (eventTime / 60_000L)
                    val bar = market.bars[minute]
                    // The first trade in a minute opens a bar with o = h = l = c = price and v =
                    // 0. Trades never change a bar that a kline has already closed.
                    if (bar == null) market.bars[minute] = JSONObject().put("t", minute)
                        .put("o", price).put("h", price).put("l", price).put("c", price).put("v", 0).put("closed", false)
                    else if (!bar.optBoolean("closed")) {
                        bar.put("h", maxOf(bar.getDouble("h"), price))
                        bar.put("l", minOf(bar.getDouble("l"), price)).put("c", price)
                    }
                    updateChart(market)
                }
                // The timeliness check also runs for klines that are still open, so any kline
                // update can invalidate signals.
                data.optString("e") == "kline" -> {
                    val k = data.optJSONObject("k") ?: return
                    if (k.optString("i") != "1m") return
                    val timely = timedEvent(market, data.optLong("E", 0L), now)
                    val bar = JSONObject().put("t", k.optLong("t")).put("o", k.optDouble("o"))
                        .put("h", k.optDouble("h")).put("l", k.optDouble("l")).put("c", k.optDouble("c"))
                        .put("v", k.optDouble("v", 0.0)).put("closed", k.optBoolean("x"))
                    if (!validBar(bar)) return // malformed bars must not appear as valid evidence
                    // A kline replaces any bar built from trades at the same open time.
                    market.bars[bar.getLong("t")] = bar
                    updateChart(market)
                    // Feeds each closed bar once, and only after the scanner exists and only when
                    // the bar is newer than the last one fed.
                    if (k.optBoolean("x") && bar.getLong("t") > market.lastScanned && market.scanner != null) {
                        val eventLag = now - data.optLong("E", 0L)
                        val closeLag = now - (k.optLong("t") + 60_000L)
                        // Marks the bar fresh only if the event time is within ±2 s of now and the
                        // bar's close (t + 60 s) lies between 2 s ahead and 4 s behind. Example: t
                        // = 0, E = 62,000, now = 62,500 gives an event lag of 500 and a close lag
                        // of 2,500, so the bar is fresh.
                        val freshEvent = eventLag in -2_000L..2_000L && closeLag in -2_000L..4_000L
                        market.scanner!!.feed(toBar(bar), freshEvent && timely && market.continuity.fresh(connected, SystemClock.elapsedRealtime()))
                        // Advances even when the bar was fed as not fresh, so later updates for
                        // this bar are skipped.
                        market.lastScanned = bar.getLong("t")
                        market.note = readiness(market.scanner!!)
                    }
                }
            }
        }
    }

    // Returns whether continuity accepts the event time. If the stream was already stale, or if
    // this event is untimely, it ends the market's open signals. Either way it then sends a
    // non-quote event carrying the current freshness.
    private fun timedEvent(market: Market, eventMs: Long, now: Long): Boolean {
        val mono = SystemClock.elapsedRealtime()
        // A stream that already went stale invalidates open signals before this event counts.
        if (market.continuity.hasQuote && !market.continuity.fresh(connected, mono)) {
            invalidateMarket(market, now)
        }
        val timely = market.continuity.observeTimed(eventMs, now, mono)
        if (!timely) invalidateMarket(market, now)
        paperEvent(market, now, false, market.continuity.fresh(connected, mono))
        return timely
    }

    // Stores a valid quote. For stream quotes it also updates continuity and moves this market's
    // open signals through their states.
    private fun quote(market: Market, bid: Double, ask: Double, now: Long, fromStream: Boolean) {
        // Rejects non-finite or non-positive bids and crossed books where ask < bid. A zero spread
        // (ask == bid) is accepted.
        if (!bid.isFinite() || !ask.isFinite() || bid <= 0.0 || ask < bid) return
        val mono = SystemClock.elapsedRealtime()
        // Only stream quotes (fromStream = true) advance continuity and evaluate signals. REST quotes
        // update the displayed price and then return at the next check.
        if (fromStream && market.continuity.hasQuote && !market.continuity.fresh(connected, mono)) invalidateMarket(market, now)
        market.bid = bid; market.ask = ask
        // `ticks` counts REST quotes as well as stream quotes.
        market.quoteAt = elapsedRealtime(); market.quoteWall = now; market.ticks++
        if (!fromStream) return
        market.continuity.observeQuote(mono)
        paperEvent(market, now, true, market.continuity.fresh(connected, mono))
        // If the stream is still not fresh, for example while disconnected, no signal is
        // evaluated.
        if (!market.continuity.fresh(connected, mono)) return
        signals.values.forEach {
            if (it.optString("key") != "binance:${market.symbol}" || !isActive(it)) return@forEach
            // A BUY fills at the ask and is marked at the bid; a SELL does the opposite. Stops and
            // targets are compared against the mark.
            val buy = it.getString("side") == "BUY"
            val fill = if (buy) ask else bid
            val mark = if (buy) bid else ask
            val stop = it.getDouble("stop")
            val stopHit = if (buy) mark <= stop else mark >= stop
            val old = it.getString("status")
            // For a waiting signal the order is expiry first, then a stop hit (which cancels it),
            // then an entry touch.
            if (old == "WAITING") {
                if (now >= it.getLong("expires_ms")) it.put("status", "EXPIRED")
                else if (stopHit) it.put("status", "CANCELLED")
                else {
                    val entry = it.getDouble("entry")
                    val risk = abs(entry - it.getDouble("stop"))
                    // A LIMIT buy is touched when ask ≤ entry. Any other buy order is touched when
                    // ask ≥ entry. Sells mirror this using the bid.
                    val touched = if (it.getString("order") == "LIMIT") if (buy) fill <= entry else fill >= entry
                    else if (buy) fill >= entry else fill <= entry
                    if (touched) {
                        /* Fill only when spread and distance from the entry are small relative to
                         * the risk; otherwise the entry counts as missed. */
                        val spread = ask - bid
                        val distanceFromEntry = abs(fill - entry)
                        // Example: entry 100 and stop 98 give risk 2, so the spread must be at
                        // most 0.2 and the fill must be within 0.4 of entry. A buy-stop ask of
                        // 100.5 is 0.5 away and is MISSED.
                        if (spread <= 0.1 * risk && distanceFromEntry <= 0.2 * risk) {
                            it.put("status", "ACTIVE").put("trigger_ms", now).put("fill_reference", fill)
                        } else it.put("status", "MISSED")
                    }
                }
            } else {
                // A stop after TP1 gets its own status. The exit reference is the mark.
                if (stopHit) { it.put("status", if (it.optBoolean("tp1_hit")) "STOP_AFTER_TP1" else "STOP"); finish(it, now, mark) }
                else if (if (buy) mark >= it.getDouble("tp2") else mark <= it.getDouble("tp2")) { it.put("status", "TP2").put("tp1_hit", true); finish(it, now, it.getDouble("tp2")) }
                else if (if (buy) mark >= it.getDouble("tp1") else mark <= it.getDouble("tp1")) it.put("status", "TP1").put("tp1_hit", true)
            }
            // `onPosition` fires only when the status changed, and it receives a copy.
            if (old != it.getString("status")) { it.put("updated_ms", now); onPosition(JSONObject(it.toString())) }
        }
    }

    // Sends a stale quote event and ends every open signal of one market as DATA_GAP.
    private fun invalidateMarket(market: Market, now: Long) {
        paperEvent(market, now, false, false)
        signals.values.forEach {
            if (it.optString("key") == "binance:${market.symbol}" && isActive(it)) invalidate(it, now)
        }
    }

    // Passes a quote snapshot to `onQuote`, but only once both sides are known. A fresh non-quote
    // heartbeat is skipped if the last event was also fresh and less than 500 ms ago. Quote events
    // and stale events are always sent.
    private fun paperEvent(market: Market, now: Long, quote: Boolean, fresh: Boolean) {
        if (!market.bid.isFinite() || !market.ask.isFinite()) return
        val mono = elapsedRealtime()
        if (!quote && fresh && market.paperFresh && mono - market.paperHeartbeatAt in 0L until 500L) return
        market.paperFresh = fresh; market.paperHeartbeatAt = mono
        onQuote(JSONObject().put("key", "binance:${market.symbol}").put("timeframe_minutes", timeframeMinutes).put("received_ms", now)
            .put("quote_event", quote).put("fresh", fresh).put("connected", connected)
            .put("observation_gap_limit_ms", 8_000)
            .put("stream_age_ms", market.continuity.streamAge(elapsedRealtime()))
            .put("source_time_known", false)
            .put("quote", JSONObject().put("bid", market.bid).put("ask", market.ask).put("received_ms", market.quoteWall).put("exchange_ms", JSONObject.NULL)))
    }

    // Ends every open signal in every market; callers hold `lock`.
    private fun invalidateSignals() {
        signals.values.forEach { if (isActive(it)) invalidate(it, System.currentTimeMillis()) }
    }

    // Runs inside `scanner.feed`, and every feed happens under `lock`. It drops setups while
    // disconnected or stale. It rejects a setup when the risk is at most 3 ticks or the spread is
    // more than 10% of the risk.
    private fun onSignal(market: Market, signal: BtSignal) {
        // Rounds to the nearest tick, for example 100.006 with tick 0.01 becomes 100.01.
        fun rounded(price: Double) = Math.rint(price / market.tick) * market.tick
        val now = System.currentTimeMillis()
        if (!connected || !active() || !market.continuity.fresh(connected,
                SystemClock.elapsedRealtime())) return
        val risk = abs(signal.entry - signal.stop)
        // Example: tick 0.01, entry 100 and stop 99.98 give risk 0.02, which is at most 0.03, so
        // the setup is rejected.
        if (risk <= 3 * market.tick || market.ask - market.bid > 0.10 * risk) {
            market.note = "ستاپ به‌دلیل اسپرد یا فاصله حد ضرر رد شد"
            return
        }
        // The id combines market, timeframe, strategy, source bar and side, so a repeated setup
        // from the same bar is ignored on the next line.
        val id = "binance:${market.symbol}:tf$timeframeMinutes:${signal.strategy}:${signal.sourceMs}:${signal.side}"
        if (signals.containsKey(id)) return
        signals[id] = JSONObject().put("id", id).put("key", "binance:${market.symbol}").put("signal_key", "binance:${market.symbol}:tf$timeframeMinutes").put("timeframe_minutes", timeframeMinutes)
            .put("strategy", signal.strategy).put("side", if (signal.side > 0) "BUY" else "SELL")
            .put("order", signal.order).put("entry", rounded(signal.entry)).put("stop", rounded(signal.stop))
            .put("tp1", rounded(signal.tp1)).put("tp2", rounded(signal.tp2)).put("status", "WAITING")
            .put("created_ms", now).put("updated_ms", now).put("expires_ms", now + MarketTimeframe.pendingMs(timeframeMinutes)).put("bar_t", signal.sourceMs)
            .put("demo", false).put("tp1_hit", false)
            .put("reason", "قواعد آزمایشی ${signal.strategy} روی کندل بسته ${MarketTimeframe.label(timeframeMinutes)}؛ فروش در بازار Spot صرفاً سناریوی خروج/نزولی است")
        onPosition(JSONObject(signals.getValue(id).toString()))
        // Removes finished signals, oldest first, only while the map holds more than 100 entries.
        // Open signals are never removed, so the map can grow past 100.
        val finished = signals.entries.filter { !isActive(it.value) }.map { it.key }
        finished.forEach { if (signals.size > 100) signals.remove(it) }
        market.note = "ستاپ جدید؛ فقط سیگنال، بدون ثبت سفارش"
    }

    // Checks every 500 ms. A pass runs after each reconnect, or once the last pass is older than
    // 30 s while connected or 10 s while disconnected.
    private fun historyLoop() {
        // Starting at -1 ensures the first check always runs a pass.
        var recoveredSerial = -1
        while (active()) {
            val serial = reconnectSerial
            if (serial != recoveredSerial || elapsedRealtime() - lastHistory > if (connected) 30_000L else 10_000L) {
                val errors = ArrayList<String>()
                // A metadata failure is recorded and bars still load, but no scanner is built
                // until a tick size is known.
                try { loadMeta() } catch (e: Exception) { errors += FeedErrors.describe(e, "مشخصات نماد Binance") }
                for (market in markets.values) {
                    if (!active()) break
                    try {
                        val now = System.currentTimeMillis()
                        val completed = ArrayList<JSONObject>()
                        val bootstrap = synchronized(lock) { market.scanner == null }
                        // A new scanner loads the full history; later refreshes only the last 500 minutes.
                        val currentClosed = 60_000L * (now / 60_000L)
                        val desiredMinutes = if (bootstrap) historyMinutes else 500
                        // 29,940,000 ms is 499 minutes, so each request window holds at most 499
                        // one-minute bars, within limit=500.
                        val interval = 29_940_000L
                        var t = currentClosed - desiredMinutes * 60_000L
                        val historyStart = t
                        while (active() && t < currentClosed) {
                            val end = minOf(currentClosed, t + interval)
                            val arr = JSONArray(
                                get("/api/v3/klines?symbol=${market.symbol}&interval=1m&startTime=$t&endTime=${end - 1}&limit=500")
                            )
                            for (i in 0 until arr.length()) {
                                val k = arr.getJSONArray(i)
                                val bar = JSONObject().put("t", k.getLong(0)).put("o", k.getDouble(1))
                                    .put("h", k.getDouble(2)).put("l", k.getDouble(3))
                                    .put("c", k.getDouble(4)).put("v", k.getDouble(5))
                                    .put("closed", k.getLong(6) < now)
                                val barTime = bar.getLong("t")
                                // Keeps only valid bars that start inside the requested window.
                                if (validBar(bar) && barTime in t until end) completed += bar
                            }
                            t = end
                            if (bootstrap) {
                                synchronized(lock) {
                                    market.note = "آماده‌سازی ${MarketTimeframe.label(timeframeMinutes)}؛ ${(t - historyStart) / 60_000L} از ${(currentClosed - historyStart) / 60_000L} دقیقه تاریخچه"
                                }
                            }
                        }
                        // An empty result is an error, and it is recorded for this symbol.
                        if (completed.isEmpty()) throw IOException("برای ${market.symbol} کندل معتبری دریافت نشد")
                        synchronized(lock) {
                            // This `return` leaves the whole loop, not just this market.
                            if (!active()) return
                            completed.forEach {
                                val openMs = it.getLong("t")
                                val old = market.bars[openMs]
                                // The REST bar replaces the stored one when none exists, when
                                // disconnected, or when it is closed and the stored one is open.
                                // When both are open, the REST bar widens the high and low and
                                // sets the open, and the close stays live. A closed stored bar is
                                // kept.
                                if (old == null || !connected || (it.optBoolean("closed") && !old.optBoolean("closed"))) {
                                    market.bars[openMs] = it
                                } else if (!old.optBoolean("closed") && !it.optBoolean("closed")) {
                                    old.put("o", it.getDouble("o"))
                                        .put("h", maxOf(old.getDouble("h"), it.getDouble("h")))
                                        .put("l", minOf(old.getDouble("l"), it.getDouble("l")))
                                }
                            }
                            updateChart(market)
                            // Builds a scanner only if the connection is still the same one this
                            // pass began on, no scanner exists yet and the tick size is known.
                            if (connected && serial == reconnectSerial && market.scanner == null && market.tick > 0.0) {
                                val settings = BtSettings(tickSize = market.tick, timeframeMinutes = timeframeMinutes)
                                // The second lambda allows a strategy and side only while this
                                // market has no open signal with that same strategy and side.
                                val scanner = SignalScanner(settings, { onSignal(market, it) }) { name, side ->
                                    signals.values.none {
                                        it.optString("key") == "binance:${market.symbol}" &&
                                            it.optString("strategy") == name &&
                                            it.optString("side") == (if (side > 0) "BUY" else "SELL") &&
                                            isActive(it)
                                    }
                                }
                                // Replays every stored closed bar in time order with the freshness
                                // flag false. `lastScanned` is set to the newest one, so `receive`
                                // skips those bars.
                                market.bars.values.forEach {
                                    if (it.optBoolean("closed")) {
                                        scanner.feed(toBar(it), false)
                                        market.lastScanned = it.getLong("t")
                                    }
                                }
                                // Assigned only after the replay, so `receive` feeds new klines
                                // only to a scanner that has already been caught up.
                                market.scanner = scanner
                                market.note = readiness(scanner)
                            }
                        }
                    } catch (e: Exception) { errors += FeedErrors.describe(e, "نمودار ${market.symbol}") }
                }
                if (active()) {
                    // An empty error list clears the chart error.
                    FeedState.chartError = errors.joinToString("\n")
                    FeedState.signalNote = when {
                        !connected -> "اتصال پیوسته برقرار نیست؛ در حالت REST سیگنال جدید تولید نمی‌شود"
                        markets.values.any { it.scanner == null } -> "آماده‌سازی سیگنال: تاریخچه و مشخصات نماد لازم است"
                        else -> "استراتژی‌ها روی ${MarketTimeframe.label(timeframeMinutes)}؛ تنها کندل بسته و قیمت تازه معتبر است"
                    }
                    // `recoveredSerial` advances only if no reconnect happened during the pass.
                    // Otherwise the next check runs another pass.
                    lastHistory = elapsedRealtime(); if (serial == reconnectSerial) recoveredSerial = serial
                }
            }
            pause(500L)
        }
    }

    // Loads PRICE_FILTER tick sizes for markets that lack one. It tries a batch request first. On
    // HTTP 400 it asks per symbol and puts a note on any symbol that still gets 400.
    private fun loadMeta() {
        if (markets.values.all { it.tick > 0.0 }) return
        val missing = markets.values.filter { it.tick <= 0.0 }.map { it.symbol }
        // Symbols are sent as a URL-encoded JSON array, for example ["BTCUSDT","ETHUSDT"].
        val escaped = URLEncoder.encode(JSONArray(missing).toString(), "UTF-8")
        val rows = try {
            (JSONObject(get("/api/v3/exchangeInfo?symbols=$escaped")).optJSONArray("symbols")
                ?: throw IOException("مشخصات نماد دریافت نشد"))
        } catch (first: FeedHttpException) {
            // Only status 400 falls back to per-symbol requests; every other failure is rethrown.
            if (first.status != 400) throw first
            val valid = JSONArray()
            for (symbol in missing) {
                try {
                    val info = JSONObject(get("/api/v3/exchangeInfo?symbol=$symbol"))
                    val symbols = info.optJSONArray("symbols") ?: continue
                    for (i in 0 until symbols.length()) valid.put(symbols.getJSONObject(i))
                } catch (invalid: FeedHttpException) {
                    if (invalid.status != 400) throw invalid
                    synchronized(lock) {
                        markets[symbol]?.note = "این نماد در Binance Spot پیدا نشد؛ نام را اصلاح کنید"
                    }
                }
            }
            valid
        }
        synchronized(lock) {
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val market = markets[row.optString("symbol")] ?: continue
                val filters = row.optJSONArray("filters") ?: continue
                for (j in 0 until filters.length()) {
                    val f = filters.getJSONObject(j)
                    if (f.optString("filterType") != "PRICE_FILTER") continue
                    val tick = f.optDouble("tickSize")
                    if (tick.isFinite() && tick > 0.0) {
                        market.tick = tick
                        // Example: "0.01000000" strips to 0.01, scale 2. "1.00000000" strips to
                        // scale 0. "10" strips to 1E+1, scale -1, and is clamped to 0.
                        market.digits = BigDecimal(f.getString("tickSize")).stripTrailingZeros().scale().coerceIn(0, 12)
                    }
                }
            }
        }
    }

    // Fetches book tickers in one request and stores them as non-stream quotes. It also updates
    // the transport and signal notes for REST mode.
    private fun restQuotes() {
        val requested = synchronized(lock) {
            // Asks only for symbols whose metadata has loaded, or for every symbol if none has.
            markets.values.filter { it.tick > 0.0 }.map { it.symbol }
                .ifEmpty { symbols }
        }
        val escaped = URLEncoder.encode(JSONArray(requested).toString(), "UTF-8")
        val started = elapsedRealtime()
        val rows = JSONArray(get("/api/v3/ticker/bookTicker?symbols=$escaped"))
        if (!active()) return
        synchronized(lock) {
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                markets[row.optString("symbol")]?.let {
                    quote(it, row.optDouble("bidPrice"), row.optDouble("askPrice"), System.currentTimeMillis(), false)
                }
            }
        }
        FeedState.rtt = elapsedRealtime() - started; lastRest = elapsedRealtime(); FeedState.error = ""
        FeedState.transport = "REST پشتیبان · حدود ۱ ثانیه + تأخیر شبکه · سیگنال متوقف"
        FeedState.signalNote = "وب‌سوکت قطع است؛ قیمت REST واقعی است ولی رصد زیر یک ثانیه و سیگنال پیوسته برقرار نیست"
    }

    // Sends a GET to the REST base, registering the connection so `close` can abort it. Any status
    // other than 200, redirects included since they are not followed, becomes `FeedHttpException`.
    // Bodies over 2,000,000 bytes are rejected.
    private fun get(path: String): String {
        if (!active()) throw IOException("اتصال متوقف شده")
        val connection = URL(Endpoints.base("https://data-api.binance.vision") + path).openConnection() as HttpURLConnection
        requests += connection
        return try {
            connection.connectTimeout = 15_000; connection.readTimeout = 25_000
            connection.useCaches = false; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) throw FeedHttpException(connection.responseCode, "Binance REST")
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8 * 1_024)
                // The read stops early when the feed stops, and the check after the loop then
                // turns that into an exception.
                while (active()) {
                    val n = input.read(buffer); if (n < 0) break
                    if (out.size() + n > 2_000_000) throw IOException("پاسخ بازار بیش از اندازه است")
                    out.write(buffer, 0, n)
                }
            }
            if (!active()) throw IOException("اتصال متوقف شده")
            out.toString("UTF-8")
        } finally {
            requests -= connection
            connection.disconnect()
        }
    }

    // Builds the status note from the scanner's readiness flags and bar counts.
    private fun readiness(scanner: SignalScanner) = when {
        !scanner.baseReady -> "آماده‌سازی ${MarketTimeframe.label(timeframeMinutes)}: ${scanner.baseBars} از ۲۵ کندل پیوسته؛ سیگنال هنوز آماده نیست"
        !scanner.contextReady -> "${MarketTimeframe.label(timeframeMinutes)} آماده؛ زمینه Pro-BTB: ${scanner.contextBars} از ۲۵ کندل؛ این استراتژی هنوز آماده نیست"
        else -> "کندل ${MarketTimeframe.label(timeframeMinutes)} و زمینه آماده؛ انتظار ستاپ تازه"
    }

    // Trims stored bars on every call. At most once every 500 ms it converts the newest bars
    // through `MarketTimeframe.chart` and stores the rows in `FeedState.charts` with volume 0.
    private fun updateChart(market: Market) {
        while (market.bars.size > historyMinutes + 500) market.bars.pollFirstEntry()
        val mono = elapsedRealtime()
        if (mono - market.chartAt < 500L) return
        market.chartAt = mono
        val out = JSONArray()
        val nowMs = System.currentTimeMillis()
        val currentClosed = 60_000L * (nowMs / 60_000L)
        // Takes the newest `timeframeMinutes * 121` one-minute bars, for example 605 bars for
        // 5-minute candles.
        market.bars.descendingMap().values.take(timeframeMinutes * 121).reversed()
            .map(::toBar)
            .let { MarketTimeframe.chart(it, timeframeMinutes, currentClosed) }
            .forEach { row ->
                val b = row.bar
                out.put(JSONObject().put("t", b.t).put("o", b.o).put("h", b.h)
                    .put("l", b.l).put("c", b.c).put("v", 0).put("closed", row.closed)
                    .put("timeframe_minutes", timeframeMinutes))
            }
        if (active()) FeedState.charts["binance:${market.symbol}"] = out
    }

    /** Rejects bars with a missing open time, non-positive prices or an inconsistent OHLC envelope. */
    private fun validBar(value: JSONObject): Boolean {
        val open = value.optDouble("o"); val high = value.optDouble("h")
        val low = value.optDouble("l"); val close = value.optDouble("c")
        val openTime = value.optLong("t")
        if (openTime <= 0L || listOf(open, high, low, close).any { !it.isFinite() || it <= 0.0 }) return false
        // Example: o 10, h 12, l 9, c 11 passes, while h 10.5 with c 11 fails because the high is
        // below the close.
        return high >= maxOf(open, close) && low <= minOf(open, close)
    }

    // Volume and the closed flag are not carried into `BtBar`.
    private fun toBar(value: JSONObject) = BtBar(value.getLong("t"), value.getDouble("o"),
        value.getDouble("h"), value.getDouble("l"), value.getDouble("c"))

    // WAITING, ACTIVE and TP1 are open. Every other status is final and is never changed again.
    private fun isActive(value: JSONObject) = value.optString("status") in listOf("WAITING", "ACTIVE", "TP1")

    // Records the exit and the result in R. R is measured from the fill and divided by the
    // entry-to-stop risk. After TP1, half counts at TP1 and half at the exit. Example: buy, entry
    // 100, stop 98, fill 100.1, tp1 102, exit 98 gives 0.475 − 0.525 = −0.05.
    private fun finish(value: JSONObject, now: Long, mark: Double) {
        value.put("finished_ms", now).put("exit_reference", mark)
        val risk = abs(value.optDouble("entry") - value.optDouble("stop"))
        val fill = value.optDouble("fill_reference", 0.0)
        if (value.optLong("trigger_ms") <= 0L || fill <= 0.0 || !fill.isFinite() || risk <= 0.0 || !risk.isFinite()) return
        val direction = if (value.optString("side") == "BUY") 1 else -1
        fun pathR(from: Double) = (mark - from) * direction / risk
        value.put("result_r", if (value.optBoolean("tp1_hit")) 0.5 * (value.getDouble("tp1") - fill) * direction / risk + 0.5 * pathR(fill) else pathR(fill))
    }

    // DATA_GAP is final and has no result. The change is reported as a copy.
    private fun invalidate(value: JSONObject, now: Long) {
        value.put("status", "DATA_GAP").put("updated_ms", now).put("finished_ms", now).put("result_r", JSONObject.NULL)
        onPosition(JSONObject(value.toString()))
    }

    // Sleeps in slices of up to 100 ms so a stop is noticed within about 100 ms. An interrupt ends
    // the pause early.
    private fun pause(ms: Long) { var left = ms; while (active() && left > 0) { try { Thread.sleep(minOf(left, 100L)); left -= 100 } catch (_: InterruptedException) { return } } }

    // Sets `stopped` so every loop exits, closes the socket to unblock `readText`, and aborts
    // requests in flight. Under `lock` it then sends stale quote events and marks open signals
    // DATA_GAP.
    override fun close() {
        stopped = true; connected = false; socket?.close(); requests.forEach { it.disconnect() }; requests.clear()
        synchronized(lock) {
            markets.values.forEach { paperEvent(it, System.currentTimeMillis(), false, false) }
            invalidateSignals()
        }
    }
}
