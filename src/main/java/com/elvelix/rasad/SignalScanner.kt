/*
 * Turns a stream of one-minute bars into trade signals on a base timeframe, using a larger context
 * timeframe to find zones. feed aggregates minutes into base and context bars. Completed context
 * bars are scanned by btImpulse for zones, and completed base bars drive three setups: SP2L on a
 * fresh impulse, Micro-MAP on a breakout after a correction, and Pro-BTB on a retest of a context
 * zone. Every candidate passes through emit, which filters and rounds it before calling onSignal.
 * seedNative warms the state from prebuilt bars without emitting.
 */
package com.elvelix.rasad

import java.util.ArrayDeque
import kotlin.math.round

class SignalScanner(
    private val settings: BtSettings,
    private val onSignal: (BtSignal) -> Unit,
    private val canEmit: (String, Int) -> Boolean = { _, _ -> true }
) {
    private val baseMinutes = MarketTimeframe.validate(settings.timeframeMinutes)
    private val baseStep = MarketTimeframe.millis(baseMinutes)
    private val contextMinutes = MarketTimeframe.contextMinutes(baseMinutes)
    private val contextStep = contextMinutes * 60_000L
    private val baseAggregator = MinuteAggregator(baseMinutes)
    private val contextAggregator = MinuteAggregator(contextMinutes)
    private val baseSeries = ArrayDeque<BtBar>()
    private val contextSeries = ArrayDeque<BtBar>()
    // Start time of the last accepted minute bar; null until the first feed or after reset.
    private var previousTime: Long? = null
    private val zones = ArrayDeque<BtZone>()
    // The latest base impulse being watched for Micro-MAP; correction collects the bars that
    // pulled back after it.
    private var micro: BtZone? = null
    private val correction = mutableListOf<BtBar>()

    val baseBars: Int get() = baseSeries.size
    val contextBars: Int get() = contextSeries.size
    val baseReady: Boolean get() = baseSeries.size >= 25
    val contextReady: Boolean get() = contextSeries.size >= 25

    fun reset() {
        baseSeries.clear(); contextSeries.clear(); zones.clear(); baseAggregator.reset()
        contextAggregator.reset(); previousTime = null; micro = null; correction.clear()
    }

    private fun add(q: ArrayDeque<BtBar>, b: BtBar) {
        q.addLast(b)
        // Each series keeps at most the 300 newest bars.
        if (q.size > 300) q.removeFirst()
    }

    fun feed(source: BtBar, allowSignals: Boolean = true) {
        val before = previousTime
        // Minutes that are duplicated or out of order are ignored.
        if (before != null && source.t <= before) return
        // Any gap, for example 10:00 followed by 10:02, drops partial aggregates, zones and the
        // micro setup, but keeps the stored series.
        if (before != null && source.t - before != 60_000L) {
            baseAggregator.reset(); contextAggregator.reset(); zones.clear()
            micro = null; correction.clear()
        }
        previousTime = source.t

        // Context is fed before base so that a zone completed on the same minute can be used by
        // the base checks.
        contextAggregator.feed(source)?.let { feedNativeContext(it) }
        baseAggregator.feed(source)?.let { feedNativeBase(it, allowSignals) }
    }

    // Only completed native bars enter the detector.
    fun seedNative(base: List<BtBar>, context: List<BtBar>, nowMs: Long) {
        reset()
        // Context bars are seeded first so zones exist for the base pass. Seeded zones get knownMs
        // = nowMs, so no seeded base bar can retest them.
        context.sortedBy { it.t }
            .filter { it.t + contextStep <= nowMs }
            .forEach { feedNativeContext(it, nowMs) }
        base.sortedBy { it.t }
            .filter { it.t + baseStep <= nowMs }
            .forEach { feedNativeBase(it, false) }
    }

    fun feedNativeContext(bar: BtBar, knownMs: Long = bar.t + contextStep) {
        val previous = contextSeries.lastOrNull()
        if (previous != null && bar.t <= previous.t) return
        add(contextSeries, bar)
        // A detected context impulse is stamped with the time it became known, which is never
        // earlier than the close of its bar.
        btImpulse(contextSeries.toList(), contextStep)?.let {
            zones.addLast(
                it.copy(knownMs = maxOf(bar.t + contextStep, knownMs))
            )
            if (zones.size > 12) zones.removeFirst()
        }
    }

    fun feedNativeBase(bar: BtBar, allowSignals: Boolean = true) {

        val previous = baseSeries.lastOrNull()
        if (previous != null && bar.t <= previous.t) return
        // A gap in base bars cancels the micro setup.
        if (previous != null && bar.t - previous.t != baseStep) {
            micro = null; correction.clear()
        }
        add(baseSeries, bar)
        if (baseSeries.size < 25) return
        val bars = baseSeries.toList()
        val prev = bars[bars.size - 2]
        // now is the close time of this bar, and it is used as the signal time.
        val now = bar.t + baseStep

        btImpulse(bars, baseStep)?.let { leg ->
            micro = leg; correction.clear()
            // SP2L uses a limit order at the pullback price, with the stop one tick beyond the
            // origin and targets at 1R and 2R.
            emit(allowSignals, now, bar, "SP2L", leg.side, "LIMIT", leg.pullback, leg.origin - leg.side * settings.tickSize, 1.0, 2.0)
        } ?: run {
            micro?.let { leg ->
                val d = leg.side
                // The micro leg stays valid for 6 base bars after leg.time, for example 30 minutes
                // on a 5-minute base, as long as no bar touches its origin.
                if (bar.t - leg.time <= 6 * baseStep && !if (d == 1) bar.l <= leg.origin else bar.h >= leg.origin) {
                    val trigger = if (d == 1) bar.c > prev.h && bar.c > bar.o
                    else bar.c < prev.l && bar.c < bar.o
                    if (correction.isNotEmpty() && trigger && bar.body >= .6) {
                        val entry = if (d == 1) bar.h + settings.tickSize else bar.l - settings.tickSize
                        val stop = if (d == 1) minOf(bar.l, correction.minOf { it.l }) - settings.tickSize
                        else maxOf(bar.h, correction.maxOf { it.h }) + settings.tickSize
                        emit(allowSignals, now, bar, "Micro-MAP", d, "STOP", entry, stop, 2.0, 3.0); micro = null; correction.clear()
                    } else if (correction.isNotEmpty() || if (d == 1) bar.l < prev.l else bar.h > prev.h) correction += bar
                } else {
                    micro = null; correction.clear()
                }
            }
        }
        // Zone retests are checked only when prev directly precedes this bar.
        if (prev.t + baseStep != bar.t) return
        for (zone in zones) {
            val d = zone.side
            val knownAt = maxOf(zone.time + contextStep, zone.knownMs)
            // Zones older than 90 base bars are skipped, as are zones that became known after prev
            // started.
            if (now - knownAt > 90 * baseStep || prev.t < knownAt) continue
            // A zone whose origin was touched by any stored bar since it became known is spent.
            if (bars.any { it.t >= knownAt && if (d == 1) it.l <= zone.origin else it.h >= zone.origin }) continue
            // Example: ATR 2.0 with tick 0.25 gives max(0.25, 0.2) = 0.25.
            val pad = maxOf(settings.tickSize, btAtr(bars) * .1)
            val test = (prev.l <= zone.high && prev.h >= zone.low) ||
                (prev.l <= zone.edge + pad && prev.h >= zone.edge - pad)
            val trigger = if (d == 1) bar.c > prev.h && bar.c > bar.o else bar.c < prev.l && bar.c < bar.o
            if (!test || !trigger || bar.body < .6) continue
            emit(allowSignals, now, bar, "Pro-BTB", d, "STOP", if (d == 1) bar.h + settings.tickSize else bar.l - settings.tickSize, if (d == 1) prev.l - settings.tickSize else prev.h + settings.tickSize, 2.0, 3.0)
        }
    }

    private fun emit(allowSignals: Boolean, now: Long, bar: BtBar, method: String, d: Int, order: String, entry: Double, stop: Double, r1: Double, r2: Double) {
        if (!allowSignals || now < settings.startMs || now >= settings.endMs ||
            method !in settings.strategies || !canEmit(method, d)) return
        // Example: long with entry 100.5 and stop 99.5 gives risk 1.0. The risk must be more than
        // 3 ticks, and the spread must be at most 10% of it.
        val risk = (entry - stop) * d
        if (risk <= settings.tickSize * 3 || settings.spread > .1 * risk) return
        val e = rounded(entry)
        val s = rounded(stop)
        // Rounding can collapse a tiny risk, so the rounded prices are checked again.
        if ((e - s) * d <= 0) return
        onSignal(
            BtSignal(
                method, d, order, e, s, rounded(entry + d * risk * r1),
                rounded(entry + d * risk * r2), now, bar.t,
                timeframeMinutes = baseMinutes
            )
        )
    }

    // Rounds to the nearest tick. With tick 0.25, 100.37 becomes 100.25.
    private fun rounded(p: Double) = round(p / settings.tickSize) * settings.tickSize
}
