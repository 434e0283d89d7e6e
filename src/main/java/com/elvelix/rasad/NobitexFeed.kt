/*
 * Keeps live order-book quotes and candles for up to ten exchange symbols and turns scanner setups
 * into tracked, simulated signals whose lifecycle follows the live bid and ask. run() owns the
 * WebSocket loop. When the socket drops, it polls REST quotes with exponential backoff. It also
 * starts two threads: one rebuilds candle history and scanners about every 15 seconds, and one
 * publishes a JSON snapshot of markets and signals about every 100 ms. Per-market state and the
 * signal map are guarded by one lock, while connection flags, serial and lastFrameAt are volatile
 * so the other threads see reconnects. Any loss of continuity, such as a disconnect, a sequence
 * gap or a late or future-dated quote, moves active signals to DATA_GAP and emits non-fresh paper
 * events.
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
 * alive is polled by every loop through isActive. publish receives each snapshot, onPosition
 * receives a copy of a signal whenever its status changes, and onQuote receives paper events that
 * carry the current quote and its freshness.
 */
class NobitexFeed(
    symbols: List<String>,
    private val alive: () -> Boolean,
    private val publish: (JSONObject) -> Unit,
    private val onPosition: (JSONObject) -> Unit = {},
    private val timeframeMinutes: Int = 1,
    private val onQuote: (JSONObject) -> Unit = {}
) : Closeable {
    // Per-symbol state. The feed's threads read and write it inside synchronized(lock) blocks; the
    // reads in historyLoop's metadataDue check are the exception.
    private class Market(
        val symbol: String
    ) {
        val key: String
            get() = "nobitex:$symbol"

        /**
         * REST history keyed by bar open time in ms. historyLoop trims it to historyMinutes + 500
         * entries by dropping the oldest.
         */
        val bars = TreeMap<Long, BtBar>()
        /**
         * Pushed candles, capped at 120 entries. updateChart uses them only to fill minutes that
         * bars lacks, and the scanner never sees them.
         */
        val liveCandles = TreeMap<Long, BtBar>()
        var info: NobitexApi.MarketInfo? = null
        var book: NobitexApi.Book? = null
        var scanner: SignalScanner? = null
        /**
         * Open time of the last bar fed to the scanner. It is 0 when no scanner exists, which
         * makes the next history pass a full bootstrap.
         */
        var lastScanned = 0L
        /**
         * quoteAt is the monotonic time of the last accepted book, used for age. quoteWall is the
         * wall-clock time, which is what gets published.
         */
        var quoteAt = 0L
        var quoteWall = 0L
        var ticks = 0L
        /**
         * Monotonic time of the last chart rebuild, used to throttle updateChart to one rebuild
         * per 500 ms.
         */
        var chartAt = 0L
        var note: String = "در انتظار قیمت و کندل واقعی نوبیتکس"
        var subscribed = false
        /**
         * True only when the subscribe reply confirmed a positioned stream and carried an offset.
         * freshLive requires it, so an unpositioned market never produces or advances signals.
         */
        var positioned = false
        /**
         * Set once a live tick, or a REST snapshot on the current connection, confirms the book of
         * a positioned stream. freshLive requires it.
         */
        var liveBook = false
        /**
         * Freshness sent in the latest paper event. snapshots() uses it to emit one non-fresh
         * event when a market stops being live.
         */
        var paperFresh = false
        /**
         * Offset of the last accepted order-book publication. On a positioned stream the next one
         * must be offset + 1.
         */
        var offset = 0L
    }

    // Duplicates and invalid symbols are removed before the cap of ten is applied. The map keeps
    // the input order and never changes for the feed's lifetime.
    private val markets = symbols
        .distinct()
        .filter(NobitexApi::validSymbol)
        .take(10)
        .associateWith(::Market)
    // Number of one-minute bars loaded when a scanner bootstraps. historyLoop also uses it as the
    // base for trimming bars.
    private val historyMinutes = MarketTimeframe.historyMinutes(timeframeMinutes)
    private val lock = Any()
    // Signals keyed by id in insertion order. snapshots() publishes them newest first, and
    // onSignal prunes finished ones.
    private val signals = LinkedHashMap<String, JSONObject>()
    // The REST client receives the feed's liveness check, so stopping the feed is visible to it.
    private val client = NobitexApi.Client { isActive }
    // Maps a subscribe request id to its channel, so later replies and errors can be matched. It
    // is cleared for each connection. Id 1 is the connect request and never appears here.
    private val pendingSubscriptions = HashMap<Int, String>()
    @Volatile private var stopped = false
    @Volatile private var socket: MarketSocket? = null
    @Volatile private var connected = false
    // Incremented on each accepted connect. historyLoop compares it before and after its work, so
    // it notices a reconnect and discards results that belong to an older connection.
    @Volatile private var serial = 0
    // Monotonic time of the latest socket frame. freshLive requires it to be at most 35 s old.
    @Volatile private var lastFrameAt = 0L
    private val isActive: Boolean
        get() = !stopped && alive()

    // Setting stopped makes isActive false, so every loop and pause ends. The socket and REST
    // client are closed, and all open signals become DATA_GAP. run() also calls this on exit. A
    // second call finds no open signals and only repeats the non-fresh paper events.
    override fun close() {
        stopped = true
        connected = false
        socket?.close()
        client.close()
        synchronized(lock) { invalidateAll() }
    }

    // Blocks the calling thread until the feed stops or alive() turns false. It returns early,
    // without starting any thread, when no symbol passed validation.
    fun run() {
        if (!isActive) return
        if (markets.isEmpty()) {
            FeedState.error = "نماد معتبر نوبیتکس انتخاب نشده است"
            return
        }
        FeedState.signalNote =
            "قیمت از دفتر سفارش نوبیتکس؛ سیگنال پس از بسته‌شدن کندل و تأیید تازگی قیمت"
        // The snapshot and history threads loop on isActive themselves and end on their own after
        // close().
        Thread({ snapshots() }, "rasad-nobitex-view").start()
        Thread({ historyLoop() }, "rasad-nobitex-history").start()
        try {
        // Reconnect backoff. It starts at 2 s, doubles after each failed connection (2, 4, 8, 16,
        // 30 s) and is capped at 30 s. It returns to 2 s as soon as a connect reply arrives.
        var delayMillis = 2_000L
        while (isActive) {
            val candidate = MarketSocket()
            socket = candidate
            try {
                FeedState.transport = "در حال اتصال مستقیم به نوبیتکس"
                val started = SystemClock.elapsedRealtime()
                candidate.connect("ws.nobitex.ir", "/connection/websocket", "نوبیتکس WebSocket")
                if (!isActive) return
                FeedState.rtt = SystemClock.elapsedRealtime() - started
                // Subscription ids from a previous connection must not match replies on this one.
                pendingSubscriptions.clear()
                // Sends the connect command with id 1. receive() answers its reply by subscribing
                // every market.
                candidate.sendText(JSONObject().put("connect", JSONObject()).put("id", 1).toString())
                while (isActive) {
                    val text = candidate.readText()
                    if (!isActive) break
                    // Stamped before the frame is processed, so freshLive checks made while
                    // handling this frame count it as received.
                    lastFrameAt = SystemClock.elapsedRealtime()
                    for (message in NobitexProtocol.messages(text)) receive(message, candidate)
                    if (connected) delayMillis = 2_000L
                }
            } catch (exception: Exception) {
                // Errors raised after shutdown are not reported. Every exception ends this
                // connection, including those thrown by receive() on protocol problems.
                if (isActive) FeedState.error = FeedErrors.describe(exception, "نوبیتکس")
            } finally {
                // Clearing the stream state forces the next connection to subscribe again and
                // re-establish the offset. A null scanner makes historyLoop bootstrap again, and
                // invalidateAll closes every open signal as DATA_GAP.
                connected = false
                candidate.close()
                socket = null
                synchronized(lock) {
                    markets.values.forEach {
                        it.subscribed = false
                        it.positioned = false
                        it.liveBook = false
                        it.offset = 0
                        it.scanner = null
                        it.lastScanned = 0L
                        it.note = "رصد پیوسته قطع شد؛ در انتظار اتصال و بازیابی کندل"
                    }
                    invalidateAll()
                }
            }
            if (!isActive) break
            // Between connections, REST quotes are polled about every 2 s plus request time until
            // the backoff delay runs out. With an 8 s delay that is roughly four rounds. REST
            // quotes pass tick=false, so they refresh prices but never make a market live.
            val stopAt = SystemClock.elapsedRealtime() + delayMillis
            do {
                try { restQuotes() } catch (exception: Exception) {
                    if (isActive) FeedState.error = FeedErrors.describe(exception, "نوبیتکس REST")
                }
                pause(2_000L)
            } while (isActive && SystemClock.elapsedRealtime() < stopAt)
            delayMillis = (delayMillis * 2).coerceAtMost(30_000L)
        }
        } finally {
            close()
        }
    }

    // Runs on the socket thread and recognises frames by shape: an empty ping, an error reply, the
    // connect reply, a subscribe reply, or a push. Throwing IOException is how this method asks
    // run() to reconnect.
    private fun receive(message: JSONObject, activeSocket: MarketSocket) {
        // An empty frame is the server ping and is answered with {}. Each market also gets a
        // heartbeat paper event with its current freshness.
        if (message.length() == 0) {
            activeSocket.sendText("{}")
            synchronized(lock) {
                markets.values.forEach { market ->
                    paperEvent(market, System.currentTimeMillis(), false, freshLive(market))
                }
            }
            return
        }
        if (message.has("error")) {
            // An error whose id matches no pending subscription, such as a rejected connect, fails
            // the whole connection.
            val channel = pendingSubscriptions.remove(message.optInt("id"))
            val error = message.optJSONObject("error")
            if (channel == null) throw IOException("نوبیتکس اتصال را نپذیرفت (${error?.optInt("code") ?: 0})")
            // A rejected order-book channel disables only that market. A rejected candle channel
            // only sets a chart message, because REST history still feeds the chart.
            if (channel.startsWith("public:orderbook-")) {
                val marketSymbol = channel.removePrefix("public:orderbook-")
                synchronized(lock) {
                    markets[marketSymbol]?.let {
                        it.subscribed = false
                        it.note = "اشتراک این نماد در نوبیتکس پذیرفته نشد"
                    }
                }
            } else {
                FeedState.chartError =
                    "کندل زنده این نماد موجود نیست؛ کندل بسته از تاریخچه دریافت می‌شود"
            }
            return
        }
        // On the connect reply, every symbol gets an order-book and a one-minute candle
        // subscription, with ids counting up from 2. For symbols A and B the ids are A book 2, A
        // candle 3, B book 4, B candle 5.
        if (message.optInt("id") == 1 && message.optJSONObject("connect") != null) {
            connected = true
            serial += 1
            FeedState.error = ""
            FeedState.transport = "WebSocket مستقیم · نوبیتکس · قیمت با هر تغییر دفتر سفارش"
            var subscriptionId = 2
            for (symbol in markets.keys) {
                listOf("public:orderbook-$symbol", "public:candle-$symbol-1").forEach { channel ->
                    pendingSubscriptions[subscriptionId] = channel
                    activeSocket.sendText(
                        JSONObject()
                            .put("id", subscriptionId++)
                            .put("subscribe", JSONObject().put("channel", channel))
                            .toString()
                    )
                }
            }
            return
        }
        // Candle subscribe replies are only removed from the pending map. An order-book reply
        // records whether the stream is positioned and uses its offset as the baseline for later
        // sequence checks.
        if (message.optJSONObject("subscribe") != null) {
            val channel = pendingSubscriptions.remove(message.optInt("id")) ?: return
            if (channel.startsWith("public:orderbook-")) {
                synchronized(lock) {
                    markets[channel.removePrefix("public:orderbook-")]?.also { market ->
                        val data = message.getJSONObject("subscribe")
                        market.subscribed = true
                        market.positioned = data.optBoolean("positioned") &&
                            data.has("offset")
                        market.offset = data.optLong("offset")
                        if (!market.positioned) {
                            market.note =
                                "ترتیب پیوسته داده تأیید نشده؛ سیگنال متوقف است"
                        }
                    }
                }
            }
            return
        }
        // Frames that are neither replies nor pushes are ignored.
        val event = message.optJSONObject("push") ?: return
        if (event.has("disconnect")) {
            throw IOException("نوبیتکس اتصال بازار را بست؛ اتصال دوباره")
        }
        val channel = event.optString("channel")
        // Candle pushes are matched by channel name. A bar that opens after the current minute is
        // dropped: at 10:05:42 the current minute is 10:05:00, so a bar stamped 10:06 is ignored.
        if (channel.startsWith("public:candle-") && channel.endsWith("-1")) {
            val symbol = channel
                .removePrefix("public:candle-")
                .removeSuffix("-1")
            // Symbol lookup on the raw map read is safe here because markets never changes after
            // construction.
            val market = markets[symbol] ?: return
            val publication = event.optJSONObject("pub") ?: return
            val bar = NobitexProtocol.candle(NobitexProtocol.publicationData(publication), NobitexApi.priceDivisor(symbol))
            val currentMinute = System.currentTimeMillis() / 60_000L * 60_000L
            if (bar.t > currentMinute) return
            synchronized(lock) {
                if (!isActive) return
                market.liveCandles[bar.t] = bar
                while (market.liveCandles.size > 120) market.liveCandles.pollFirstEntry()
                updateChart(market)
            }
            return
        }
        // Any other push channel is treated as an order book, and unknown symbols are ignored.
        val symbol = channel.removePrefix("public:orderbook-")
        val market = markets[symbol] ?: return
        if (event.has("unsubscribe")) {
            throw IOException("اشتراک بازار $symbol قطع شد؛ اتصال دوباره")
        }
        val publication = event.optJSONObject("pub") ?: return
        // Only full-book publications are handled. A delta would need a base book, so the feed
        // reconnects to get full books again.
        if (publication.optBoolean("delta")) {
            throw IOException("پاسخ تفاضلی بدون درخواست؛ بازیابی دفتر سفارش لازم است")
        }
        val data = NobitexProtocol.publicationData(publication)
        val book = NobitexApi.parseBook(symbol, data)
        // With offset 41 on a positioned stream: 41 is a duplicate and ignored, 42 is accepted,
        // and 40 or a missing offset forces a reconnect. 44 is a gap: open signals become DATA_GAP
        // and the scanner is dropped, but the book is still applied. quote() may mark liveBook
        // again, while new signals wait until historyLoop rebuilds the scanner.
        val sequence = publication.optLong("offset")
        synchronized(lock) {
            if (!isActive || !market.subscribed) return
            if (market.positioned) {
                if (sequence <= 0L) {
                    throw IOException("ترتیب دفتر سفارش نوبیتکس دریافت نشد")
                }
                if (sequence < market.offset) {
                    throw IOException("ترتیب دفتر سفارش نوبیتکس بازنشانی شد؛ اتصال دوباره")
                }
                if (sequence == market.offset) return
                if (sequence != market.offset + 1L) {
                    invalidateMarket(market)
                    market.scanner = null
                    market.lastScanned = 0L
                    market.liveBook = false
                    market.note =
                        "پرش در ترتیب داده؛ نتیجه پوزیشن باز نامعلوم است و کندل‌ها دوباره آماده می‌شوند"
                }
            }
            // Unpositioned streams may carry no offset, so the stored offset only moves forward on
            // positive values.
            if (sequence > 0L) market.offset = sequence
            quote(market, book, true)
        }
    }

    // Always called under lock. tick is true for WebSocket books and false for REST books. It
    // rejects stale or suspicious books, and for live ticks on a fresh market it advances the
    // lifecycle of every open signal of that market.
    private fun quote(market: Market, book: NobitexApi.Book, tick: Boolean) {
        val received = System.currentTimeMillis()
        val receivedMono = SystemClock.elapsedRealtime()
        val old = market.book
        // A book older than the stored one by exchange time is dropped without any event.
        if (old != null && book.updatedMs < old.updatedMs) return
        // An exchange time more than 2 s ahead of the local clock cannot be trusted. For example,
        // updatedMs = received + 2500 closes the market's open signals and clears liveBook.
        if (book.updatedMs - received > 2_000L) {
            invalidateMarket(market)
            market.liveBook = false
            return
        }
        val changed = old == null || old.bid != book.bid || old.ask != book.ask
        // A changed live price that arrived more than 2 s after its exchange time is stored, but
        // it closes open signals and drops the scanner. For example, updatedMs 10:00:00.000
        // received at 10:00:02.500 is a 2500 ms lag.
        if (tick && changed && received - book.updatedMs > 2_000L) {
            invalidateMarket(market)
            market.liveBook = false
            market.scanner = null
            market.lastScanned = 0L
            market.book = book
            market.quoteAt = receivedMono
            market.quoteWall = received
            market.note =
                "تغییر قیمت با تأخیر رسید؛ سیگنال تا قیمت و کندل معتبر متوقف است"
            return
        }
        if (tick && market.positioned) market.liveBook = true
        // An identical book is only a heartbeat. It emits a paper event but does not update the
        // timestamps or count a tick.
        if (
            old != null &&
            book.updatedMs == old.updatedMs &&
            old.bid == book.bid &&
            old.ask == book.ask
        ) {
            if (tick) paperEvent(market, received, true, freshLive(market))
            return
        }
        market.book = book
        market.quoteAt = receivedMono
        market.quoteWall = received
        market.ticks += 1
        if (tick) paperEvent(market, received, true, freshLive(market))
        // Only live ticks on a fresh market move signals, so REST books never trigger entries,
        // stops or targets.
        if (!tick || !freshLive(market)) return
        for (signal in signals.values) {
            if (signal.optString("key") != market.key || !isActive(signal)) continue
            // A long enters at the ask and exits at the bid, and a short does the opposite.
            val long = signal.getString("side") == "BUY"
            val entryLevel = if (long) book.ask else book.bid
            val exitLevel = if (long) book.bid else book.ask
            val stop = signal.getDouble("stop")
            val stopTouched = if (long) exitLevel <= stop else exitLevel >= stop
            val oldStatus = signal.getString("status")
            // For a waiting signal, expiry is checked first, then a stop touch cancels it, and
            // only then is the entry trigger tested.
            if (oldStatus == "WAITING") {
                if (received >= signal.getLong("expires_ms")) signal.put("status", "EXPIRED")
                else if (stopTouched) signal.put("status", "CANCELLED")
                else {
                    val entry = signal.getDouble("entry")
                    val risk = abs(entry - signal.getDouble("stop"))
                    // A LIMIT order triggers when price comes to the entry from the favourable
                    // side. Other orders trigger when price breaks through the entry. With a long
                    // entry at 100, a LIMIT fills at ask 99.8, while any other order needs ask ≥
                    // 100.
                    val triggered = if (signal.getString("order") == "LIMIT") {
                        if (long) entryLevel <= entry else entryLevel >= entry
                    } else if (long) entryLevel >= entry else entryLevel <= entry
                    if (triggered) {
                        val spread = book.ask - book.bid
                        // A fill counts only if the spread is at most 10% of risk and the fill is
                        // within 20% of risk of the entry. With entry 100 and stop 95 (risk 5),
                        // the spread must be ≤ 0.5 and the ask within 99..101, otherwise the
                        // signal is MISSED.
                        val enteredEnvelope = spread <= 0.1 * risk &&
                            abs(entryLevel - entry) <= 0.2 * risk
                        if (enteredEnvelope) {
                            signal
                                .put("status", "ACTIVE")
                                .put("trigger_ms", received)
                                .put("fill_reference", entryLevel)
                        } else signal.put("status", "MISSED")
                    }
                }
            } else {
                // ACTIVE and TP1 signals test the stop before the targets. A stop after TP1 is
                // reported separately so finish() can count the half already taken.
                if (stopTouched) {
                    signal.put("status", if (signal.optBoolean("tp1_hit")) "STOP_AFTER_TP1" else "STOP")
                    finish(signal, received, exitLevel)
                } else {
                    val tp2 = signal.getDouble("tp2")
                    if (if (long) exitLevel >= tp2 else exitLevel <= tp2) {
                        signal.put("status", "TP2").put("tp1_hit", true)
                        // TP2 exits at the target price itself, not at the observed bid or ask.
                        finish(signal, received, signal.getDouble("tp2"))
                    } else {
                        val tp1 = signal.getDouble("tp1")
                        if (if (long) exitLevel >= tp1 else exitLevel <= tp1) {
                            signal.put("status", "TP1").put("tp1_hit", true)
                        }
                    }
                }
            }
            if (oldStatus != signal.getString("status")) {
                signal.put("updated_ms", received)
                // Listeners receive a copy, so the stored signal cannot be changed through them.
                onPosition(JSONObject(signal.toString()))
            }
        }
    }

    // The scanner calls this during feed(), inside historyLoop's locked block. It needs market
    // metadata, a book and a fresh live market, and it turns a setup into a WAITING signal rounded
    // to the tick size.
    private fun onSignal(market: Market, source: BtSignal) {
        val received = System.currentTimeMillis()
        val instrument = market.info ?: return
        // Rounds a price to the market's tick size.
        fun rounded(price: Double): Double = Math.rint(price / instrument.tickSize) * instrument.tickSize
        val book = market.book ?: return
        if (!isActive || !freshLive(market)) return
        val risk = abs(source.entry - source.stop)
        // With tick 1, entry 100 and stop 97 give risk 3, which is at most three ticks and is
        // rejected. With risk 5, a spread of 0.6 exceeds 0.5 and is rejected.
        val riskTooSmall = risk <= instrument.tickSize * 3
        val spreadTooWide = book.ask - book.bid > 0.1 * risk
        if (riskTooSmall || spreadTooWide) {
            market.note = "ستاپ به علت اسپرد یا فاصله کم حد ضرر رد شد"
            return
        }
        // The id includes the source bar time, so re-feeding the same bar for the same strategy
        // and side cannot create a second signal.
        val id = "${market.key}:tf$timeframeMinutes:${source.strategy}:${source.sourceMs}:${source.side}"
        if (id in signals) return
        signals[id] = JSONObject()
            .put("id", id)
            .put("key", market.key)
            .put("signal_key", "${market.key}:tf$timeframeMinutes")
            .put("timeframe_minutes", timeframeMinutes)
            .put("strategy", source.strategy)
            .put("side", if (source.side > 0) "BUY" else "SELL")
            .put("order", source.order)
            .put("entry", rounded(source.entry))
            .put("stop", rounded(source.stop))
            .put("tp1", rounded(source.tp1))
            .put("tp2", rounded(source.tp2))
            .put("status", "WAITING")
            .put("created_ms", received)
            .put("updated_ms", received)
            .put("expires_ms", received + MarketTimeframe.pendingMs(timeframeMinutes))
            .put("bar_t", source.sourceMs)
            .put("demo", false)
            .put("tp1_hit", false)
            .put("quote_unit", instrument.unit)
            .put(
                "reason",
                "قواعد آزمایشی ${source.strategy} روی کندل بسته ${MarketTimeframe.label(timeframeMinutes)} نوبیتکس؛ دریافت ممکن است با تأخیر باشد؛ فروش نقدی صرفاً سناریوی نزولی است"
            )
        onPosition(JSONObject(signals.getValue(id).toString()))
        // Finished signals are removed oldest first only while the map holds more than 100. Open
        // signals are never pruned, so the map can stay above 100.
        val inactive = signals.entries
            .filter { !isActive(it.value) }
            .map { it.key }
        for (key in inactive) {
            if (signals.size <= 100) break
            signals.remove(key)
        }
        market.note = "ستاپ جدید نوبیتکس؛ فقط سیگنال بدون ارسال سفارش"
    }

    // Runs on its own thread. It refreshes metadata, recovers books that are not yet confirmed,
    // pages REST history into bars, and builds or feeds each market's scanner.
    private fun historyLoop() {
        // loaded holds the serial of the last completed pass, and -1 forces the first pass.
        var loaded = -1
        var passEndedAt = 0L
        var metadataAt = 0L
        while (isActive) {
            val now = SystemClock.elapsedRealtime()
            val activeSerial = serial
            // A pass runs immediately after a new connection (serial changed). Otherwise it runs
            // about every 15 s, with passEndedAt holding the end time of the last pass.
            if (loaded == activeSerial && now - passEndedAt < 15_000L) {
                pause(250L)
                continue
            }
            val errors = mutableListOf<String>()
            // Market metadata is loaded on the first pass, then reloaded at most
            // once a minute while some market still lacks it.
            val metadataDue = metadataAt == 0L || (markets.values.any { it.info == null } &&
                now - metadataAt >= 60_000L)
            if (metadataDue) {
                try {
                    val metadata = client.options()
                    synchronized(lock) {
                        markets.values.forEach { market ->
                            market.info = metadata[market.symbol]
                            if (market.info == null) {
                                market.note = "این نماد در فهرست فعلی نوبیتکس نیست"
                            }
                        }
                    }
                } catch (exception: Exception) {
                    errors += FeedErrors.describe(exception, "مشخصات نوبیتکس")
                }
                // The time is recorded even when the request fails, so a failed load is retried no
                // sooner than a minute later.
                metadataAt = now
            }

            for (market in markets.values) {
                if (!isActive) return
                try {
                    // For a positioned stream without a confirmed book, a REST snapshot is fetched
                    // outside the lock. It is applied only if the same connection and subscription
                    // still hold afterwards.
                    if (connected) {
                        synchronized(lock) {
                            if (market.subscribed && market.positioned && !market.liveBook) market
                            else null
                        }?.let { pending ->
                            val snapshot = client.book(pending.symbol)
                            synchronized(lock) {
                                if (
                                    isActive &&
                                    connected &&
                                    activeSerial == serial &&
                                    pending.subscribed &&
                                    pending.positioned
                                ) {
                                    quote(pending, snapshot, false)
                                    // liveBook is set only when both the snapshot and the stored
                                    // book are at most 2 s ahead of the local clock.
                                    val maximumLead = 2_000L
                                    if (
                                        snapshot.updatedMs <=
                                        System.currentTimeMillis() + maximumLead &&
                                        pending.book?.updatedMs?.let {
                                            it <= System.currentTimeMillis() + maximumLead
                                        } == true
                                    ) pending.liveBook = true
                                }
                            }
                        }
                    }
                    // Start of the current minute, used as the end of the history window.
                    val windowEnd = System.currentTimeMillis() / 60_000L * 60_000L
                    val bootstrap = synchronized(lock) { market.scanner == null }
                    // Bootstrap loads the timeframe's history; later passes fetch only
                    // bars after the last scanned one, at most 500 minutes back.
                    val historyStart = synchronized(lock) {
                        if (bootstrap) {
                            windowEnd - historyMinutes * 60_000L
                        } else {
                            (windowEnd - 30_000_000L)
                                .coerceAtLeast(market.lastScanned + 60_000L)
                        }
                    }
                    val fetched = ArrayList<BtBar>()
                    var chunkStart = historyStart
                    // Requests span at most 499 minutes. With historyMinutes 1500 that gives pages
                    // of 499, 499, 499 and 3 minutes, which is four requests.
                    while (isActive && chunkStart < windowEnd) {
                        val chunkEnd = minOf(
                            windowEnd,
                            chunkStart + 499L * 60_000L
                        )
                        val chunk = client.historyPage(market.symbol, chunkStart, chunkEnd)
                        fetched += chunk
                        chunkStart = chunkEnd
                        if (bootstrap) {
                            synchronized(lock) {
                                market.note =
                                    "آماده‌سازی ${MarketTimeframe.label(timeframeMinutes)}؛ ${(chunkStart - historyStart) / 60_000L} از ${(windowEnd - historyStart) / 60_000L} دقیقه تاریخچه"
                            }
                        }
                    }
                    synchronized(lock) {
                        if (!isActive) return
                        // Bars with the same open time are overwritten, so pages that overlap
                        // earlier ones do not duplicate bars.
                        fetched.forEach { market.bars[it.t] = it }
                        while (market.bars.size > historyMinutes + 500) {
                            market.bars.pollFirstEntry()
                        }
                        updateChart(market)
                        val tick = market.info?.tickSize ?: 0.0
                        // Scanners are built and fed only on the connection this pass started
                        // with, and only once a positive tick size is known.
                        if (connected && activeSerial == serial && tick > 0.0) {
                            if (market.scanner == null) {
                                val created = SignalScanner(
                                    BtSettings(
                                        tickSize = tick,
                                        timeframeMinutes = timeframeMinutes
                                    ),
                                    { onSignal(market, it) },
                                    { strategy, side ->
                                        signals.values.none {
                                            it.optString("key") == market.key &&
                                                it.optString("strategy") == strategy &&
                                                it.optString("side") ==
                                                (if (side > 0) "BUY" else "SELL") &&
                                                isActive(it)
                                        }
                                    }
                                )
                                // On bootstrap every stored bar is fed as not fresh, so older bars
                                // only warm up the scanner.
                                market.bars.values.forEach { bar ->
                                    created.feed(bar, false)
                                    market.lastScanned = bar.t
                                }
                                market.scanner = created
                                market.note = readiness(created)
                            } else {
                                val received = System.currentTimeMillis()
                                // Only bars after lastScanned are fed. A bar is fresh only if it
                                // is the minute that just closed and is observed within a minute
                                // of its close. With windowEnd 10:05, bar 10:04 received at
                                // 10:05:20 has a 20 s lag and is fresh, while bar 10:03 is not.
                                fetched.forEach { bar ->
                                    if (bar.t <= market.lastScanned) return@forEach
                                    val observationLag = received - (bar.t + 60_000L)
                                    val fresh =
                                        observationLag in 0L..60_000L &&
                                        bar.t == windowEnd - 60_000L
                                    market.scanner!!.feed(bar, fresh && freshLive(market))
                                    market.lastScanned = bar.t
                                }
                                market.note = readiness(market.scanner!!)
                            }
                        }
                    }
                    if (fetched.isEmpty() && synchronized(lock) { market.bars.isEmpty() }) {
                        errors += "برای ${market.symbol} تاریخچه در این بازه موجود نیست"
                    }
                } catch (exception: Exception) {
                    errors += FeedErrors.describe(exception, "کندل ${market.symbol}")
                }
            }
            if (isActive) {
                // Each pass replaces the chart error, so an error-free pass clears it.
                FeedState.chartError = errors.joinToString("\n")
                FeedState.signalNote = if (!connected) {
                    "وب‌سوکت برقرار نیست؛ دریافت REST فقط نمایش قیمت است و سیگنال متوقف است"
                } else {
                    "استراتژی‌ها روی ${MarketTimeframe.label(timeframeMinutes)}؛ بررسی کندل حدود هر ۱۵ ثانیه + تأخیر شبکه و نوبت نمادها؛ رصد دفتر سفارش پیوسته است"
                }
            }
            passEndedAt = SystemClock.elapsedRealtime()
            // loaded is updated only if no reconnect happened during the pass, so a mid-pass
            // reconnect triggers another pass at once.
            if (activeSerial == serial) loaded = activeSerial
            pause(250L)
        }
    }

    // Chooses the market note from the scanner's base and context readiness, in that order.
    private fun readiness(scanner: SignalScanner): String =
        if (!scanner.baseReady) {
            "آماده‌سازی ${MarketTimeframe.label(timeframeMinutes)}: ${scanner.baseBars} از ۲۵ کندل پیوسته؛ سیگنال هنوز آماده نیست"
        } else if (!scanner.contextReady) {
            "${MarketTimeframe.label(timeframeMinutes)} آماده؛ زمینه Pro-BTB: ${scanner.contextBars} از ۲۵ کندل؛ این استراتژی هنوز آماده نیست"
        } else {
            "کندل ${MarketTimeframe.label(timeframeMinutes)} و زمینه آماده؛ انتظار ستاپ تازه"
        }

    // Called only between WebSocket connections. Each market is tried on its own. If every market
    // fails, the first error is thrown; partial failures are listed in the error state.
    private fun restQuotes() {
        val started = SystemClock.elapsedRealtime()
        var success = 0
        val errors = ArrayList<String>()
        for (market in markets.values) {
            if (!isActive) return
            try {
                val book = client.book(market.symbol)
                synchronized(lock) {
                    quote(market, book, false)
                    success++
                }
            } catch (exception: Exception) {
                errors += FeedErrors.describe(exception, market.symbol)
            }
        }
        FeedState.rtt = SystemClock.elapsedRealtime() - started
        if (success <= 0) {
            throw IOException(errors.firstOrNull() ?: "قیمت نوبیتکس دریافت نشد")
        }
        FeedState.transport =
            "REST پشتیبان نوبیتکس · حداقل ۲ ثانیه + تأخیر شبکه · سیگنال متوقف"
        FeedState.error = errors.joinToString("\n")
    }

    // Builds each snapshot under the lock and publishes it outside the lock about every 100 ms. On
    // the way it closes or expires signals by the clock, so this happens even when no ticks
    // arrive.
    private fun snapshots() {
        while (isActive) {
            val now = System.currentTimeMillis()
            val monotonic = SystemClock.elapsedRealtime()
            val message = synchronized(lock) {
                val rows = JSONArray()
                markets.values.forEach { market ->
                    if (market.paperFresh && !freshLive(market)) paperEvent(market, now, false, false)
                    val age = age(market, now, monotonic)
                    signals.values.forEach { signal ->
                        if (signal.optString("key") == market.key && isActive(signal)) {
                            // While the market is not live, any open signal becomes DATA_GAP.
                            // Otherwise a WAITING signal past its expiry becomes EXPIRED even
                            // without a tick.
                            if (!freshLive(market)) invalidate(signal, now)
                            else if (
                                signal.optString("status") == "WAITING" &&
                                now >= signal.optLong("expires_ms")
                            ) {
                                signal.put("status", "EXPIRED")
                                signal.put("updated_ms", now)
                                onPosition(JSONObject(signal.toString()))
                            }
                        }
                    }
                    val quote = market.book?.let {
                        JSONObject()
                            .put("bid", it.bid)
                            .put("ask", it.ask)
                            .put("received_ms", market.quoteWall)
                            .put("exchange_ms", it.updatedMs)
                    }
                    // Falls back to the API's symbol-based unit and label when metadata has not
                    // loaded.
                    val unit = market.info?.unit ?: NobitexApi.unit(market.symbol)
                    val label = market.info?.label ?: NobitexApi.label(market.symbol)
                    rows.put(
                        JSONObject()
                            .put("key", market.key)
                            .put("symbol", market.symbol)
                            .put("provider", "nobitex")
                            .put("timeframe_minutes", timeframeMinutes)
                            .put("digits", market.info?.digits ?: if (market.symbol.endsWith("IRT")) 0 else 4)
                            .put("tick_size", market.info?.tickSize ?: 0)
                            .put("quote_unit", unit)
                            .put("label", label)
                            .put("market_label", label)
                            .put("quote", quote ?: JSONObject.NULL)
                            .put("age_ms", age)
                            .put("quote_age_ms", age)
                            .put("transport_age_ms", if (lastFrameAt > 0L)
                                (monotonic - lastFrameAt).coerceAtLeast(0L) else 999_999L)
                            .put("fresh", freshLive(market))
                            .put("connected", connected && market.subscribed)
                            .put("tick_count", market.ticks)
                            .put("ready", market.scanner?.baseReady == true)
                            .put("context_ready", market.scanner?.contextReady == true)
                            .put("demo", false)
                            .put("engine_us", 0)
                            .put("note", market.note)
                    )
                }
                val outgoing = JSONArray()
                // Deep copies, newest first, so receivers cannot change the stored signals.
                signals.values.toList().asReversed().forEach { outgoing.put(JSONObject(it.toString())) }
                JSONObject()
                    .put("server_ms", now)
                    .put("markets", rows)
                    .put("signals", outgoing)
                    .put("providers", JSONObject().put("nobitex", FeedState.transport))
                    .put("mode", "nobitex")
            }
            if (isActive) publish(message)
            pause(100L)
        }
    }

    // Returns 999_999 when there is no book or the exchange time is more than 2 s ahead of now.
    // Otherwise it returns the larger of the local age and the exchange age: received 300 ms ago
    // with an exchange time 1200 ms old gives 1200.
    private fun age(market: Market, now: Long, monotonic: Long): Long {
        val book = market.book ?: return 999_999L
        if (book.updatedMs - now > 2_000L) {
            return 999_999L
        }
        return maxOf(0L, monotonic - market.quoteAt, now - book.updatedMs)
    }

    // A market is live only if every link is intact: connected, subscribed, positioned, book
    // confirmed, and a frame seen within 35 s. That is the same limit reported as
    // observation_gap_limit_ms.
    private fun freshLive(market: Market): Boolean =
        connected &&
            market.subscribed &&
            market.positioned &&
            market.liveBook &&
            market.book != null &&
            lastFrameAt > 0L &&
            SystemClock.elapsedRealtime() - lastFrameAt <=
            35_000L

    // Called under lock. A rebuild within 500 ms of the last one is skipped and not queued; the
    // next candle push or history pass redraws the chart. The bar count scales with the timeframe,
    // for example 605 one-minute bars for a 5-minute chart.
    private fun updateChart(market: Market) {
        val monotonic = SystemClock.elapsedRealtime()
        if (monotonic - market.chartAt < 500L) return
        market.chartAt = monotonic
        val rows = JSONArray()
        // Only the most recent bars that the chart can show are used.
        val limited = TreeMap<Long, BtBar>()
        market.bars.descendingMap().values
            .take(timeframeMinutes * 121)
            .forEach { limited[it.t] = it }
        // Live WebSocket candles only fill minutes that the REST history lacks.
        market.liveCandles.forEach { (minute, bar) -> limited.putIfAbsent(minute, bar) }
        val currentMinute = System.currentTimeMillis() / 60_000L * 60_000L
        MarketTimeframe.chart(limited.values, timeframeMinutes, currentMinute).forEach { chart ->
            val bar = chart.bar
            rows.put(
                JSONObject()
                    .put("t", bar.t)
                    .put("o", bar.o)
                    .put("h", bar.h)
                    .put("l", bar.l)
                    .put("c", bar.c)
                    .put("v", 0)
                    .put("closed", chart.closed)
                    .put("timeframe_minutes", timeframeMinutes)
            )
        }
        // Published charts are keyed by the market's key.
        if (isActive) FeedState.charts[market.key] = rows
    }

    // Does nothing until the market has a book. It records the freshness it reports in paperFresh,
    // and reports the exchange time as null when it is unknown.
    private fun paperEvent(
        market: Market,
        received: Long,
        tick: Boolean,
        fresh: Boolean
    ) {
        val book = market.book ?: return
        market.paperFresh = fresh
        val event = JSONObject()
            .put("key", market.key)
            .put("timeframe_minutes", timeframeMinutes)
            .put("received_ms", received)
            .put("quote_event", tick)
            .put("fresh", fresh)
            .put("connected", connected)
            .put("observation_gap_limit_ms", 35_000)
            .put("source_time_known", book.updatedMs > 0L)
            .put(
                "quote",
                JSONObject()
                    .put("bid", book.bid)
                    .put("ask", book.ask)
                    .put("received_ms", market.quoteWall)
                    .put("exchange_ms", book.updatedMs.takeIf { it > 0L } ?: JSONObject.NULL)
            )
        onQuote(event)
    }

    // WAITING, ACTIVE and TP1 are the open states. Every other status is final.
    private fun isActive(signal: JSONObject): Boolean =
        signal.optString("status") in listOf("WAITING", "ACTIVE", "TP1")

    // Computes the result in R, where risk is measured from the planned entry and the gain from
    // the fill. Signals that never filled get no result. With entry 100, stop 95, fill 100, TP1 at
    // 105 and exit 110: half at TP1 gives 0.5, half at exit gives 0.5 × 2, for 1.5R.
    private fun finish(signal: JSONObject, received: Long, exit: Double) {
        signal.put("finished_ms", received).put("exit_reference", exit)
        val risk = abs(signal.optDouble("entry") - signal.optDouble("stop"))
        val entry = signal.optDouble("fill_reference", 0.0)
        if (
            signal.optLong("trigger_ms") <= 0L ||
            risk <= 0.0 ||
            !risk.isFinite() ||
            entry <= 0.0 ||
            !entry.isFinite()
        ) return
        val direction = if (signal.optString("side") == "BUY") 1.0 else -1.0
        val remaining = (exit - entry) * direction / risk
        val result = if (signal.optBoolean("tp1_hit")) {
            (signal.getDouble("tp1") - entry) * 0.5 * direction / risk + 0.5 * remaining
        } else remaining
        signal.put("result_r", result)
    }

    // DATA_GAP is final and carries a null result, because the outcome cannot be known without
    // continuous data.
    private fun invalidate(signal: JSONObject, now: Long) {
        signal
            .put("status", "DATA_GAP")
            .put("updated_ms", now)
            .put("finished_ms", now)
            .put("result_r", JSONObject.NULL)
        onPosition(JSONObject(signal.toString()))
    }

    // Sends a non-fresh paper event, then closes every open signal of this market only.
    private fun invalidateMarket(market: Market) {
        paperEvent(market, System.currentTimeMillis(), false, false)
        signals.values.forEach { signal ->
            if (signal.optString("key") == market.key && isActive(signal)) {
                invalidate(signal, System.currentTimeMillis())
            }
        }
    }

    private fun invalidateAll() {
        markets.values.forEach { paperEvent(it, System.currentTimeMillis(), false, false) }
        signals.values.forEach { if (isActive(it)) invalidate(it, System.currentTimeMillis()) }
    }

    // Sleeps in slices of up to 100 ms, so a stop is noticed within about 100 ms. An interrupt
    // ends the pause early.
    private fun pause(milliseconds: Long) {
        var left = milliseconds
        while (isActive && left > 0L) {
            try {
                Thread.sleep(minOf(left, 100L))
            } catch (_: InterruptedException) {
                return
            }
            left -= 100L
        }
    }
}
