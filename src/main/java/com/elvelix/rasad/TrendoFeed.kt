/*
 * Runs a live Trendo feed on three threads that share state under one lock. The calling thread
 * holds a Socket.IO connection whose price pushes drive quotes, open-candle updates and signal
 * tracking. Between reconnects it falls back to REST quotes, with a backoff that doubles. A
 * history thread loads native candles and feeds a SignalScanner per market, whose setups become
 * signals. A view thread publishes a full snapshot about every 100 ms. Each disconnect or stale
 * stream ends open signals as DATA_GAP and drops the scanners. Call run once on its own thread;
 * close stops every loop.
 */
package com.elvelix.rasad

import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.TreeMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct Trendo feed, the sibling of NobitexFeed and DirectCrypto: quotes pushed in Trendo's public
 * Socket.IO rooms, the broker's native candles from its chart history, and signals from the
 * scanner's native path (the "Trendo native-v1" input of HistoricalSignalInput). While the socket is
 * down, REST quotes are shown and no signal is produced.
 */
class TrendoFeed(
    symbols: List<String>,
    private val alive: () -> Boolean,
    private val publish: (JSONObject) -> Unit,
    private val onPosition: (JSONObject) -> Unit = {},
    private val timeframeMinutes: Int = 1,
    private val onQuote: (JSONObject) -> Unit = {}
) : Closeable {
    // Per-symbol state. Fields ending in At hold elapsedRealtime readings, while candle times and
    // quoteWall are wall-clock milliseconds.
    private class Market(val symbol: String) {
        /**
         * Key that ties signals, chart rows and snapshot rows to this market.
         */
        val key get() = "trendo:$symbol"
        var info: TrendoApi.MarketInfo? = null
        var book: TrendoApi.Book? = null
        /**
         * quoteAt and quoteWall mark the last quote, live or REST; quoteAt drives the age, and
         * quoteWall is reported as received_ms.
         */
        var quoteAt = 0L
        var quoteWall = 0L
        /**
         * Counts every stored quote, live and REST, and is reported as tick_count.
         */
        var ticks = 0L
        /**
         * Time of the last chart publish; setting it to 0 lets the next updateChart bypass the 500
         * ms throttle once.
         */
        var chartAt = 0L
        // Native candles of the timeframe; the newest may still be open.
        val bars = TreeMap<Long, BtBar>()
        /**
         * Null until a history pass on a live connection seeds it; cleared on every disconnect.
         */
        var scanner: SignalScanner? = null
        /**
         * Open times of the newest base and context candles already fed to the scanner; later
         * passes fetch from the candle after each.
         */
        var lastBase = 0L
        var lastContext = 0L
        // Trendo stamps quotes in whole seconds, so up to 5 s of delay counts as timely.
        val continuity = QuoteContinuity(35_000L, 5_000L)
        /**
         * Whether the last onQuote event said fresh, so the view thread reports a market going
         * stale only once.
         */
        var paperFresh = false
        var note = "در انتظار قیمت و کندل واقعی ترندو"
    }

    // At most ten distinct valid symbols, kept in the given order. A room name is matched by
    // uppercasing its suffix, so a symbol receives socket quotes only if it equals its own
    // uppercase form.
    private val markets = symbols.distinct().filter(TrendoApi::validSymbol).take(10).associateWith(::Market)
    // Length of a base candle in ms; contextStep is the context candle length in ms.
    private val step = MarketTimeframe.millis(timeframeMinutes)
    private val contextMinutes = MarketTimeframe.contextMinutes(timeframeMinutes)
    private val contextStep = contextMinutes * 60_000L
    // Guards the markets' mutable state and the signal map across the socket, history and view
    // threads; network calls stay outside it.
    private val lock = Any()
    // Signals by id in creation order; snapshots send them newest first.
    private val signals = LinkedHashMap<String, JSONObject>()
    // The client is given isActive, so it can see when the feed has stopped.
    private val client = TrendoApi.Client { isActive }
    @Volatile private var stopped = false
    @Volatile private var socket: MarketSocket? = null
    @Volatile private var connected = false
    // Raised on each established connection. The history thread compares it to notice a reconnect,
    // and to refuse to seed scanners from a pass that began under an older connection.
    @Volatile private var serial = 0
    // Turns false once close has run or the owner's alive check fails; every loop tests it.
    private val isActive: Boolean get() = !stopped && alive()

    // The flags go first so loops exit, then closing the socket unblocks a pending readText, then
    // every open signal ends as DATA_GAP. Run's outer finally calls this too.
    override fun close() {
        stopped = true
        connected = false
        socket?.close()
        client.close()
        synchronized(lock) { invalidateAll() }
    }

    // Blocks until the feed stops; the view and history threads are started here and end on their
    // own once isActive turns false.
    fun run() {
        if (!isActive) return
        if (markets.isEmpty()) {
            FeedState.error = "نماد معتبر ترندو انتخاب نشده است"
            return
        }
        FeedState.signalNote = "قیمت از ترندو؛ سیگنال پس از بسته‌شدن کندل بومی و تأیید تازگی قیمت"
        Thread({ snapshots() }, "rasad-trendo-view").start()
        Thread({ historyLoop() }, "rasad-trendo-history").start()
        try {
            // Reconnect backoff: 2 s, doubled after each failed wait up to 30 s, and reset to 2 s
            // once a handshake succeeds.
            var delay = 2_000L
            while (isActive) {
                val ws = MarketSocket()
                socket = ws
                try {
                    FeedState.transport = "در حال اتصال مستقیم به ترندو"
                    val started = SystemClock.elapsedRealtime()
                    ws.connect(TrendoApi.SOCKET_HOST, TrendoApi.SOCKET_PATH, "ترندو WebSocket", TrendoApi.SOCKET_PORT)
                    TrendoApi.handshake(ws)
                    // If the feed stopped during the handshake, this leaves; the finally blocks
                    // clean up and close.
                    if (!isActive) return
                    FeedState.rtt = SystemClock.elapsedRealtime() - started
                    // Joins one room per market, with the symbol lowercased in the room name.
                    markets.keys.forEach { TrendoApi.join(ws, "item_price_${it.lowercase()}") }
                    // connected enables signals, and raising serial makes the history thread
                    // reload at once.
                    connected = true; serial++; delay = 2_000L
                    FeedState.error = ""
                    FeedState.transport = "WebSocket مستقیم · ترندو · قیمت با هر تغییر"
                    while (isActive) {
                        val frame = ws.readText()
                        if (!isActive) break
                        // Engine.IO ping answered with a pong, which keeps the server from
                        // dropping the connection.
                        if (frame == "2") { ws.sendText("3"); continue }
                        // Socket.IO disconnect (41) or error (44) packets end this connection, so
                        // the loop reconnects.
                        if (frame.startsWith("41") || frame.startsWith("44")) throw IOException("ارتباط عمومی ترندو بسته شد")
                        // A room pushes its name as the event, e.g. 42["item_price_xauusd",{"symbol":"xauusd","Bid":..,"Ask":..,"time":<s>}]
                        // (the stub in stubs/ sends the same).
                        val (name, payload) = TrendoApi.event(frame) ?: continue
                        // Frames that are not events and events from other rooms or symbols are
                        // skipped.
                        if (!name.startsWith("item_price_")) continue
                        val market = markets[name.removePrefix("item_price_").uppercase()] ?: continue
                        // A payload that is not an object fails the whole connection instead of
                        // being skipped.
                        val book = TrendoApi.parseBook(payload as? JSONObject ?: throw IOException("پیام قیمت ترندو معتبر نیست"))
                        synchronized(lock) { if (isActive) quote(market, book, true) }
                    }
                } catch (exception: Exception) {
                    // A stopped feed does not overwrite the shown error.
                    if (isActive) FeedState.error = FeedErrors.describe(exception, "ترندو")
                } finally {
                    // A disconnect drops every scanner and ends open signals as DATA_GAP; history is
                    // rebuilt after the next connection.
                    connected = false
                    // Also runs when the connect or handshake failed partway.
                    ws.close()
                    socket = null
                    synchronized(lock) {
                        markets.values.forEach {
                            // Scanners are dropped so the next pass seeds new ones from fresh
                            // history instead of bridging the gap.
                            it.continuity.reset(); it.scanner = null
                            it.note = "رصد پیوسته قطع شد؛ در انتظار اتصال و بازیابی کندل"
                        }
                        invalidateAll()
                    }
                }
                // Between attempts, REST quotes keep prices visible without signals. They are
                // polled about every 2 s until the backoff delay has passed, and the do-while
                // makes at least one poll. For example, after a third failure in a row the wait is
                // 8 s, so there are up to four polls.
                if (!isActive) break
                val stopAt = SystemClock.elapsedRealtime() + delay
                do {
                    try { restQuotes() } catch (exception: Exception) {
                        if (isActive) FeedState.error = FeedErrors.describe(exception, "ترندو REST")
                    }
                    pause(2_000L)
                } while (isActive && SystemClock.elapsedRealtime() < stopAt)
                delay = (delay * 2).coerceAtMost(30_000L)
            }
        } finally {
            close()
        }
    }

    // One request fetches every market's book. An empty answer counts as a failure, so the error
    // is shown.
    private fun restQuotes() {
        val started = SystemClock.elapsedRealtime()
        val books = client.books(markets.keys.toList())
        if (books.isEmpty()) throw IOException("قیمت ترندو دریافت نشد")
        synchronized(lock) { books.forEach { (symbol, book) -> markets[symbol]?.let { quote(it, book, false) } } }
        FeedState.rtt = SystemClock.elapsedRealtime() - started
        FeedState.error = ""
        FeedState.transport = "REST پشتیبان ترندو · حداقل ۲ ثانیه + تأخیر شبکه · سیگنال متوقف"
    }

    // Live quotes (live = true) move continuity and signals; REST quotes only update the price.
    private fun quote(market: Market, book: TrendoApi.Book, live: Boolean) {
        val now = System.currentTimeMillis()
        val mono = SystemClock.elapsedRealtime()
        // If a live quote arrives after freshness has lapsed, that market's open signals end
        // first, so the new price never bridges a gap.
        if (live && market.continuity.hasQuote && !market.continuity.fresh(connected, mono)) invalidateMarket(market, now)
        // REST and live quotes alike replace the book and the quote times.
        market.book = book; market.quoteAt = mono; market.quoteWall = now; market.ticks++
        if (!live) return
        market.continuity.observeQuote(mono)
        // observeTimed judges the quote's source time against its receipt. When it refuses the
        // quote, open signals end as DATA_GAP, though the price stays stored.
        if (!market.continuity.observeTimed(book.updatedMs, now, mono)) invalidateMarket(market, now)
        // The open candle follows the bid, as the broker's candles do.
        market.bars.lastEntry()?.value?.takeIf { it.t + step > now }?.let {
            market.bars[it.t] = it.copy(h = maxOf(it.h, book.bid), l = minOf(it.l, book.bid), c = book.bid)
            updateChart(market)
        }
        // onQuote receives every live quote; signals advance only while the stream is fresh.
        val fresh = market.continuity.fresh(connected, mono)
        paperEvent(market, now, true, fresh)
        if (!fresh) return
        // Only this market's open signals are checked. A signal that turns ACTIVE on this quote is
        // tested against stop and targets from the next quote on.
        for (signal in signals.values) {
            if (signal.optString("key") != market.key || !isActive(signal)) continue
            val buy = signal.getString("side") == "BUY"
            // Entries fill on the side a trade pays (ask for BUY, bid for SELL), while stops and
            // targets are judged on the side it would exit.
            val fill = if (buy) book.ask else book.bid
            val mark = if (buy) book.bid else book.ask
            val stop = signal.getDouble("stop")
            // Before entry, a stop hit cancels the setup.
            val stopHit = if (buy) mark <= stop else mark >= stop
            val old = signal.getString("status")
            if (old == "WAITING") {
                if (now >= signal.getLong("expires_ms")) signal.put("status", "EXPIRED")
                else if (stopHit) signal.put("status", "CANCELLED")
                else {
                    val entry = signal.getDouble("entry")
                    val risk = abs(entry - stop)
                    // A LIMIT fills at entry or better; other orders trigger once the fill side
                    // reaches entry in the trade's direction.
                    val touched = if (signal.getString("order") == "LIMIT") { if (buy) fill <= entry else fill >= entry }
                    else if (buy) fill >= entry else fill <= entry
                    // The fill needs a spread of at most 10% and a price within 20% of the risk.
                    if (touched) {
                        // For example, with entry 100 and stop 98 the risk is 2, so the spread
                        // must be at most 0.2 and the fill within 0.4. A BUY filled at ask 100.3
                        // becomes ACTIVE; at ask 100.5 it is MISSED.
                        if (book.ask - book.bid <= 0.1 * risk && abs(fill - entry) <= 0.2 * risk) {
                            signal.put("status", "ACTIVE").put("trigger_ms", now).put("fill_reference", fill)
                        } else signal.put("status", "MISSED")
                    }
                }
            } else if (stopHit) {
                // The stop is checked before the targets, so a quote crossing both counts as a
                // stop. STOP_AFTER_TP1 keeps the half booked at tp1 in finish.
                signal.put("status", if (signal.optBoolean("tp1_hit")) "STOP_AFTER_TP1" else "STOP"); finish(signal, now, mark)
            } else if (if (buy) mark >= signal.getDouble("tp2") else mark <= signal.getDouble("tp2")) {
                // TP2 books the exit at tp2 itself, not at the quote.
                signal.put("status", "TP2").put("tp1_hit", true); finish(signal, now, signal.getDouble("tp2"))
            } else if (if (buy) mark >= signal.getDouble("tp1") else mark <= signal.getDouble("tp1")) {
                // TP1 only marks the half as taken; the signal stays open.
                signal.put("status", "TP1").put("tp1_hit", true)
            }
            // Listeners get a copy rebuilt from the text, never the live object, and only when the
            // status changed.
            if (old != signal.getString("status")) { signal.put("updated_ms", now); onPosition(JSONObject(signal.toString())) }
        }
    }

    // Called by a market's scanner while load holds the lock. It turns a setup into a WAITING
    // signal only when the stream is connected and fresh and the market info and a quote are
    // known.
    private fun onSignal(market: Market, source: BtSignal) {
        val now = System.currentTimeMillis()
        val info = market.info ?: return
        val book = market.book ?: return
        if (!isActive || !connected || !market.continuity.fresh(connected, SystemClock.elapsedRealtime())) return
        // Rounds half to even on the tick grid; with tick 0.5, a price of 100.3 becomes
        // rint(200.6) × 0.5 = 100.5.
        fun rounded(price: Double) = Math.rint(price / info.tickSize) * info.tickSize
        val risk = abs(source.entry - source.stop)
        // A stop within three ticks, or a spread above 10% of the risk, is refused. With tick 0.01
        // a risk of 0.03 fails, and a risk of 2.0 fails once the spread exceeds 0.2.
        if (risk <= info.tickSize * 3 || book.ask - book.bid > 0.1 * risk) {
            market.note = "ستاپ به علت اسپرد یا فاصله کم حد ضرر رد شد"
            return
        }
        // The id ties the setup to its source candle, strategy and side, so the same setup seen
        // again is dropped.
        val id = "${market.key}:tf$timeframeMinutes:${source.strategy}:${source.sourceMs}:${source.side}"
        if (id in signals) return
        signals[id] = JSONObject().put("id", id).put("key", market.key).put("signal_key", "${market.key}:tf$timeframeMinutes")
            .put("timeframe_minutes", timeframeMinutes).put("strategy", source.strategy)
            .put("side", if (source.side > 0) "BUY" else "SELL").put("order", source.order)
            .put("entry", rounded(source.entry)).put("stop", rounded(source.stop))
            .put("tp1", rounded(source.tp1)).put("tp2", rounded(source.tp2)).put("status", "WAITING")
            .put("created_ms", now).put("updated_ms", now).put("expires_ms", now + MarketTimeframe.pendingMs(timeframeMinutes))
            .put("bar_t", source.sourceMs).put("demo", false).put("tp1_hit", false).put("quote_unit", info.unit)
            .put("reason", "قواعد آزمایشی ${source.strategy} روی کندل بومی بسته ${MarketTimeframe.label(timeframeMinutes)} ترندو؛ دریافت ممکن است با تأخیر باشد")
        // Announces the new signal with a copy.
        onPosition(JSONObject(signals.getValue(id).toString()))
        // Prunes finished signals, oldest first, only while more than 100 are held; open signals
        // are never removed.
        signals.entries.filter { !isActive(it.value) }.map { it.key }.forEach { if (signals.size > 100) signals.remove(it) }
        market.note = "ستاپ جدید ترندو؛ فقط سیگنال بدون ارسال سفارش"
    }

    // One pass after each connection, after each close of a native candle and at least every 15 s.
    private fun historyLoop() {
        // loaded is the serial last fully processed (-1 forces a first pass), and due is the wall
        // time of the next routine pass.
        var loaded = -1
        var due = 0L
        var metadataAt = 0L
        while (isActive) {
            val activeSerial = serial
            // Waits in 250 ms steps until a new connection arrives or the due time passes.
            if (loaded == activeSerial && System.currentTimeMillis() < due) { pause(250L); continue }
            val errors = mutableListOf<String>()
            // Metadata is retried at most every 60 s while any market lacks it. A successful call
            // replaces every market's info, and a symbol missing from the list gets null.
            if (markets.values.any { it.info == null } && (metadataAt == 0L || SystemClock.elapsedRealtime() - metadataAt >= 60_000L)) {
                metadataAt = SystemClock.elapsedRealtime()
                try {
                    val options = client.options()
                    synchronized(lock) {
                        markets.values.forEach { it.info = options[it.symbol]; if (it.info == null) it.note = "این نماد در فهرست فعلی ترندو نیست" }
                    }
                } catch (exception: Exception) { errors += FeedErrors.describe(exception, "مشخصات ترندو") }
            }
            for (market in markets.values) {
                if (!isActive) return
                // One market's failure does not stop the others; the messages are joined into
                // chartError.
                try { load(market, activeSerial) } catch (exception: Exception) {
                    if (isActive) errors += FeedErrors.describe(exception, "کندل ${market.symbol}")
                }
            }
            if (!isActive) return
            FeedState.chartError = errors.joinToString("\n")
            FeedState.signalNote = if (!connected) "وب‌سوکت ترندو برقرار نیست؛ دریافت REST فقط نمایش قیمت است و سیگنال متوقف است"
            else "استراتژی‌ها روی کندل بومی ${MarketTimeframe.label(timeframeMinutes)} ترندو؛ بررسی پس از بسته‌شدن هر کندل"
            // If a reconnect happened during the pass, loaded stays behind and the next iteration
            // runs again at once.
            if (activeSerial == serial) loaded = activeSerial
            val now = System.currentTimeMillis()
            // The next pass runs 2 s after the next candle close, capped at 15 s. With step 60_000
            // at now = 1_075_000 that gives min(1_082_000, 1_090_000) = 1_082_000.
            due = minOf((now / step + 1) * step + 2_000L, now + 15_000L)
            pause(250L)
        }
    }

    // Fetches candles outside the lock, then under it merges them into the chart. With a live
    // connection and a known tick size, it also seeds or feeds the scanner.
    private fun load(market: Market, activeSerial: Int) {
        val now = System.currentTimeMillis()
        // end is the next whole minute, so the still-open candle is requested too.
        val end = (now / 60_000L + 1) * 60_000L
        val bootstrap = synchronized(lock) { market.scanner == null }
        // A new scanner seeds on 130 native candles of each series; later passes fetch what is new.
        val baseFrom = maxOf(if (bootstrap) 0L else market.lastBase + step, (now / step - 130) * step)
        val raw = client.nativeHistoryRaw(market.symbol, baseFrom, end, timeframeMinutes)
        // Context is fetched on bootstrap, or once two context steps have passed since the newest
        // fed context candle.
        val contextDue = bootstrap || now >= market.lastContext + 2 * contextStep
        val contextFrom = maxOf(if (bootstrap) 0L else market.lastContext + contextStep, (now / contextStep - 130) * contextStep)
        val context = if (contextDue && contextFrom < end) TrendoApi.closedNative(client.nativeHistoryRaw(market.symbol, contextFrom, end, contextMinutes), contextMinutes, now) else emptyList()
        val closed = TrendoApi.closedNative(raw, timeframeMinutes, now)
        synchronized(lock) {
            // A stop during the fetch discards the result.
            if (!isActive) return
            // Fetched candles, the open one included, replace those with the same time, and only
            // the 130 newest stay.
            raw.forEach { market.bars[it.t] = it }
            while (market.bars.size > 130) market.bars.pollFirstEntry()
            market.chartAt = 0L; updateChart(market)
            val tick = market.info?.tickSize ?: 0.0
            // Without a live connection, with a serial changed since the pass began, or without a
            // tick size, only the chart is updated.
            if (!connected || activeSerial != serial || tick <= 0.0) return
            val scanner = market.scanner
            if (scanner == null) {
                // The scanner reports setups to onSignal. Its second function answers true only
                // when this market has no open signal for that strategy and side.
                market.scanner = SignalScanner(BtSettings(tickSize = tick, timeframeMinutes = timeframeMinutes), { onSignal(market, it) }) { strategy, side ->
                    signals.values.none {
                        it.optString("key") == market.key && it.optString("strategy") == strategy &&
                            it.optString("side") == (if (side > 0) "BUY" else "SELL") && isActive(it)
                    }
                }.also { it.seedNative(closed.map { c -> c.bar }, context.map { c -> c.bar }, now) }
                // Seeding advances lastBase and lastContext to the newest closed candles, so later
                // passes fetch only what is new.
                closed.lastOrNull()?.let { market.lastBase = it.bar.t }
                context.lastOrNull()?.let { market.lastContext = it.bar.t }
            } else {
                // As in HistoricalSignalInput: context candles known by a base candle's close go in
                // first, and only the newest base candle, seen within a minute of its close while
                // quotes are fresh, may signal.
                val pending = context.filter { it.bar.t > market.lastContext }.toMutableList()
                // Only base candles newer than the last one fed are passed on, and each closes
                // before the context candles that follow it.
                val fresh = closed.filter { it.bar.t > market.lastBase }
                fresh.forEach { candle ->
                    while (pending.isNotEmpty() && pending.first().closedMs <= candle.closedMs) {
                        pending.removeAt(0).let { scanner.feedNativeContext(it.bar, it.closedMs); market.lastContext = it.bar.t }
                    }
                    // Only the newest candle can signal, within 60 s of its close and on a fresh
                    // stream. If a pass catches up on three candles, the first two only update the
                    // scanner.
                    val allow = candle === fresh.last() && now - candle.closedMs in 0L..60_000L &&
                        market.continuity.fresh(connected, SystemClock.elapsedRealtime())
                    scanner.feedNativeBase(candle.bar, allow)
                    market.lastBase = candle.bar.t
                }
                // Context candles that closed after the newest base candle still go in, ready for
                // the next one.
                pending.forEach { scanner.feedNativeContext(it.bar, it.closedMs); market.lastContext = it.bar.t }
            }
            market.note = readiness(market.scanner!!)
        }
    }

    // Builds the market note from the scanner's state, checking the base series before the context
    // series.
    private fun readiness(scanner: SignalScanner): String = when {
        !scanner.baseReady -> "آماده‌سازی ${MarketTimeframe.label(timeframeMinutes)}: ${scanner.baseBars} از ۲۵ کندل پیوسته؛ سیگنال هنوز آماده نیست"
        !scanner.contextReady -> "${MarketTimeframe.label(timeframeMinutes)} آماده؛ زمینه Pro-BTB: ${scanner.contextBars} از ۲۵ کندل؛ این استراتژی هنوز آماده نیست"
        else -> "کندل ${MarketTimeframe.label(timeframeMinutes)} و زمینه آماده؛ انتظار ستاپ تازه"
    }

    private fun updateChart(market: Market) {
        val mono = SystemClock.elapsedRealtime()
        // Publishes at most once per 500 ms unless chartAt was reset to 0.
        if (mono - market.chartAt < 500L) return
        market.chartAt = mono
        val now = System.currentTimeMillis()
        val rows = JSONArray()
        // Sends the newest 121 bars or fewer. Volume is sent as 0, and closed is judged against
        // the wall clock.
        market.bars.values.toList().takeLast(121).forEach {
            rows.put(JSONObject().put("t", it.t).put("o", it.o).put("h", it.h).put("l", it.l).put("c", it.c)
                .put("v", 0).put("closed", it.t + step <= now).put("timeframe_minutes", timeframeMinutes))
        }
        if (isActive) FeedState.charts[market.key] = rows
    }

    // Every ~100 ms, under the lock, this ends signals of stale markets, expires WAITING signals
    // that got no quote, and builds the message. Publishing happens outside the lock.
    private fun snapshots() {
        while (isActive) {
            val now = System.currentTimeMillis()
            val mono = SystemClock.elapsedRealtime()
            val message = synchronized(lock) {
                val rows = JSONArray()
                markets.values.forEach { market ->
                    val fresh = market.continuity.fresh(connected, mono)
                    // A market that went stale without a quote gets one non-fresh paper event.
                    if (market.paperFresh && !fresh) paperEvent(market, now, false, false)
                    signals.values.forEach {
                        if (it.optString("key") == market.key && isActive(it)) {
                            // A stale stream ends every open signal of the market as DATA_GAP.
                            if (!fresh) invalidate(it, now)
                            else if (it.optString("status") == "WAITING" && now >= it.optLong("expires_ms")) {
                                it.put("status", "EXPIRED").put("updated_ms", now); onPosition(JSONObject(it.toString()))
                            }
                        }
                    }
                    val book = market.book
                    // Age is the larger of the time since receipt and the source-time age, and
                    // 999_999 before any quote. A quote received 300 ms ago and stamped 1_200 ms
                    // before now reports 1_200.
                    val age = if (book == null) 999_999L else maxOf(0L, mono - market.quoteAt, if (book.updatedMs > 0L) now - book.updatedMs else 0L)
                    val info = market.info
                    rows.put(JSONObject().put("key", market.key).put("symbol", market.symbol).put("provider", "trendo")
                        .put("timeframe_minutes", timeframeMinutes).put("digits", info?.digits ?: 2).put("tick_size", info?.tickSize ?: 0)
                        .put("quote_unit", info?.unit ?: "").put("currency_profit", info?.unit ?: "")
                        .put("contract_size", info?.contractSize ?: JSONObject.NULL)
                        .put("label", info?.label ?: market.symbol).put("market_label", info?.label ?: market.symbol)
                        .put("quote", book?.let {
                            JSONObject().put("bid", it.bid).put("ask", it.ask).put("received_ms", market.quoteWall)
                                .put("exchange_ms", it.updatedMs.takeIf { t -> t > 0L } ?: JSONObject.NULL)
                        } ?: JSONObject.NULL)
                        .put("age_ms", age).put("quote_age_ms", age).put("stream_age_ms", market.continuity.streamAge(mono))
                        .put("observation_gap_limit_ms", 35_000).put("source_time_known", true)
                        .put("fresh", fresh).put("connected", connected).put("tick_count", market.ticks)
                        .put("ready", market.scanner?.baseReady == true).put("context_ready", market.scanner?.contextReady == true)
                        .put("demo", false).put("engine_us", 0).put("note", market.note))
                }
                val outgoing = JSONArray()
                // Signals are sent newest first, as copies.
                signals.values.toList().asReversed().forEach { outgoing.put(JSONObject(it.toString())) }
                JSONObject().put("server_ms", now).put("markets", rows).put("signals", outgoing)
                    .put("providers", JSONObject().put("trendo", FeedState.transport)).put("mode", "trendo")
            }
            if (isActive) publish(message)
            pause(100L)
        }
    }

    // Sends one quote event to onQuote and records its freshness; it does nothing before the first
    // quote.
    private fun paperEvent(market: Market, received: Long, tick: Boolean, fresh: Boolean) {
        val book = market.book ?: return
        market.paperFresh = fresh
        onQuote(JSONObject().put("key", market.key).put("timeframe_minutes", timeframeMinutes).put("received_ms", received)
            .put("quote_event", tick).put("fresh", fresh).put("connected", connected)
            .put("observation_gap_limit_ms", 35_000).put("source_time_known", book.updatedMs > 0L)
            .put("quote", JSONObject().put("bid", book.bid).put("ask", book.ask).put("received_ms", market.quoteWall)
                .put("exchange_ms", book.updatedMs.takeIf { it > 0L } ?: JSONObject.NULL)))
    }

    // WAITING, ACTIVE and TP1 are open; every other status is final.
    private fun isActive(signal: JSONObject) = signal.optString("status") in listOf("WAITING", "ACTIVE", "TP1")

    // After TP1, half counts at tp1 and half at the exit, in R of the planned risk from the fill.
    private fun finish(signal: JSONObject, now: Long, exit: Double) {
        signal.put("finished_ms", now).put("exit_reference", exit)
        val risk = abs(signal.optDouble("entry") - signal.optDouble("stop"))
        val fill = signal.optDouble("fill_reference", 0.0)
        // No result_r is written for a signal that never triggered, or for a risk or fill that is
        // not positive and finite.
        if (signal.optLong("trigger_ms") <= 0L || risk <= 0.0 || !risk.isFinite() || fill <= 0.0 || !fill.isFinite()) return
        val direction = if (signal.optString("side") == "BUY") 1.0 else -1.0
        val remaining = (exit - fill) * direction / risk
        // For example, a BUY with entry 100, stop 98 (risk 2), fill 100.2 and tp1 102 that exits
        // at tp2 104 scores (102 − 100.2) × 0.5 / 2 + 0.5 × (104 − 100.2) / 2 = 0.45 + 0.95 = 1.4
        // R.
        signal.put("result_r", if (signal.optBoolean("tp1_hit")) (signal.getDouble("tp1") - fill) * 0.5 * direction / risk + 0.5 * remaining else remaining)
    }

    private fun invalidate(signal: JSONObject, now: Long) {
        // A data gap finishes the signal with no result.
        signal.put("status", "DATA_GAP").put("updated_ms", now).put("finished_ms", now).put("result_r", JSONObject.NULL)
        onPosition(JSONObject(signal.toString()))
    }

    // Ends this market's open signals and tells onQuote the market is not fresh.
    private fun invalidateMarket(market: Market, now: Long) {
        paperEvent(market, now, false, false)
        signals.values.forEach { if (it.optString("key") == market.key && isActive(it)) invalidate(it, now) }
    }

    private fun invalidateAll() {
        // Every market gets a non-fresh paper event and every open signal ends as DATA_GAP;
        // closing and disconnecting use this.
        markets.values.forEach { paperEvent(it, System.currentTimeMillis(), false, false) }
        signals.values.forEach { if (isActive(it)) invalidate(it, System.currentTimeMillis()) }
    }

    // Sleeps in 100 ms slices so a stop is noticed quickly, and returns early when interrupted.
    private fun pause(milliseconds: Long) {
        var left = milliseconds
        while (isActive && left > 0L) {
            try { Thread.sleep(minOf(left, 100L)) } catch (_: InterruptedException) { return }
            left -= 100L
        }
    }
}
