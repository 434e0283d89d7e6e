/*
 * Keeps one in-memory paper-trading account tied to a single market, timeframe and feed source,
 * drives its LivePaperEngine from feed signals and quotes, and persists it through LivePaperStore.
 * start checks the request against stored preferences and the latest FeedState snapshot, freezes
 * any running account, and commits a fresh one. signal, quote and snapshot filter incoming data
 * for that account, update the engine, then call save; disconnected and heartbeat record gaps. A
 * mismatch in source, timeframe, demo flag or processing lag freezes the engine, and freezing
 * always force-saves. Every public function is @Synchronized on the object, so engine and
 * save-timestamp updates never interleave.
 */
package com.elvelix.rasad

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LivePaperController {
    /**
     * State of the running account; savedAt throttles unforced saves, and remoteQuoteIdentity and
     * remoteQuoteMs let snapshot spot repeated or backwards remote quotes.
     */
    private data class Runtime(
        val id: String, val market: String, val tf: Int, val source: String,
        val created: Long, val engine: LivePaperEngine, var savedAt: Long = 0L,
        var remoteQuoteIdentity: String = "", var remoteQuoteMs: Long = 0L,
    )

    /**
     * Null until start succeeds; freeze leaves it in place, so later calls see a runtime whose
     * engine is no longer ACTIVE.
     */
    private var currentRuntime: Runtime? = null
    /**
     * Set when save fails, cleared by start, and echoed in every account JSON as storage_error.
     */
    @Volatile var error: String = ""; private set
    /**
     * Event types that reduce open lots in save's per-position bookkeeping, while ENTRY adds lots.
     */
    private val EXIT_TYPES = setOf("TP1", "TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT")

    @Synchronized
    fun start(context: Context, marketKey: String, timeframeMinutes: Int, settings: AccountSettings): String {
        settings.validate()
        require(marketKey.contains(':') && marketKey.length <= 100) { "نماد معتبر انتخاب کنید" }
        require(timeframeMinutes in listOf(1, 5, 15, 30, 60, 240)) { "تایم‌فریم معتبر نیست" }
        val source = configuredSource(context)
        // The stored timeframe preference defaults to 1, so with no preference saved only 1-minute
        // accounts pass.
        require(context.getSharedPreferences("rasad", Context.MODE_PRIVATE).getInt("timeframe_minutes", 1) == timeframeMinutes) {
            "تایم‌فریم حساب باید با تایم‌فریم رصد بازار برابر باشد"
        }
        if (source.startsWith("direct")) {
            // "direct" means binance and "direct:x" means x, so source "direct:nobitex" accepts
            // "nobitex:BTCIRT" and rejects "binance:BTCUSDT".
            val provider = if (source == "direct") "binance" else source.removePrefix("direct:")
            require(marketKey.startsWith("$provider:")) { "منبع حساب باید با منبع انتخاب‌شده بازار برابر باشد" }
        }
        val now = System.currentTimeMillis()
        // A missing snapshot yields an empty array, leaving found false so the require after the
        // loop fails.
        val rows = FeedState.snapshot?.optJSONArray("markets") ?: JSONArray()
        var found = false
        for (index in 0 until rows.length()) {
            val market = rows.optJSONObject(index) ?: continue
            if (market.optString("key") != marketKey) continue
            require(!market.optBoolean("demo") && !FeedState.demo) { "حساب زنده روی داده نمونه ساخته نمی‌شود" }
            require(market.optInt("timeframe_minutes", 1) == timeframeMinutes) { "بازار هنوز با تایم‌فریم انتخابی آماده نشده است" }
            found = true
            // The USDT suffix is checked first, so "nobitex:BTCUSDT" gives USDT and
            // "nobitex:BTCIRT" gives TOMAN.
            val derivedCurrency = when {
                marketKey.endsWith("USDT") -> "USDT"
                marketKey.startsWith("nobitex:") && marketKey.endsWith("IRT") -> "TOMAN"
                marketKey.startsWith("trendo:") && marketKey.endsWith("USD") -> "USD"
                else -> ""
            }
            // Prefers currency_profit, then quote_unit, and uses the key-derived currency only
            // when both are blank.
            val quoteCurrency = market.optString("currency_profit").ifBlank { market.optString("quote_unit").ifBlank { derivedCurrency } }
            require(quoteCurrency.isNotBlank()) { "واحد سود این نماد مشخص نیست؛ مشخصات قرارداد منبع را دریافت کنید" }
            // Both sides go through currency(), so an account in "Toman" matches a symbol quoted
            // in "IRT".
            require(quoteCurrency.isBlank() || currency(settings.currency) == currency(quoteCurrency)) {
                "واحد حساب باید با واحد قیمت/سود نماد یکسان باشد: $quoteCurrency"
            }
        }
        require(found) { "ابتدا منبع و نماد حساب را در بازار متصل کنید" }
        val store = LivePaperStore(context)
        // The previous account is frozen and force-saved before being replaced; if the new commit
        // below throws, currentRuntime still points at that frozen account.
        currentRuntime?.let { freeze(context, "NEW_ACCOUNT_CREATED", now) }
        val id = UUID.randomUUID().toString()
        val runtime = Runtime(id, marketKey, timeframeMinutes, source, now,
            LivePaperEngine(settings, now, timeframeMinutes))
        // The new account is stored with no positions or events before it becomes current.
        store.commit(account(runtime, now), emptyList(), emptyList())
        currentRuntime = runtime
        // Counts the initial commit as a save, so unforced saves in the next 2 seconds are skipped
        // when nothing is pending.
        runtime.savedAt = now
        error = ""
        return id
    }

    @Synchronized
    fun status(context: Context): JSONObject? = currentRuntime?.let { account(it, System.currentTimeMillis()) }
        ?: LivePaperStore(context).current()

    @Synchronized
    fun stop(context: Context) = freeze(context, "USER_PAUSED", System.currentTimeMillis())

    @Synchronized
    fun signal(context: Context, source: String, data: JSONObject, observedMs: Long = System.currentTimeMillis()) {
        val runtime = currentRuntime ?: return
        // Signals for another source, market or timeframe, demo signals, or any signal while the
        // engine is not ACTIVE are ignored rather than freezing the account.
        if (runtime.engine.state != "ACTIVE" || source != runtime.source ||
            data.optString("key") != runtime.market || data.optBoolean("demo") ||
            data.optInt("timeframe_minutes", 1) != runtime.tf) return
        // A DATA_GAP is treated as a gap only after a quote has arrived or while a setup is
        // WAITING; otherwise it falls through to register like any other signal.
        if (data.optString("status") == "DATA_GAP" &&
            (runtime.engine.lastReceiptMs > 0L || runtime.engine.records.values.any { it.position.signal.status == "WAITING" })) {
            runtime.engine.gap(observedMs, "SOURCE_DATA_GAP")
            save(context, runtime, observedMs, force = true)
            return
        }
        register(runtime, data, observedMs)
        save(context, runtime, observedMs, force = false)
    }

    @Synchronized
    fun acceptsQuote(source: String, marketKey: String): Boolean =
        currentRuntime?.let { it.engine.state == "ACTIVE" && it.source == source && it.market == marketKey } == true

    @Synchronized
    fun quote(context: Context, source: String, market: JSONObject) {
        val runtime = currentRuntime ?: return
        if (runtime.engine.state != "ACTIVE" || source != runtime.source || market.optString("key") != runtime.market) return
        // Uses the feed's receipt time when given, otherwise the current time.
        val received = market.optLong("received_ms", System.currentTimeMillis())
        if (market.optInt("timeframe_minutes", 1) != runtime.tf) return freeze(context, "TIMEFRAME_CHANGED", received)
        if (market.optBoolean("demo")) return freeze(context, "DEMO_DATA", received)
        // Clamped to 1 to 60 seconds: 500 becomes 1000, 90000 becomes 60000, missing gives 3000.
        val limit = market.optLong("observation_gap_limit_ms", 3000L).coerceIn(1_000L, 60_000L)
        // Freezes when processing lags receipt by more than the clamped limit, stamping the freeze
        // with the current time.
        if (System.currentTimeMillis() - received > limit) return freeze(context, "PROCESSING_DELAY", System.currentTimeMillis())
        // connected defaults to true, so only an explicit false or a missing fresh flag marks the
        // quote stale.
        val fresh = market.optBoolean("fresh") && market.optBoolean("connected", true)
        // A non-quote update carries no prices, so only continuity is checked.
        if (!market.optBoolean("quote_event", true)) {
            runtime.engine.verifyContinuity(received, fresh, limit)
        } else {
            val quote = market.optJSONObject("quote")
            // A missing quote object passes NaN bid and ask and a zero exchange time.
            runtime.engine.quote(received, quote?.optLong("exchange_ms", 0) ?: 0,
                quote?.optDouble("bid", Double.NaN) ?: Double.NaN,
                quote?.optDouble("ask", Double.NaN) ?: Double.NaN, fresh, limit)
        }
        save(context, runtime, received, force = false)
    }

    @Synchronized
    fun snapshot(context: Context, source: String, data: JSONObject,
                 receivedMs: Long = System.currentTimeMillis(), executeQuotes: Boolean = true) {
        val runtime = currentRuntime ?: return
        if (runtime.engine.state != "ACTIVE") return
        if (source != runtime.source) return freeze(context, "SOURCE_CHANGED", receivedMs)
        if (data.optBoolean("demo")) return freeze(context, "DEMO_DATA", receivedMs)
        val rows = data.optJSONArray("markets") ?: return
        var market: JSONObject? = null
        for (index in 0 until rows.length())
            // If several rows share the key, the last one wins.
            rows.optJSONObject(index)?.let { if (it.optString("key") == runtime.market) market = it }
        val selected = market ?: return freeze(context, "MARKET_NOT_WATCHED", receivedMs)
        if (selected.optBoolean("demo")) return freeze(context, "DEMO_DATA", receivedMs)
        // Unlike quote, this lag check uses a fixed 3 seconds rather than the market's limit.
        if (System.currentTimeMillis() - receivedMs > 3_000L) return freeze(context, "PROCESSING_DELAY", System.currentTimeMillis())
        // Falls back to the snapshot-level timeframe, then to 1.
        val marketTf = selected.optInt("timeframe_minutes", data.optInt("timeframe_minutes", 1))
        if (marketTf != runtime.tf) return freeze(context, "TIMEFRAME_CHANGED", receivedMs)
        val signals = data.optJSONArray("signals") ?: JSONArray()
        for (index in 0 until signals.length()) {
            val signal = signals.optJSONObject(index) ?: continue
            if (signal.optString("key") == runtime.market && signal.optInt("timeframe_minutes", 1) == runtime.tf &&
                !signal.optBoolean("demo")) register(runtime, signal, receivedMs)
        }
        // With executeQuotes false only signals are registered; prices and continuity are left
        // alone.
        if (executeQuotes) {
            val quote = selected.optJSONObject("quote")
            val fresh = selected.optBoolean("fresh") && selected.optBoolean("connected", true) && quote != null
            val limit = selected.optLong("observation_gap_limit_ms", 3000L).coerceIn(1_000L, 60_000L)
            val sourceMs = quote?.optLong("received_ms", 0L) ?: 0L
            // Combines receipt time, exchange time, bid and ask; optDouble without a default
            // yields NaN for a missing price.
            val identity = if (quote == null) "" else buildString {
                append(sourceMs).append('|').append(quote.optLong("exchange_ms", 0L)).append('|')
                    .append(quote.optDouble("bid")).append('|').append(quote.optDouble("ask"))
            }
            when {
                // remoteQuoteMs starts at 0, so the first fresh quote can never count as reversed.
                fresh && sourceMs > 0L && sourceMs < runtime.remoteQuoteMs ->
                    runtime.engine.gap(receivedMs, "QUOTE_TIME_REVERSED")
                // An identical repeat of the last applied quote only refreshes continuity and is
                // not priced again.
                fresh && sourceMs > 0L && identity == runtime.remoteQuoteIdentity ->
                    runtime.engine.verifyContinuity(receivedMs, true, limit)
                // A new quote is remembered before being applied, so its exact repeat hits the
                // branch above.
                fresh && sourceMs > 0L -> {
                    runtime.remoteQuoteIdentity = identity
                    runtime.remoteQuoteMs = sourceMs
                    runtime.engine.quote(receivedMs, quote?.optLong("exchange_ms", 0) ?: 0,
                        quote?.optDouble("bid", Double.NaN) ?: Double.NaN,
                        quote?.optDouble("ask", Double.NaN) ?: Double.NaN,
                        true, limit, sourceMs)
                }
                else -> runtime.engine.verifyContinuity(receivedMs, false, limit)
            }
        }
        save(context, runtime, receivedMs, force = false)
    }

    @Synchronized
    fun disconnected(context: Context, why: String = "FEED_DISCONNECTED") {
        val runtime = currentRuntime ?: return
        val now = System.currentTimeMillis()
        // Records the gap whatever the engine state is.
        runtime.engine.gap(now, why)
        save(context, runtime, now, force = true)
    }

    @Synchronized
    fun heartbeat(context: Context, now: Long = System.currentTimeMillis()) {
        val runtime = currentRuntime ?: return
        // Example: last receipt 10000, limit 3000, now 13500 gives a QUOTE_RECEIVE_GAP; nothing
        // fires while a quote is still awaited.
        if (runtime.engine.state == "ACTIVE" && !runtime.engine.awaitingQuote &&
            runtime.engine.lastReceiptMs > 0L && now - runtime.engine.lastReceiptMs > runtime.engine.observationGapLimitMs) {
            runtime.engine.gap(now, "QUOTE_RECEIVE_GAP")
            save(context, runtime, now, force = true)
        }
    }

    @Synchronized
    fun viewForMarket(context: Context, marketKey: String, timeframeMinutes: Int, sourceFilter: String? = null): JSONObject? {
        val runtime = currentRuntime?.takeIf {
            it.market == marketKey && it.tf == timeframeMinutes && (sourceFilter == null || it.source == sourceFilter)
        }
        // Without a matching running account the stored view is returned, which may be null.
        if (runtime == null) return LivePaperStore(context).viewForMarket(marketKey, timeframeMinutes, sourceFilter)
        val positions = JSONArray()
        var historyCount = 0
        // Walks records in reverse iteration order; open positions and WAITING setups are never
        // dropped, and a NaN lot count counts as closed.
        for (record in runtime.engine.records.values.toList().asReversed()) {
            // Closed positions are capped at the 30 most recent.
            if (!(record.position.remainingLots > 0.0) && record.position.signal.status != "WAITING") {
                if (historyCount++ >= 30) continue
            }
            positions.put(position(runtime, record))
        }
        return JSONObject().put("account", account(runtime, System.currentTimeMillis())).put("positions", positions)
    }

    @Synchronized
    fun latestForMarket(context: Context, marketKey: String, timeframeMinutes: Int): JSONObject? {
        currentRuntime?.takeIf { it.market == marketKey && it.tf == timeframeMinutes }?.let { runtime ->
            save(context, runtime, System.currentTimeMillis(), force = true)
            return LivePaperStore(context).report(runtime.id)
        }
        val store = LivePaperStore(context)
        // Takes the first stored account for the market and timeframe, whatever its source.
        val account = store.accountList().firstOrNull {
            it.optString("market_key") == marketKey && it.optInt("timeframe_minutes", 1) == timeframeMinutes
        } ?: return null
        return store.report(account.getString("id"))
    }

    private fun position(runtime: Runtime, record: LivePaperEngine.Setup) =
        LivePaperJson.position(record, runtime.market, runtime.tf).put("floating_pnl",
            if (record.position.remainingLots > 0.0) runtime.engine.ledger.floating(record.position) else 0.0)
            .put("valuation_ms", runtime.engine.ledger.timeMs)

    private fun register(runtime: Runtime, signal: JSONObject, now: Long) {
        // Signals with any side other than BUY or SELL are skipped.
        val side = when (signal.optString("side")) { "BUY" -> 1; "SELL" -> -1; else -> return }
        val createdMs = signal.optLong("created_ms")
        runtime.engine.register(signal.optString("id"), BtSignal(signal.optString("strategy"), side, signal.optString("order"),
            signal.optDouble("entry"), signal.optDouble("stop"), signal.optDouble("tp1"), signal.optDouble("tp2"),
            createdMs, signal.optLong("bar_t"), timeframeMinutes = runtime.tf), signal.optLong("expires_ms", createdMs + runtime.tf * 5L * 60_000L),
            now, sourceStatus = signal.optString("status", "WAITING"))
    }

    private fun freeze(context: Context, why: String, now: Long) {
        val runtime = currentRuntime ?: return
        runtime.engine.freeze(now, why)
        save(context, runtime, now, force = true)
    }

    private fun account(runtime: Runtime, now: Long) = JSONObject().put("id", runtime.id).put("market_key", runtime.market)
        .put("source", runtime.source).put("timeframe_minutes", runtime.tf).put("created_ms", runtime.created)
        .put("updated_ms", now).put("last_quote_ms", runtime.engine.lastQuoteMs)
        .put("last_received_ms", runtime.engine.lastReceiptMs).put("awaiting_quote", runtime.engine.awaitingQuote)
        .put("state", runtime.engine.state).put("reason", runtime.engine.reason)
        .put("settings", LivePaperJson.settings(runtime.engine.settings)).put("snapshot", LivePaperJson.snapshot(runtime.engine.ledger.snapshot()))
        .put("last_bid", runtime.engine.ledger.bid).put("last_ask", runtime.engine.ledger.bid + runtime.engine.ledger.spread)
        .put("valuation_ms", runtime.engine.ledger.timeMs).put("storage_error", error)

    private fun save(context: Context, runtime: Runtime, now: Long, force: Boolean) {
        val records = runtime.engine.dirtyRecords()
        val events = runtime.engine.pendingEvents()
        // Example: savedAt 10000 with nothing pending skips an unforced save at 11500 but writes
        // at 12000.
        if (!force && records.isEmpty() && events.isEmpty() && now - runtime.savedAt < 2_000L) return
        try {
            val positions = runtime.engine.records.values.associateBy { it.position.id }
            // Net cash and open lots per position as they stood before the pending events.
            val currentNet = events.groupBy { it.positionId }.mapValues { row -> row.value.sumOf { it.netCash } }
            // Example: netCash 50 with pending events of 20 and 30 starts at 0, then reports 20
            // and 50.
            val running = positions.mapValues { it.value.position.netCash - (currentNet[it.key] ?: 0.0) }.toMutableMap()
            // Example: remaining 0 with pending ENTRY 1, TP1 0.5, TP2 0.5 starts at 0+1-1 = 0,
            // steps to 1, 0.5, 0, and only TP2 is marked closed.
            val remainingByPosition = positions.mapValues { record ->
                record.value.position.remainingLots +
                    events.filter { it.positionId == record.key && it.type in EXIT_TYPES }.sumOf { it.lots } -
                    events.filter { it.positionId == record.key && it.type == "ENTRY" }.sumOf { it.lots }
            }.toMutableMap()
            // Events are folded in order, so each payload carries the running totals as of that
            // event.
            val payloads = events.map { event ->
                val position = positions[event.positionId]
                running[event.positionId] = (running[event.positionId] ?: 0.0) + event.netCash
                remainingByPosition[event.positionId] = (remainingByPosition[event.positionId] ?: 0.0) +
                    when (event.type) { "ENTRY" -> event.lots; in EXIT_TYPES -> -event.lots; else -> 0.0 }
                LivePaperJson.event(event).put("account_id", runtime.id).put("key", runtime.market)
                    .put("timeframe_minutes", runtime.tf).put("currency", runtime.engine.settings.currency)
                    .put("signal_id", position?.signalId ?: "").put("position_net_pnl", running[event.positionId])
                    .put("position_closed", event.type in EXIT_TYPES && (remainingByPosition[event.positionId] ?: 0.0) < 1e-8)
            }
            val notifications = LivePaperStore(context).commit(account(runtime, now), records.map { position(runtime, it) }, payloads)
            // The engine is marked committed only after the store succeeds, so dirty records and
            // pending events stay queued for the next save otherwise.
            runtime.engine.committed()
            runtime.savedAt = now
            PaperEventBus.publish(notifications)
        } catch (failure: Exception) {
            error = "ذخیره حساب زنده ناموفق بود؛ ادامه حساب متوقف شد: ${failure.message ?: "خطای حافظه"}"
            // Freezes the engine directly instead of via freeze, which would save again, then
            // rethrows so callers see the failure.
            runtime.engine.freeze(now, "STORAGE_ERROR")
            throw failure
        }
    }

    private fun configuredSource(context: Context): String {
        val store = context.getSharedPreferences("rasad", Context.MODE_PRIVATE)
        if (store.getString("feed_mode", "direct") == "engine")
            // In engine mode the source is built from the stored url, empty when unset.
            return PositionJournal.engineSource(store.getString("url", "") ?: "")
        // An unset or unknown provider falls back to nobitex.
        return when (store.getString("direct_provider", "nobitex")) {
            "trendo" -> "direct:trendo"; "binance" -> "direct"; else -> "direct:nobitex"
        }
    }

    /**
     * Maps aliases to one code so comparisons ignore case and spelling; other values are only
     * trimmed and upper-cased.
     */
    private fun currency(value: String) = when (value.trim().uppercase(Locale.US)) {
        "USDT", "تتر" -> "USDT"; "TOMAN", "TMN", "تومان", "IRT" -> "TOMAN"; "USD", "دلار" -> "USD"
        else -> value.trim().uppercase(Locale.US)
    }
}
