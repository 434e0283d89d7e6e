/*
 * Runs simulated paper trades from trading signals. register validates a signal, stores it as a
 * row under a SHA-256 identity, and indexes it by its source/key scope while it is live. The quote
 * calls check per-scope feed continuity, then move live rows from WAITING to OPEN, PARTIAL and
 * CLOSED, or end them as CANCELLED, EXPIRED, SKIPPED or UNKNOWN. Each change adds the row id to a
 * dirty set, and entries and exits append trade events; callers read dirtyRows and pendingEvents
 * and then call committed. heartbeat and recover end rows when time passes with no quotes or after
 * a restart.
 */
package com.elvelix.rasad

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * restoredRows are deep-copied, so later changes to the caller's objects do not reach the engine.
 * defaultNotional and feePercent are checked in init and apply only to rows registered afterwards.
 */
class AutoPaperEngine(
    restoredRows: List<JSONObject> = emptyList(),
    defaultNotional: Double = 1000.0,
    feePercent: Double = 0.0
) {
    /**
     * Continuity state for one scope. receipt is the receive time of the last accepted quote, and
     * 0 means none since creation or the last gap. sourceTime is that quote's exchange time, limit
     * is the largest allowed gap in ms, and packet fingerprints the last quote so exact repeats
     * can be dropped.
     */
    private data class Stream(
        var receipt: Long = 0L,
        var sourceTime: Long = 0L,
        var limit: Long = 8_000L,
        var packet: String = ""
    )

    /**
     * Keyed by auto_id; insertion order keeps allRows in restore and registration order. Rows are
     * never removed, so terminal rows stay here.
     */
    private val rows = LinkedHashMap<String, JSONObject>()
    /**
     * Maps each scope to the ids of its rows in a LIVE status. Quotes, expiry and gaps touch only
     * rows listed here, and terminal removes ids from it.
     */
    private val live = LinkedHashMap<String, LinkedHashSet<String>>()
    private val streams = mutableMapOf<String, Stream>()
    /**
     * Currency profiles per scope, merged by setMarket.
     */
    private val markets = mutableMapOf<String, JSONObject>()
    /**
     * Ids of rows changed since the last committed call.
     */
    private val changed = LinkedHashSet<String>()
    private val events = ArrayList<JSONObject>()

    var defaultNotional: Double = defaultNotional
        private set
    var feePercent: Double = feePercent
        private set

    init {
        // Throws IllegalArgumentException when the constructor values are out of range, before any
        // row is restored.
        setDefaults(defaultNotional, feePercent)
        restoredRows.forEach { raw ->
            val row = copy(raw)
            // Prefers auto_id and falls back to id. Rows lacking an identity, source or key are
            // dropped without error.
            val identity = row.optString("auto_id", row.optString("id"))
            val source = row.optString("source")
            val key = row.optString("key")
            if (identity.isBlank() || source.isBlank() || key.isBlank()) return@forEach
            // Both fields are written so later getString("auto_id") calls cannot fail on rows that
            // only had id.
            row.put("auto_id", identity).put("id", identity)
            rows[identity] = row
            // Restored rows are not marked as changed. No stream state is restored, so live rows
            // have no continuity baseline until recover or a gap ends them.
            if (LIVE.contains(row.optString("status"))) {
                live.getOrPut(scope(row.optString("source"), row.optString("key"))) { linkedSetOf() }
                    .add(identity)
            }
        }
    }

    fun setDefaults(notional: Double, feePercent: Double) {
        // Accepted ranges are notional in (0, 1e12] and fee in [0, 10] percent; NaN and infinities
        // fail isFinite.
        require(notional.isFinite() && notional > 0.0 && notional <= 1e12) { "Invalid comparison amount" }
        require(feePercent.isFinite() && feePercent in 0.0..10.0) { "Invalid fee percent" }
        defaultNotional = notional
        this.feePercent = feePercent
    }

    /**
     * Returns false for rejected input, demo signals or an already known identity. Returns true
     * whenever a row is stored, even if it ends as SKIPPED or EXPIRED at once.
     */
    fun register(source: String, signal: JSONObject, receivedMs: Long): Boolean {
        if (source.isBlank() || signal.optString("key").isBlank() ||
            signal.optString("id", signal.optString("signal_id")).isBlank() ||
            signal.optBoolean("demo") || receivedMs <= 0L
        ) return false

        val key = signal.optString("key")
        val timeframe = signal.optInt("timeframe_minutes", 1)
        val originalSignal = signal.optString("id", signal.optString("signal_id"))
        // The identity is deterministic, so a re-sent signal with the same source, key, timeframe
        // and id gets the same id and is refused.
        val id = identity(source, key, timeframe, originalSignal)
        if (rows.containsKey(id)) return false

        // A missing created_ms gives 0, which later fails the observed-while-waiting check.
        val createdMs = signal.optLong("created_ms")
        val side = signal.optString("side")
        // The default expiry is five bars after creation. For example, timeframe 15 gives
        // created_ms + 60_000 * 15 * 5 = created_ms + 4_500_000 ms.
        val row = JSONObject()
            .put("schema", 1)
            .put("id", id).put("auto_id", id)
            .put("source", source)
            .put("signal_id", originalSignal)
            .put("key", key)
            .put("timeframe_minutes", timeframe)
            .put("strategy", signal.optString("strategy"))
            .put("side", side)
            .put("order", signal.optString("order"))
            .put("created_ms", createdMs)
            .put("received_ms", receivedMs)
            .put("updated_ms", receivedMs)
            .put("trigger_ms", 0).put("finished_ms", 0).put("valuation_ms", 0)
            .put("expires_ms", signal.optLong("expires_ms", createdMs + 60_000L * timeframe * 5L))
            .put("status", "WAITING").put("reason", "")
            .put("notional", defaultNotional)
            .put("budget", defaultNotional).put("invested_notional", 0.0)
            .put("fee_percent", feePercent)
            .put("entry_price", JSONObject.NULL).put("fill_reference", JSONObject.NULL)
            .put("exit_price", JSONObject.NULL).put("exit_reference", JSONObject.NULL)
            .put("quantity", 0.0).put("remaining_quantity", 0.0)
            .put("remaining_fraction", 0.0).put("tp1_hit", false)
            .put("gross_pnl", 0.0).put("fees", 0.0).put("realized_pnl", 0.0)
            .put("unrealized_pnl", JSONObject.NULL).put("floating_pnl", JSONObject.NULL)
            .put("total_pnl", JSONObject.NULL).put("return_pct", JSONObject.NULL)
            .put("net_pnl", JSONObject.NULL).put("demo", false).put("comparison", true)
        // Missing or non-finite levels are stored as JSON null; optDouble then reads NaN, which
        // fails validation.
        ORDERED_LEVELS.forEach { row.put(it, signal.number(it)) }
        // A stored market profile for this scope takes precedence over currency fields on the
        // signal itself, unless it holds none.
        applyCurrency(row, markets[scope(source, key)]?.takeIf { it.length() > 0 } ?: signal)
        rows[id] = row
        changed.add(id)

        // An unknown side gives 0, which makes every ordering product below 0 and the setup
        // invalid.
        val sign = direction(row)
        // Example: BUY with entry 100, stop 95, tp1 110 and tp2 110 passes, since tp2 may equal
        // tp1. SELL with entry 100 and stop 105 gives (100-105)*-1 = 5 > 0 and passes.
        val valid = timeframe in ALLOWED_TIMEFRAMES &&
            row.optString("strategy").isNotBlank() &&
            row.optString("order") in ORDER_TYPES &&
            ORDERED_LEVELS.all { row.optDouble(it).isFinite() && row.optDouble(it) > 0.0 } &&
            (row.optDouble("entry") - row.optDouble("stop")) * sign > 0.0 &&
            (row.optDouble("tp1") - row.optDouble("entry")) * sign > 0.0 &&
            (row.optDouble("tp2") - row.optDouble("tp1")) * sign >= 0.0
        if (!valid) {
            terminal(row, "SKIPPED", receivedMs, "INVALID_SETUP")
            return true
        }
        // The signal must reach the engine 0 to 30 s after its creation and still carry status
        // WAITING. A receive time earlier than created_ms also fails.
        val signalObservedWaiting = createdMs > 0L &&
            receivedMs - createdMs in 0L..30_000L &&
            signal.optString("status") == "WAITING"
        if (!signalObservedWaiting) {
            terminal(row, "SKIPPED", receivedMs, "SIGNAL_NOT_OBSERVED_WHILE_WAITING")
            return true
        }
        if (receivedMs >= row.optLong("expires_ms")) {
            terminal(row, "EXPIRED", receivedMs, "ENTRY_WINDOW_EXPIRED")
            return true
        }
        // This is the only place a new row enters the live index; invalid or ended rows never do.
        live.getOrPut(scope(source, key)) { linkedSetOf() }.add(id)
        return true
    }

    /**
     * Blank values and the literal "null" never overwrite profile fields. Only WAITING rows
     * re-derive their currency, so open positions keep the currency they entered with.
     */
    fun setMarket(source: String, market: JSONObject) {
        val key = market.optString("key")
        if (key.isBlank() || source.isBlank()) return
        val profile = markets.getOrPut(scope(source, key)) { JSONObject() }
        listOf("currency_profit", "quote_currency", "quote_unit").forEach { name ->
            val value = market.optString(name)
            if (value.isNotBlank() && value != "null") profile.put(name, value)
        }
        live[scope(source, key)].orEmpty().forEach { id ->
            val row = rows[id] ?: return@forEach
            if (row.optString("status") != "WAITING") return@forEach
            val before = row.optString("currency") + "|" + row.optString("quote_currency")
            applyCurrency(row, profile)
            // The row is marked changed only when its currency pair actually differs.
            if (before != row.optString("currency") + "|" + row.optString("quote_currency")) changed.add(id)
        }
    }

    fun quote(source: String, market: JSONObject) {
        // The currency profile is updated before any price handling, even for ticks with no price.
        setMarket(source, market)
        val key = market.optString("key")
        val receivedMs = market.optLong("received_ms")
        val gapLimitMs = market.optLong("observation_gap_limit_ms", 8_000L)
        // fresh must be explicitly true, while connected defaults to true. Demo feeds always count
        // as broken.
        val feedIntact = market.optBoolean("fresh") &&
            market.optBoolean("connected", true) &&
            !market.optBoolean("demo")
        // A tick flagged as not a quote event only proves the feed is alive; it carries no prices.
        if (!market.optBoolean("quote_event", true)) {
            verifyContinuity(source, key, receivedMs, feedIntact, gapLimitMs)
            return
        }
        val quote = market.optJSONObject("quote") ?: JSONObject()
        quote(
            source,
            key,
            quote.optDouble("bid"),
            quote.optDouble("ask"),
            quote.optLong("exchange_ms"),
            receivedMs,
            feedIntact,
            gapLimitMs,
            quote.optLong("received_ms", receivedMs)
        )
    }

    /**
     * Except for late or repeated packets, every rejection goes through gap. That cancels WAITING
     * rows, turns OPEN and PARTIAL rows to UNKNOWN, and resets the stream.
     */
    fun quote(source: String, key: String, bid: Double, ask: Double, sourceMs: Long, receivedMs: Long, fresh: Boolean, gapLimitMs: Long = 8_000L, evidenceMs: Long = receivedMs) {
        if (source.isBlank() || key.isBlank() || receivedMs <= 0L) return
        var stream = streams.getOrPut(scope(source, key)) { Stream() }
        // The limit is clamped to 1 to 60 s; for example 500 becomes 1_000.
        stream.limit = gapLimitMs.coerceIn(1_000L, 60_000L)
        // A delivery older than the last accepted receipt is ignored without breaking the stream.
        if (receivedMs < stream.receipt) return
        if (!fresh || !bid.isFinite() || !ask.isFinite() || bid <= 0.0 || ask <= 0.0 || ask < bid) {
            gap(source, key, receivedMs, "FEED_DISCONNECTED")
            return
        }
        // Exchange time may lead receipt by up to 2 s of clock skew and lag it by at most the
        // limit.
        if (sourceMs > 0 && (receivedMs - sourceMs < -2_000L || receivedMs - sourceMs > stream.limit)) {
            gap(source, key, receivedMs, "STALE_SOURCE_QUOTE")
            return
        }
        if (evidenceMs <= 0 || evidenceMs > receivedMs + 2_000L || receivedMs - evidenceMs > stream.limit) {
            gap(source, key, receivedMs, "STALE_QUOTE_EVIDENCE")
            return
        }
        // Example: receipt 10_000, limit 8_000 and this quote at 18_500 is a gap. gap has already
        // ended the scope's live rows; continuing lets this quote seed the new stream.
        if (stream.receipt > 0 && receivedMs - stream.receipt > stream.limit) {
            gap(source, key, receivedMs, "QUOTE_RECEIVE_GAP")
            // gap() replaced the stream state; continue with the fresh one
            stream = streams.getValue(scope(source, key))
            stream.limit = gapLimitMs.coerceIn(1_000L, 60_000L)
        }
        // An exchange timestamp that goes backwards counts as broken continuity.
        if (stream.sourceTime > 0 && sourceMs > 0 && sourceMs < stream.sourceTime) {
            gap(source, key, receivedMs, "QUOTE_TIME_REVERSED")
            return
        }
        val packet = "$sourceMs|$evidenceMs|$bid|$ask"
        // An exact repeat is dropped and does not advance receipt, so repeats cannot keep a stream
        // alive past its limit.
        if (packet == stream.packet) return
        stream.packet = packet
        stream.receipt = receivedMs
        stream.sourceTime = sourceMs

        // Expiry runs before fills, so a row past its window is not filled by this quote.
        expire(source, key, receivedMs)
        // The set is copied because terminal removes ids from it during the loop.
        live[scope(source, key)].orEmpty().toList().forEach { id ->
            val row = rows[id] ?: return@forEach
            val sign = direction(row)
            // Longs exit at the bid and enter at the ask; shorts do the reverse.
            val exit = if (sign > 0) bid else ask
            if (row.optString("status") == "WAITING") {
                // A quote whose evidence predates the signal cannot fill it.
                if (evidenceMs < row.optLong("created_ms")) return@forEach
                val fill = if (sign > 0) ask else bid
                // Example: BUY with stop 95 and a bid of 94.9 gives (94.9 - 95) * 1 < 0, so the
                // row is cancelled.
                val stopAlreadyCrossed = (exit - row.getDouble("stop")) * sign <= 0.0 ||
                    (sign * (fill - row.getDouble("stop")) <= 0.0)
                if (stopAlreadyCrossed) {
                    terminal(row, "CANCELLED", receivedMs, "STOP_PASSED_BEFORE_ENTRY")
                    return@forEach
                }
                // LIMIT fills at or better than entry and STOP fills at or beyond it. Example: BUY
                // LIMIT with entry 100 and ask 99.8 fills at 99.8 with quantity 1000 / 99.8 ≈
                // 10.02.
                val touched = if (row.getString("order") == "LIMIT") {
                    (fill - row.getDouble("entry")) * sign <= 0.0
                } else {
                    (fill - row.getDouble("entry")) * sign >= 0.0
                }
                if (touched) {
                    // If the fill price is already at tp1, the trade is skipped rather than
                    // entered after its target.
                    val targetCrossedBeforeFill =
                        (fill - row.getDouble("tp1")) * sign >= 0.0
                    if (targetCrossedBeforeFill) {
                        terminal(row, "SKIPPED", receivedMs, "TARGET_PASSED_BEFORE_ENTRY")
                        return@forEach
                    }
                    val quantity = row.getDouble("notional") / fill
                    if (!quantity.isFinite() || quantity <= 0.0) {
                        terminal(row, "SKIPPED", receivedMs, "INVALID_QUANTITY")
                        return@forEach
                    }
                    enter(row, fill, quantity, receivedMs)
                } else {
                    return@forEach
                }
            } else if (row.optString("status") in OPEN) {
                // The stop is checked first, so a quote past both the stop and a target closes at
                // the stop.
                if ((exit - row.getDouble("stop")) * sign <= 0.0) {
                    close(row, row.getDouble("remaining_quantity"), exit, receivedMs, if (row.optBoolean("tp1_hit")) "STOP_AFTER_TP1" else "STOP")
                } else {
                    // TP1 closes half of the original quantity once. TP2 can close the rest on the
                    // same quote. Example: quantity 10 with exit past tp2 gives TP1 closing 5,
                    // then TP2 closing 5, and the row is CLOSED.
                    if (!row.optBoolean("tp1_hit") && (exit - row.getDouble("tp1")) * sign >= 0.0) {
                        close(row, row.getDouble("quantity") * 0.5, exit, receivedMs, "TP1")
                    }
                    if (row.optString("status") in OPEN && (exit - row.getDouble("tp2")) * sign >= 0.0) {
                        close(row, row.getDouble("remaining_quantity"), exit, receivedMs, "TP2")
                    }
                }
            }
            // Marking after the exits values only the quantity still held.
            if (row.optString("status") in OPEN) mark(row, exit, receivedMs)
        }
    }

    /**
     * Continuity check for ticks without prices. Unlike quote, it expires rows before the
     * freshness test and only advances receipt.
     */
    fun verifyContinuity(source: String, key: String, receivedMs: Long, fresh: Boolean, gapLimitMs: Long = 8_000L) {
        if (source.isBlank() || key.isBlank() || receivedMs <= 0L) return
        val stream = streams.getOrPut(scope(source, key)) { Stream() }
        stream.limit = gapLimitMs.coerceIn(1_000L, 60_000L)
        if (receivedMs < stream.receipt) return
        expire(source, key, receivedMs)
        if (!fresh) {
            gap(source, key, receivedMs, "FEED_DISCONNECTED")
            return
        }
        if (stream.receipt > 0 && receivedMs - stream.receipt > stream.limit) {
            gap(source, key, receivedMs, "QUOTE_RECEIVE_GAP")
            return
        }
        stream.receipt = receivedMs
    }

    fun heartbeat(now: Long) {
        // A snapshot is iterated because gap replaces entries in streams. Example: receipt 10_000,
        // limit 8_000 and now 18_001 triggers QUOTE_RECEIVE_GAP.
        streams.toMap().forEach { (scoped, state) ->
            val separator = scoped.indexOf('\u0000')
            if (separator < 0) return@forEach
            val source = scoped.substring(0, separator)
            val key = scoped.substring(separator + 1)
            expire(source, key, now)
            if (state.receipt > 0 && now - state.receipt > state.limit) gap(source, key, now, "QUOTE_RECEIVE_GAP")
        }
        // Covers scopes that have live rows but no stream entry, so their waiting rows still
        // expire.
        live.keys.toList().forEach { scoped ->
            val separator = scoped.indexOf('\u0000')
            if (separator >= 0) expire(scoped.substring(0, separator), scoped.substring(separator + 1), now)
        }
    }

    /**
     * Public, so callers can end a scope directly. The fresh Stream has receipt 0, so the next
     * quote is not measured against the old receipt.
     */
    fun gap(source: String, key: String, now: Long, reason: String) {
        live[scope(source, key)].orEmpty().toList().forEach { id ->
            val row = rows[id] ?: return@forEach
            when (row.optString("status")) {
                "PARTIAL", "OPEN" -> {
                    terminal(row, "UNKNOWN", now, reason)
                    // Floating values are cleared because the last mark no longer reflects a known
                    // price; realized_pnl is kept.
                    row.put("unrealized_pnl", JSONObject.NULL).put("floating_pnl", JSONObject.NULL)
                        .put("total_pnl", JSONObject.NULL).put("return_pct", JSONObject.NULL)
                        .put("net_pnl", JSONObject.NULL)
                }
                "WAITING" -> terminal(row, "CANCELLED", now, reason)
            }
        }
        streams[scope(source, key)] = Stream()
    }

    /**
     * Ends every live row in every scope with reason PROCESS_RESTART, since continuity across the
     * restart cannot be shown.
     */
    fun recover(now: Long) {
        live.keys.toList().forEach { scoped ->
            val separator = scoped.indexOf('\u0000')
            if (separator >= 0) gap(scoped.substring(0, separator), scoped.substring(separator + 1), now, "PROCESS_RESTART")
        }
    }

    /**
     * All three readers return deep copies, so callers cannot change internal state through them.
     */
    fun allRows(): List<JSONObject> = rows.values.map(::copy)
    fun dirtyRows(): List<JSONObject> = changed.mapNotNull { rows[it]?.let(::copy) }
    fun pendingEvents(): List<JSONObject> = events.map(::copy)
    /**
     * Clears both buffers. Anything changed between reading them and this call is cleared without
     * being read.
     */
    fun committed() {
        changed.clear()
        events.clear()
    }

    private fun enter(row: JSONObject, price: Double, quantity: Double, now: Long) {
        // The entry fee is charged on the notional and realized_pnl starts at minus that fee.
        // Example: notional 1000 at 0.1% gives fee 1.0 and realized -1.0.
        val fee = row.getDouble("notional") * row.getDouble("fee_percent") / 100.0
        row.put("status", "OPEN").put("trigger_ms", now).put("updated_ms", now)
            .put("entry_price", price).put("fill_reference", price)
            .put("invested_notional", row.getDouble("notional")).put("quantity", quantity)
            .put("remaining_quantity", quantity).put("remaining_fraction", 1.0)
            .put("fees", fee).put("realized_pnl", -fee).put("reason", "ENTRY")
            .put("entry_slippage_pct", (price - row.getDouble("entry")) / row.getDouble("entry") * 100.0)
        changed.add(row.getString("auto_id"))
        event(row, "ENTRY", now, price, quantity, 0.0, fee, -fee, false)
    }

    private fun close(row: JSONObject, requested: Double, price: Double, now: Long, type: String) {
        val remainingBefore = row.getDouble("remaining_quantity")
        // The request is clamped to what is held; a zero result adds no event and no change.
        val quantity = requested.coerceIn(0.0, remainingBefore)
        if (quantity <= 0.0) return
        // Example: BUY entry_price 100 closing 5 at 110 with a 0.1% fee gives gross 50, fee 0.55
        // and net 49.45.
        val gross = (price - row.getDouble("entry_price")) * direction(row) * quantity
        val fee = price * quantity * row.getDouble("fee_percent") / 100.0
        val net = gross - fee
        var remaining = remainingBefore - quantity
        // A remainder below 1e-10 of the original quantity counts as zero, so float residue cannot
        // leave a row PARTIAL forever.
        if (remaining <= row.getDouble("quantity") * 1e-10) remaining = 0.0
        val closed = remaining == 0.0
        row.put("remaining_quantity", remaining).put("remaining_fraction", remaining / row.getDouble("quantity"))
            .put("gross_pnl", row.getDouble("gross_pnl") + gross).put("fees", row.getDouble("fees") + fee)
            .put("realized_pnl", row.getDouble("realized_pnl") + net)
            .put("exit_price", price).put("exit_reference", price).put("last_exit_ms", now).put("updated_ms", now)
            .put("reason", type)
        if (type == "TP1") row.put("tp1_hit", true)
        // terminal also drops the row from the live index, so it gets no further quotes.
        if (closed) {
            terminal(row, "CLOSED", now, type)
            row.put("unrealized_pnl", 0.0).put("floating_pnl", 0.0)
                .put("total_pnl", row.getDouble("realized_pnl"))
                .put("net_pnl", row.getDouble("realized_pnl"))
                .put("return_pct", row.getDouble("realized_pnl") / row.getDouble("notional") * 100.0)
        } else {
            row.put("status", "PARTIAL")
        }
        changed.add(row.getString("auto_id"))
        event(row, type, now, price, quantity, gross, fee, net, closed)
    }

    private fun mark(row: JSONObject, price: Double, now: Long) {
        // Profit is signed by direction and applies only to the remaining quantity; return_pct is
        // taken over the full notional.
        val floating = (price - row.getDouble("entry_price")) * direction(row) * row.getDouble("remaining_quantity")
        val total = row.getDouble("realized_pnl") + floating
        row.put("last_price", price).put("valuation_ms", now).put("updated_ms", now)
            .put("unrealized_pnl", floating).put("floating_pnl", floating)
            .put("total_pnl", total).put("return_pct", total / row.getDouble("notional") * 100.0)
        changed.add(row.getString("auto_id"))
    }

    /**
     * Lots and financing are always 0, and the account id is derived from the source.
     */
    private fun event(row: JSONObject, type: String, now: Long, price: Double, quantity: Double, gross: Double, fee: Double, net: Double, closed: Boolean) {
        events.add(
            JSONObject()
                .put("auto_id", row.getString("auto_id"))
                .put("position_id", row.getString("auto_id"))
                .put("account_id", "auto:" + row.getString("source"))
                .put("source", row.getString("source"))
                .put("signal_id", row.getString("signal_id"))
                .put("key", row.getString("key"))
                .put("timeframe_minutes", row.getInt("timeframe_minutes"))
                .put("strategy", row.getString("strategy"))
                .put("side", row.getString("side"))
                .put("currency", row.getString("currency"))
                .put("quote_currency", row.getString("quote_currency"))
                .put("type", type).put("time_ms", now)
                .put("price", price).put("quantity", quantity).put("lots", 0.0)
                .put("gross_pnl", gross).put("fee", fee).put("financing", 0.0)
                .put("net_cash", net).put("position_net_pnl", row.getDouble("realized_pnl"))
                .put("position_closed", closed).put("demo", false).put("comparison", true)
        )
    }

    private fun expire(source: String, key: String, now: Long) {
        live[scope(source, key)].orEmpty().toList().forEach { id ->
            val row = rows[id] ?: return@forEach
            // A row expires when the current time reaches expires_ms exactly, not only once it is
            // past it.
            if (row.optString("status") == "WAITING" && now >= row.optLong("expires_ms")) {
                terminal(row, "EXPIRED", now, "ENTRY_WINDOW_EXPIRED")
            }
        }
    }

    /**
     * Ended rows stay in rows for persistence but leave the live index, so quotes, gaps and expiry
     * skip them afterwards.
     */
    private fun terminal(row: JSONObject, status: String, now: Long, reason: String) {
        row.put("status", status).put("reason", reason).put("finished_ms", now).put("updated_ms", now)
        val identity = row.getString("auto_id")
        changed.add(identity)
        live[scope(row.getString("source"), row.getString("key"))]?.remove(identity)
    }

    private fun applyCurrency(row: JSONObject, profile: JSONObject) {
        val key = row.optString("key").uppercase(Locale.ROOT)
        // The explicit choice takes currency_profit first, then quote_currency, then quote_unit.
        // In register the profile may be the signal itself.
        val explicit = profile.optString("currency_profit").ifBlank { profile.optString("quote_currency").ifBlank { profile.optString("quote_unit") } }
        // A new row has no quote_currency yet, so this fallback matters only when setMarket
        // re-derives an existing row.
        val fromSignal = row.optString("quote_currency").takeIf { it.isNotBlank() && it != "UNKNOWN" }.orEmpty()
        // Falls back to the key suffix; for example "btcirt" becomes BTCIRT and maps to TOMAN.
        val derived = when { key.endsWith("USDT") -> "USDT"; key.endsWith("USD") -> "USD"; key.endsWith("IRT") -> "TOMAN"; else -> "UNKNOWN" }
        val quote = explicit.ifBlank { fromSignal.ifBlank { derived } }.uppercase(Locale.ROOT).let {
            // Local-language and alternative labels are normalized to TOMAN, USD or USDT.
            when(it) { "تومان","IRT","TMN" -> "TOMAN"; "دلار" -> "USD"; "تتر" -> "USDT"; else -> it }
        }
        // Any quote other than USDT or USD is reported as USD_BENCH and flagged benchmark-only;
        // for example TOMAN gives NORMALIZED_RETURN_BENCHMARK.
        row.put("quote_currency", quote)
            .put("currency", when (quote) { "USDT" -> "USDT"; "USD" -> "USD"; else -> "USD_BENCH" })
            .put("benchmark_only", quote !in setOf("USDT", "USD"))
            .put("comparison_basis", if (quote in setOf("USDT", "USD")) "QUOTE_NOTIONAL" else "NORMALIZED_RETURN_BENCHMARK")
    }

    private fun direction(row: JSONObject): Int = when (row.optString("side")) {
        "BUY" -> 1; "SELL" -> -1; else -> 0
    }

    /**
     * Non-finite or missing values become JSON null so the stored row never holds NaN.
     */
    private fun JSONObject.number(name: String): Any = optDouble(name).takeIf { it.isFinite() } ?: JSONObject.NULL
    /**
     * The string round trip gives a deep copy with no shared nested objects.
     */
    private fun copy(source: JSONObject): JSONObject = JSONObject(source.toString())
    // Source and market key joined by a NUL separator
    private fun scope(source: String, key: String) = "$source\u0000$key"
    // Length-prefixed fields keep the hashed input unambiguous
    private fun identity(source: String, key: String, timeframe: Int, signal: String): String {
        // Example: source "ab" and key "c" start the payload as "2:ab1:c:". The result is 64
        // lowercase hex characters.
        val payload = "${source.length}:$source${key.length}:$key:$timeframe:${signal.length}:$signal"
        return MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    companion object {
        /**
         * OPEN is the subset of LIVE that holds a position; WAITING rows are live but hold none.
         */
        private val OPEN = setOf("OPEN", "PARTIAL")
        private val LIVE = setOf("WAITING", "OPEN", "PARTIAL")
        private val ORDERED_LEVELS = listOf("entry", "stop", "tp1", "tp2")
        private val ALLOWED_TIMEFRAMES = listOf(1, 5, 15, 30, 60, 240)
        private val ORDER_TYPES = listOf("LIMIT", "STOP")
    }
}
