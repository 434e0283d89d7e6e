/*
 * Simulates a trading account for one instrument. It opens positions with fixed or risk-based
 * sizing, values them at the latest bid, closes them fully or in part, charges daily financing and
 * force-closes them on stop-out. Floating profit, equity, margin and margin level are worked out
 * in snapshot from the stored bid and the current spread. Entries, closes and financing each call
 * observe to update peak equity and drawdown, and every event sends the onEvent callback a fresh
 * snapshot. SPOT mode pays the full notional from cash and refuses shorts, while LEVERAGED mode
 * moves only fees and profit through cash.
 */
package com.elvelix.rasad

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

class AccountLedger(
    val settings: AccountSettings,
    spread: Double,
    private val onEvent: (AccountEvent) -> Unit = {}
) {
    init { settings.validate(); require(spread.isFinite() && spread >= 0.0) }
    var spread: Double = spread
        private set
    val positions = arrayListOf<AccountPosition>()
    var balance = settings.initialCapital; private set
    var cash = settings.initialCapital; private set
    // Peak equity starts at the initial capital, so drawdown is measured from the opening balance
    // even if equity never rises.
    var peakEquity = settings.initialCapital; private set
    // Floating values use this bid, so mark has to set it before positions are valued.
    var bid = 0.0; private set
    var timeMs = 0L; private set

    var fees = 0.0; private set
    var financing = 0.0; private set
    var grossProfit = 0.0; private set
    var grossLoss = 0.0; private set
    var maxDrawdown = 0.0; private set
    var maxDrawdownPercent = 0.0; private set
    var marginCalls = 0; private set
    var stopOuts = 0; private set
    // Holds whether the last margin check found a call, so marginCalls counts entries into a call
    // rather than every check spent in one.
    private var inMarginCall = false

    fun setQuoteSpread(value: Double) {
        require(value.isFinite() && value >= 0.0)
        spread = value
    }

    // Shorts close by buying at bid plus spread, and longs sell at the bid. With bid 1.1000 and
    // spread 0.0002, a short exits at 1.1002.
    fun exitQuote(p: AccountPosition, atBid: Double = bid): Double =
        if (p.signal.side == -1) atBid + spread else atBid

    // Example: 0.5 lots, contract size 100000, long filled at 1.1000 and bid 1.1010 give 0.5 ×
    // 100000 × 0.0010 = 50.
    fun floating(p: AccountPosition, atBid: Double = bid): Double =
        p.remainingLots * settings.contractSize * (exitQuote(p, atBid) - p.fillReference) * p.signal.side

    fun snapshot(): AccountSnapshot {
        val floatingPnl = positions.sumOf { floating(it) }
        // Margin is the notional at the fill price divided by leverage. SPOT holds no margin, so
        // its level is null and neither margin calls nor stop-outs can fire.
        val margin = if (settings.mode == AccountMode.SPOT) 0.0 else
            positions.sumOf { it.remainingLots * settings.contractSize * it.fillReference / settings.leverage }
        val equity = balance + floatingPnl
        val free = if (settings.mode == AccountMode.SPOT) cash else equity - margin
        val level = if (margin > 1e-12) equity / margin * 100.0 else null
        return AccountSnapshot(timeMs, balance, equity, margin, free, level, floatingPnl, cash, positions.size)
    }

    // Values the account at a hypothetical bid without changing any stored state.
    fun equityAt(atBid: Double): Double = balance + positions.sumOf { floating(it, atBid) }
    // Net signed exposure in units, where longs add and shorts subtract.
    fun delta(): Double = positions.sumOf { it.remainingLots * settings.contractSize * it.signal.side }

    fun mark(t: Long, atBid: Double, checkMargin: Boolean = true) {
        require(atBid.isFinite() && atBid > 0.0)
        timeMs = t; bid = atBid
        observe(checkMargin)
    }

    private fun observe(checkMargin: Boolean = true) {
        val s = snapshot()
        check(listOf(s.balance, s.equity, s.usedMargin, s.freeMargin, s.cash).all { it.isFinite() }) {
            "اعداد حساب از محدوده معتبر خارج شد"
        }
        peakEquity = maxOf(peakEquity, s.equity)
        maxDrawdown = maxOf(maxDrawdown, peakEquity - s.equity)
        // The percentage is skipped when the peak is not positive, which avoids dividing by zero
        // or by a negative peak.
        if (peakEquity > 0.0) maxDrawdownPercent = maxOf(maxDrawdownPercent, (peakEquity - s.equity) / peakEquity * 100.0)
        if (checkMargin) {
            val call = s.marginLevel != null && s.marginLevel <= settings.marginCallPercent + 1e-9
            // Reported only on the transition into a call. Calls with checkMargin false leave the
            // previous state in place.
            if (call && !inMarginCall) { marginCalls++; event(null, "MARGIN_CALL", reason = "MARGIN_CALL") }
            inMarginCall = call
        }
    }

    fun roundLots(raw: Double): Double {
        if (!raw.isFinite() || raw <= 0.0) return 0.0
        // The 1e-9 nudge keeps 0.3 / 0.1 = 2.9999999999999996 from flooring to 2. With a step of
        // 0.01, a raw 0.237 becomes 0.23.
        val steps = kotlin.math.floor(raw / settings.lotStep + 1e-9)
        return steps * settings.lotStep
    }

    private fun validLot(value: Double): Boolean {
        val steps = value / settings.lotStep
        return value >= settings.minLots - 1e-9 &&
            value <= settings.maxLots + 1e-9 &&
            abs(steps - Math.rint(steps)) < 1e-5
    }

    fun entryPrice(signal: BtSignal, quote: Double): Double {
        val raw = quote + signal.side * settings.slippage
        // A limit order never fills worse than its entry. A buy limit at 100 fills at 99.5 when
        // the slipped quote is 99.5, and at 100 when it is 100.4.
        return if (signal.order == "LIMIT")
            if (signal.side == 1) minOf(signal.entry, raw) else maxOf(signal.entry, raw)
        else raw
    }

    // Always returns false, so callers can write return reject(...).
    fun reject(p: AccountPosition, reason: String): Boolean {
        p.rejection = reason
        p.signal.status = "REJECTED"
        p.signal.finishedMs = timeMs
        event(p, "REJECTED", reason = reason)
        return false
    }

    fun open(p: AccountPosition, quote: Double, intrabarTime: Long = -1L): Boolean {
        val s = p.signal
        if (settings.mode == AccountMode.SPOT && s.side == -1) return reject(p, "SPOT_SHORT_NOT_ALLOWED")
        if (positions.size >= settings.maxPositions) return reject(p, "MAX_POSITIONS")
        val fill = entryPrice(s, quote)
        // The fill must lie on the profitable side of the stop, or the trade would be stopped out
        // at once.
        if (!fill.isFinite() || fill <= 0.0 || (fill - s.stop) * s.side <= 0.0) return reject(p, "INVALID_FILL")
        val slippedStop = s.stop - s.side * settings.slippage
        if (slippedStop <= 0.0) return reject(p, "INVALID_SLIPPAGE")

        val feeRate = settings.feePercent / 100.0
        // This is the loss per lot at the slipped stop, fees on both legs included. Example: fill
        // 100, stop 98, fee 0.1%, contract size 1 gives 2 + 198 × 0.001 = 2.198. At 1% risk on
        // 10000 equity that is 45.5 raw lots, or 45 with a step of 1.
        val riskPerLot = (abs(fill - slippedStop) + (fill + slippedStop) * feeRate) * settings.contractSize
        val rawLots = if (settings.sizing == AccountSizing.FIXED_LOTS) settings.fixedLots else
            snapshot().equity * settings.riskPercent / 100.0 / riskPerLot
        val lots = roundLots(rawLots)
        if (!validLot(lots)) return reject(p, if (lots < settings.minLots) "VOLUME_BELOW_MIN" else "VOLUME_ABOVE_MAX")

        val units = lots * settings.contractSize
        val entryFee = units * fill * feeRate
        val current = snapshot()
        // This is the immediate mark-to-market of the new position at the current quote, so spread
        // and slippage lost on entry count against margin.
        val floatingAfterEntry = (bid + (if (s.side == -1) spread else 0.0) - fill) * units * s.side
        if (settings.mode == AccountMode.SPOT) {
            if (units * fill + entryFee > cash + 1e-8) return reject(p, "INSUFFICIENT_CASH")
        } else {
            val addMargin = units * fill / settings.leverage
            // The fill is refused if free margin would turn negative after the fee, the entry loss
            // and the new margin, or if the resulting level would sit at or below stop-out.
            if (current.equity - entryFee + floatingAfterEntry - current.usedMargin - addMargin < -1e-8)
                return reject(p, "INSUFFICIENT_MARGIN")
            val levelAfter = (current.equity - entryFee + floatingAfterEntry) /
                (current.usedMargin + addMargin) * 100.0
            if (levelAfter <= settings.stopOutPercent) return reject(p, "STOP_OUT_AT_ENTRY")
        }

        p.initialLots = lots; p.remainingLots = lots; p.fillReference = fill
        p.intrabarEntryTime = intrabarTime
        // Half the lots becomes a first target only when it splits exactly. With a step of 0.01,
        // 0.04 splits into 0.02, but 0.05 rounds its half to 0.02 and gets tp1Lots 0.
        val tp1 = roundLots(lots / 2.0)
        p.tp1Lots = if (
            abs(tp1 - lots / 2.0) < settings.lotStep * 1e-6 &&
            validLot(tp1) && validLot(lots - tp1)
        ) tp1 else 0.0
        s.status = "ACTIVE"; s.triggerMs = timeMs; s.fillReference = fill
        p.fees += entryFee; fees += entryFee; balance -= entryFee
        val cashDelta = if (settings.mode == AccountMode.SPOT) -units * fill - entryFee else -entryFee
        cash += cashDelta
        positions.add(p)
        event(p, "ENTRY", lots, fill, fee = entryFee, cash = cashDelta)
        // Margin is not rechecked after an entry, so opening alone never starts a margin call.
        observe(checkMargin = false)
        return true
    }

    fun close(p: AccountPosition, lotsRequested: Double, quote: Double, kind: String, applySlippage: Boolean = true) {
        check(positions.contains(p) && p.remainingLots > 0.0)
        // Requests above the open size are clamped. Both the closed part and any remainder must be
        // valid lot sizes.
        val lots = minOf(lotsRequested, p.remainingLots)
        require(lots > 0.0 && validLot(lots) && (p.remainingLots - lots < 1e-8 || validLot(p.remainingLots - lots)))
        // Slippage works against the position: a long sells lower and a short buys higher.
        val boundedQuote = quote - if (applySlippage) p.signal.side * settings.slippage else 0.0
        require(boundedQuote.isFinite() && boundedQuote > 0.0) { "لغزش قیمت خروج نامعتبر است" }
        val units = lots * settings.contractSize
        val gross = (boundedQuote - p.fillReference) * p.signal.side * units
        val fee = units * boundedQuote * settings.feePercent / 100.0
        p.grossPnl += gross; p.fees += fee; p.exitReference = boundedQuote
        fees += fee
        if (gross > 0.0) grossProfit += gross else grossLoss += gross
        balance += gross - fee
        // SPOT gets the sale proceeds back in cash, while leveraged accounts book only the net
        // profit.
        val cashDelta = if (settings.mode == AccountMode.SPOT) units * boundedQuote - fee else gross - fee
        cash += cashDelta
        p.remainingLots = maxOf(0.0, p.remainingLots - lots)
        // A remainder smaller than a millionth of a step counts as fully closed and leaves the
        // list. Otherwise the position stays open, marked TP1.
        if (p.remainingLots < settings.lotStep * 1e-6) {
            p.remainingLots = 0.0
            positions.remove(p)
            p.signal.status = kind
            p.signal.finishedMs = timeMs
        } else {
            p.signal.status = "TP1"
            p.signal.tp1Hit = true
        }
        if (kind == "STOP_OUT") stopOuts++
        event(p, kind, lots, boundedQuote, gross, fee, cash = cashDelta)
        observe(checkMargin = false)
    }

    fun rollover(atMs: Long) {
        if (settings.mode == AccountMode.SPOT) return
        timeMs = atMs
        positions.toList().forEach { p ->
            val perLot = if (p.signal.side == 1) settings.longSwapPerLotPerDay else settings.shortSwapPerLotPerDay
            // The swap is a signed amount per lot per day and moves balance and cash alike.
            val amount = p.remainingLots * perLot
            if (amount != 0.0) {
                p.financing += amount; financing += amount; balance += amount; cash += amount
                event(p, "FINANCING", p.remainingLots, exitQuote(p), finance = amount, cash = amount)
                observe(checkMargin = false)
            }
        }
    }

    // Closes the worst floating position (ties by id) until the margin level is above the stop-out threshold.
    fun stopOutIfNeeded(): List<AccountPosition> {
        val closed = arrayListOf<AccountPosition>()
        while (positions.isNotEmpty()) {
            // Without a margin level there is nothing to protect, so the loop stops.
            val level = snapshot().marginLevel ?: return closed
            if (level > settings.stopOutPercent + 1e-8) return closed
            // The most negative floating position goes first. The !! holds because the loop runs
            // only while positions is non-empty, and each close removes a whole position, so the
            // loop ends.
            val worst = positions.minWithOrNull(compareBy<AccountPosition> { floating(it) }.thenBy { it.id })!!
            // exitQuote already includes the spread, so no extra slippage is applied.
            close(worst, worst.remainingLots, exitQuote(worst), "STOP_OUT", applySlippage = false)
            closed.add(worst)
        }
        return closed
    }

    private fun event(p: AccountPosition?, kind: String, lots: Double = 0.0, price: Double = 0.0,
                      gross: Double = 0.0, fee: Double = 0.0, finance: Double = 0.0,
                      cash: Double = 0.0, reason: String = "") {
        // Account-wide events use id 0 and strategy __ACCOUNT__. The net amount is gross minus fee
        // plus financing.
        onEvent(AccountEvent(timeMs, p?.id ?: 0L, p?.signal?.strategy ?: "__ACCOUNT__", kind,
            p?.signal?.side ?: 0, lots, price, gross, fee, finance, gross - fee + finance,
            cash, snapshot(), reason))
    }

    fun note(p: AccountPosition?, kind: String, reason: String = "") = event(p, kind, reason = reason)
    // day turns a timestamp into the local calendar date in ZONE, formatted as an ISO date string.
    companion object { val ZONE: ZoneId = ZoneId.of("Asia/Tehran"); fun day(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate().toString() }
}
