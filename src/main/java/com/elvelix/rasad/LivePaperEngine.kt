/*
 * Paper-trades signals for one timeframe against a live bid/ask stream, passing fills, closes and
 * notes to an AccountLedger and tracking which setups changed. Callers register setups and then
 * feed quotes, plus optional continuity checks. Each valid quote marks the ledger, rolls the day
 * over if needed, then walks every setup to fill, stop, take profit, expire or cancel it. A bad
 * quote or a receive gap cancels waiting setups, or freezes the account if the ledger holds
 * positions. Changed ids and ledger events pile up until committed() clears both, so read
 * dirtyRecords and pendingEvents first.
 */
package com.elvelix.rasad

import kotlin.math.abs

/** Paper-trades live signals; signals created before the account never enter it. */
class LivePaperEngine(
    val settings: AccountSettings,
    val createdMs: Long,
    val timeframeMinutes: Int,
) {
    data class Setup(val signalId: String, val position: AccountPosition, val expiresMs: Long)
    /**
     * Insertion-ordered, so quote() visits setups in the order they were registered.
     */
    val records = LinkedHashMap<String, Setup>()
    /**
     * Ids touched since the last commit; the set stores each id once however often it changes.
     */
    private val changed = linkedSetOf<String>()
    private val events = mutableListOf<AccountEvent>()
    /**
     * Every ledger event is appended here, which lets gap() and freeze() restamp the last event's
     * time.
     */
    val ledger = AccountLedger(settings, 0.0) { events += it }
    private var nextId = 1L
    private var lastDay = ""
    var lastQuoteMs = 0L
        private set
    var lastReceiptMs = 0L
        private set
    /**
     * True until the first valid quote and again after a gap; while true, receive-gap and
     * time-reversal checks are skipped.
     */
    var awaitingQuote = true
        private set
    var observationGapLimitMs = 3_000L
        private set
    var state = "ACTIVE"
        private set
    var reason = ""
        private set

    init {
        require(timeframeMinutes in listOf(1, 5, 15, 30, 60, 240))
        require(createdMs > 0)
    }

    /**
     * Returns false only when nothing was stored. A long with entry 100, stop 99, tp1 101 and tp2
     * 102 passes; tp2 may equal tp1, but the stop must sit on the loss side of entry.
     */
    fun register(id: String, signal: BtSignal, expiresMs: Long, observedMs: Long, sourceStatus: String = "WAITING"): Boolean {
        if (signal.timeframeMinutes != timeframeMinutes || state != "ACTIVE" || id.isBlank() ||
            records.containsKey(id) || signal.createdMs < createdMs
        ) return false
        if (signal.side !in listOf(-1, 1) || signal.order !in listOf("LIMIT", "STOP")) return false
        if (!listOf(signal.entry, signal.stop, signal.tp1, signal.tp2).all { it.isFinite() && it > 0.0 }) return false
        if ((signal.entry - signal.stop) * signal.side <= 0 ||
            (signal.tp1 - signal.entry) * signal.side <= 0 ||
            (signal.tp2 - signal.tp1) * signal.side < 0) return false
        // The copied signal has its fill state reset, so the caller's status and results never
        // carry in; nextId advances only for stored setups.
        val p = AccountPosition(
            nextId++,
            signal.copy(
                status = "WAITING", triggerMs = 0L, finishedMs = 0L, tp1Hit = false, resultR = null, fillReference = 0.0,
            ),
        )
        records[id] = Setup(id, p, expiresMs)
        changed += id
        // Only setups seen while still waiting, within 30 s of creation, stay live; others are recorded as missed.
        if (sourceStatus == "WAITING" && observedMs - signal.createdMs in 0L..30_000L) return true
        // For example, a setup observed 45 s after creation is stored, but as MISSED.
        p.signal.status = "MISSED"
        p.signal.finishedMs = observedMs
        p.rejection = "SIGNAL_NOT_OBSERVED_WHILE_WAITING"
        return true
    }

    /**
     * Checks feed liveness without a price; it advances lastReceiptMs only once quotes are
     * flowing, and ignores stale or out-of-order receipts.
     */
    fun verifyContinuity(receivedMs: Long, fresh: Boolean, gapLimitMs: Long = 3_000L) {
        if (state != "ACTIVE" || receivedMs < createdMs || receivedMs < lastReceiptMs) return
        // The limit is clamped, so 500 becomes 1000 and 120000 becomes 60000.
        observationGapLimitMs = gapLimitMs.coerceIn(1_000L, 60_000L)
        if (!fresh) { gap(receivedMs, "FEED_DISCONNECTED"); return }
        if (!awaitingQuote && lastReceiptMs > 0 &&
            receivedMs - lastReceiptMs > observationGapLimitMs) { gap(receivedMs, "QUOTE_RECEIVE_GAP"); return }
        if (!awaitingQuote) lastReceiptMs = receivedMs
    }

    fun quote(receivedMs: Long, sourceMs: Long, bid: Double, ask: Double, fresh: Boolean,
              gapLimitMs: Long = 3_000L, evidenceMs: Long = receivedMs) {
        if (state != "ACTIVE") return
        observationGapLimitMs = gapLimitMs.coerceIn(1_000L, 60_000L)
        if (!fresh || !bid.isFinite() || !ask.isFinite() || bid <= 0 || ask < bid) {
            // Before any quote, with nothing waiting, a bad tick is dropped instead of raising a
            // gap.
            if (awaitingQuote && records.values.none { it.position.signal.status == "WAITING" }) return
            gap(receivedMs, "DATA_GAP")
            return
        }
        // Ticks from before the account or older than the last receipt are ignored.
        if (receivedMs < createdMs || receivedMs < lastReceiptMs) return
        if (!awaitingQuote && lastReceiptMs > 0 && receivedMs - lastReceiptMs > observationGapLimitMs) {
            gap(receivedMs, "QUOTE_RECEIVE_GAP"); return
        }
        if (!awaitingQuote && lastQuoteMs > 0 && sourceMs > 0 && sourceMs < lastQuoteMs) {
            gap(receivedMs, "QUOTE_TIME_REVERSED"); return
        }
        ledger.setQuoteSpread(ask - bid)
        ledger.mark(receivedMs, bid)
        val day = AccountLedger.day(receivedMs)
        // Rollover runs only when the day changes after an earlier quote.
        if (lastDay.isNotEmpty() && lastDay != day) ledger.rollover(receivedMs)
        lastDay = day
        lastReceiptMs = receivedMs
        lastQuoteMs = sourceMs
        awaitingQuote = false
        reason = ""

        // Positions the ledger has just stopped out skip the per-setup exit checks.
        val stoppedNow = ledger.stopOutIfNeeded().toSet()
        records.forEach { (id, setup) ->
            val p = setup.position
            val s = p.signal
            if (p in stoppedNow) { changed += id; return@forEach }
            if (p.remainingLots > 0) {
                // Longs exit at the bid and shorts at the ask.
                val mark = if (s.side == 1) bid else ask
                val stop = (mark - s.stop) * s.side <= 0
                if (stop) {
                    ledger.close(p, p.remainingLots, mark, if (s.tp1Hit) "STOP_AFTER_TP1" else "STOP")
                    changed += id
                } else {
                    // TP1 closes tp1Lots at the tp1 price, not the mark, so one tick past both
                    // targets can close TP1 and TP2 together.
                    if (!s.tp1Hit && (mark - s.tp1) * s.side >= 0 && p.tp1Lots > 0) {
                        ledger.close(p, p.tp1Lots, s.tp1, "TP1", false)
                        changed += id
                    }
                    if (p.remainingLots > 0 && (mark - s.tp2) * s.side >= 0) {
                        ledger.close(p, p.remainingLots, s.tp2, "TP2", false)
                        changed += id
                    }
                }
            } else if (s.status == "WAITING" && evidenceMs >= s.createdMs) {
                if (receivedMs >= setup.expiresMs) { s.status = "EXPIRED"; s.finishedMs = receivedMs; changed += id; return@forEach }
                val mark = if (s.side == 1) bid else ask
                if ((mark - s.stop) * s.side <= 0) { s.status = "CANCELLED"; s.finishedMs = receivedMs; changed += id; return@forEach }
                val entry = if (s.side == 1) ask else bid
                // A long LIMIT fills when ask <= entry, and a long STOP fills when ask >= entry.
                val fills = if (s.order == "LIMIT") (entry - s.entry) * s.side <= 0 else (entry - s.entry) * s.side >= 0
                if (fills) {
                    // With risk 1.0, a spread of 0.12 or a fill 0.25 away from entry rejects the
                    // setup instead of opening it.
                    if (ask - bid > s.risk * 0.10 + 1e-9 || abs(entry - s.entry) > s.risk * 0.20 + 1e-9) ledger.reject(p, "SPREAD_OR_ENTRY_DRIFT") else ledger.open(p, entry)
                    changed += id
                }
            }
        }
        // Repeated because positions opened or closed above can change the stop-out outcome.
        val stopped = ledger.stopOutIfNeeded()
        if (stopped.isNotEmpty()) records.forEach { (id, setup) -> if (setup.position in stopped) changed += id }
        // Any pending financing event marks every record whose position is open in the ledger,
        // matched by identity.
        if (events.any { it.type == "FINANCING" }) ledger.positions.forEach { p -> records.entries.find { it.value.position === p }?.let { changed += it.key } }
    }

    fun gap(now: Long, why: String) {
        if (state != "ACTIVE") return
        // With positions open, a gap freezes the account instead of only cancelling waiting
        // setups.
        if (ledger.positions.isNotEmpty()) { freeze(now, why); return }
        val alreadyGap = awaitingQuote
        var changedGap = false
        records.forEach { (id, setup) ->
            if (setup.position.signal.status == "WAITING") {
                setup.position.signal.status = "CANCELLED"
                setup.position.signal.finishedMs = now
                setup.position.rejection = why
                changed += id
                changedGap = true
            }
        }
        awaitingQuote = true
        reason = why
        // Notes only the first gap, or a repeat gap that cancelled something, so a stream of bad
        // ticks adds no duplicate notes.
        if (!alreadyGap || changedGap) {
            ledger.note(null, "ACCOUNT_DATA_GAP", why)
            // The ledger's note time is replaced with the gap time.
            events[events.lastIndex] = events.last().copy(timeMs = now)
        }
    }

    fun freeze(now: Long, why: String) {
        if (state != "ACTIVE") return
        state = "FROZEN"; reason = why
        records.forEach { (id, setup) ->
            val p = setup.position
            // Open positions are flagged DATA_GAP with their result cleared; they are not closed
            // in the ledger.
            if (p.remainingLots > 0) { p.signal.status = "DATA_GAP"; p.signal.resultR = null; p.rejection = why; changed += id }
            else if (p.signal.status == "WAITING") { p.signal.status = "CANCELLED"; p.signal.finishedMs = now; p.rejection = why; changed += id }
        }
        ledger.note(null, "ACCOUNT_FROZEN", why)
        events[events.lastIndex] = events.last().copy(timeMs = now)
    }

    /**
     * Returned in the order the ids first changed.
     */
    fun dirtyRecords(): List<Setup> = changed.mapNotNull { records[it] }
    fun pendingEvents(): List<AccountEvent> = events.toList()
    fun committed() { changed.clear(); events.clear() }
}
