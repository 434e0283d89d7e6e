/*
 * Replays stored one-minute bars through a signal scanner and simulates each signal's entry, stop
 * and two targets. It writes one CSV row per finished signal and returns summary statistics. For
 * every bar inside the test window, run() first settles active signals with BtBarPrices and then
 * feeds the bar to the signal input. A break in the minute sequence closes all active signals and
 * resets the warmup count. Results are in R: half is taken at TP1 and half at TP2 or the stop,
 * less a fixed cost.
 */
package com.elvelix.rasad

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 20-bar EMA of closes (weight 2/21), seeded from the first close; an empty list throws.
 */
private fun btEma(bars: List<BtBar>): Double {
    var v = bars[0].c; val k = 2.0 / 21.0
    for (i in 1 until bars.size) v += (bars[i].c - v) * k
    return v
}

/**
 * Average true range over at most the last 14 bars. For 20 bars it averages indices 6 to 19, and
 * for 5 bars indices 1 to 4.
 */
internal fun btAtr(b: List<BtBar>): Double {
    if (b.size < 2) return 0.0
    var sum = 0.0; val s = maxOf(1, b.size - 14)
    for (i in s until b.size) sum += maxOf(b[i].span,
        abs(b[i].h - b[i - 1].c), abs(b[i].l - b[i - 1].c))
    return sum / (b.size - s)
}

/**
 * Looks for an impulse in the last three consecutive bars a, b, c, where b is strong and c does
 * not overlap a. Bullish needs b closing up, above the prior eight highs, and c closing above the
 * EMA. Bearish mirrors this.
 */
internal fun btImpulse(bars: List<BtBar>, step: Long): BtZone? {
    if (bars.size < 25) return null
    val a = bars[bars.size - 3]
    val b = bars[bars.size - 2]
    val c = bars[bars.size - 1]
    if (b.t - a.t != step || c.t - b.t != step) return null
    val prior = bars.dropLast(3)
    // b needs a body of at least 60% of its range and a range of at least 0.9 times the prior ATR.
    if (b.span <= 0 || b.body < 0.6 || b.span < btAtr(prior) * 0.9) return null
    val trend = btEma(prior)
    if (b.c > b.o && c.l > a.h && c.l > b.l && b.l >= a.l &&
        b.c > prior.takeLast(8).maxOf { it.h } && c.c > trend)
        return BtZone(1, c.t, a.l, a.h, b.c, b.h, c.l)
    if (b.c < b.o && c.h < a.l && c.h < b.h && b.h <= a.h &&
        b.c < prior.takeLast(8).minOf { it.l } && c.c < trend)
        return BtZone(-1, c.t, a.h, a.l, b.l, b.c, c.h)
    return null
}

/**
 * One bar's prices and hit tests for one signal, shared by BacktestEngine and AccountBacktestEngine.
 */
internal class BtBarPrices(bar: BtBar, private val signal: BtSignal, settings: BtSettings) {
    val expectedBuy = signal.side == 1
    /**
     * Entry prices carry the spread only for buys and exit prices only for sells, so buying always
     * pays bar price plus spread.
     */
    val buyO = bar.o + if (expectedBuy) settings.spread else 0.0
    val buyL = bar.l + if (expectedBuy) settings.spread else 0.0
    val buyH = bar.h + if (expectedBuy) settings.spread else 0.0
    val exitO = bar.o + if (expectedBuy) 0.0 else settings.spread
    val exitL = bar.l + if (expectedBuy) 0.0 else settings.spread
    val exitH = bar.h + if (expectedBuy) 0.0 else settings.spread
    /**
     * A buy's stop is tested on the low and its targets on the high; sells mirror this.
     */
    val slHit = if (expectedBuy) exitL <= signal.stop else exitH >= signal.stop
    val tp2Hit = if (expectedBuy) exitH >= signal.tp2 else exitL <= signal.tp2
    val tp1Hit = if (expectedBuy) exitH >= signal.tp1 else exitL <= signal.tp1
    val failedBeforeEntry = if (expectedBuy) exitO <= signal.stop else exitO >= signal.stop
    /**
     * A limit fills when price returns to entry, and any other order when price runs past it.
     * openedThrough means the open already met that, so the fill is at the open.
     */
    val touchedEntry = if (signal.order == "LIMIT") {
        if (expectedBuy) buyL <= signal.entry else buyH >= signal.entry
    } else if (expectedBuy) buyH >= signal.entry else buyL <= signal.entry
    val openedThrough = if (signal.order == "LIMIT") {
        if (expectedBuy) buyO <= signal.entry else buyO >= signal.entry
    } else if (expectedBuy) buyO >= signal.entry else buyO <= signal.entry
    /**
     * After a fill at the open the stop can gap: a buy with stop 98 that opens at 97 exits at 97.
     */
    fun stopPrice(enteredThisBar: Boolean) = when {
        enteredThisBar -> signal.stop
        expectedBuy -> min(signal.stop, exitO)
        else -> max(signal.stop, exitO)
    }
}

/** موتور دترمینستیک تکرار فید M1. */
object BacktestEngine {
    const val REPORT_HEADER =
        "created_ms,strategy,side,order,entry,stop,tp1,tp2,status,trigger_ms," +
            "finished_ms,result_r,tp1_hit,fill_reference,timeframe_minutes"

    fun run(
        history: HistoryMeta,
        settings: BtSettings,
        output: File,
        onProgress: (Long) -> Unit = {}
    ): BtReport {
        require(settings.tickSize > 0 && settings.tickSize.isFinite() &&
            settings.spread >= 0 && settings.spread.isFinite() &&
            settings.costR >= 0 && settings.costR.isFinite())
        require(settings.startMs < settings.endMs)
        MarketTimeframe.validate(settings.timeframeMinutes)
        val active = ArrayList<BtSignal>()
        var generated = 0; var triggered = 0; var completed = 0; var wins = 0; var losses = 0
        var unresolved = 0; var totalR = 0.0; var peak = 0.0; var maxDrawdown = 0.0
        var grossProfit = 0.0; var grossLoss = 0.0; var testedBars = 0L; var gaps = 0
        var previous: Long? = null; var availableBeforeStart = 0; var warmup = -1
        var ambiguous = 0; var scanned = 0L
        var nativeSignals = false
        // Rows go to a sibling .tmp file, so a failed run leaves the previous report intact.
        val temp = File(output.parentFile, "${output.name}.tmp")
        try {
            temp.bufferedWriter().use { writer ->
                writer.appendLine(REPORT_HEADER)
                fun finish(
                    signal: BtSignal,
                    status: String,
                    finishedMs: Long,
                    resultR: Double? = null
                ) {
                    // Running equity: results +1, -0.5, -1 give totals 1, 0.5, -0.5, a peak of 1
                    // and a drawdown of 1.5.
                    signal.status = status; signal.finishedMs = finishedMs; signal.resultR = resultR
                    if (resultR != null) {
                        completed++; totalR += resultR; peak = max(peak, totalR)
                        maxDrawdown = max(maxDrawdown, peak - totalR)
                        if (resultR > 0) { wins++; grossProfit += resultR } else if (resultR < 0) { losses++; grossLoss -= resultR }
                    } else if (signal.triggerMs > 0) unresolved++
                    writer.appendLine(row(signal))
                }
                // The predicate admits a new signal only if no active signal shares its strategy
                // and side.
                val scanner = SignalScanner(settings, { signal ->
                    active += signal; generated++
                }, { strategy, side -> active.none { it.strategy == strategy && it.side == side } })

                HistoricalSignalInput(history, settings, scanner).use { signalInput ->
                nativeSignals = signalInput.usingNative
                HistoryStore.forEach(history) { bar ->
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("متوقف شد")
                    if (bar.t >= settings.endMs) return@forEach false
                    previous?.let { last ->
                        if (bar.t - last != 60_000L) {
                            if (bar.t >= settings.startMs) gaps++
                            // حتی شکاف داخل Warmup، سابقه پیش از فاصله را نامعتبر می‌کند.
                            active.toList().forEach { finish(it, "DATA_GAP", bar.t) }
                            active.clear(); availableBeforeStart = 0
                        }
                    }
                    previous = bar.t
                    // Counts available pre-start context, capped at 150 for M1. warmup freezes
                    // this count at the first in-window bar.
                    if (bar.t < settings.startMs) availableBeforeStart =
                        min(if (settings.timeframeMinutes == 1) 150 else
                            MarketTimeframe.historyMinutes(settings.timeframeMinutes),
                            availableBeforeStart + 1)
                    else if (warmup < 0) warmup = availableBeforeStart
                    if (bar.t >= settings.startMs) {
                        testedBars++
                        active.toList().forEach { signal ->
                            with(BtBarPrices(bar, signal, settings)) {
                            var enteredThisBar = false
                            if (signal.status == "WAITING") {
                                if (bar.t >= signal.createdMs + MarketTimeframe.pendingMs(settings.timeframeMinutes)) {
                                    finish(signal, "EXPIRED", bar.t); active.remove(signal); return@forEach
                                }
                                if (failedBeforeEntry) { finish(signal, "CANCELLED", bar.t); active.remove(signal); return@forEach }
                                if (!touchedEntry) {
                                    // The stop side was reached before entry, so the setup is
                                    // voided without a fill.
                                    if (slHit) { finish(signal, "CANCELLED", bar.t); active.remove(signal) }
                                    return@forEach
                                }
                                // With risk 2 and entry 100, an open at 99 (more than 0.4 away) is
                                // MISSED, while an open at 99.7 fills at 99.7.
                                if (openedThrough && abs(buyO - signal.entry) > signal.risk * .2) {
                                    finish(signal, "MISSED", bar.t); active.remove(signal); return@forEach
                                }
                                signal.status = "ACTIVE"; signal.triggerMs = bar.t
                                signal.fillReference = if (openedThrough) buyO else signal.entry
                                // A fill inside the bar claims no target in that bar, but the stop
                                // is still checked.
                                enteredThisBar = !openedThrough
                                triggered++
                            }
                            // These bars have an unknown price order inside the bar; the stop is
                            // checked first.
                            if (enteredThisBar && (slHit || tp1Hit || tp2Hit) ||
                                (slHit && (tp1Hit || tp2Hit))) ambiguous++
                            if (slHit) {
                                val stopPrice = stopPrice(enteredThisBar)
                                // For a buy filled at 100 with risk 2 and stop 98, slR is -1. If
                                // TP1 at 102 was hit earlier, the result is 0.5 - 0.5 = 0 before
                                // costR.
                                val slR = (stopPrice - signal.fillReference) * signal.side / signal.risk
                                val result = if (signal.tp1Hit) {
                                    (signal.tp1 - signal.fillReference) * signal.side / signal.risk * .5 + slR * .5
                                } else slR
                                finish(signal, if (signal.tp1Hit) "STOP_AFTER_TP1" else "STOP", bar.t,
                                    result - settings.costR)
                                active.remove(signal); return@forEach
                            }
                            if (!enteredThisBar && tp2Hit) {
                                signal.tp1Hit = true
                                val result = (signal.tp1 - signal.fillReference) * .5 * signal.side / signal.risk +
                                    (signal.tp2 - signal.fillReference) * .5 * signal.side / signal.risk
                                finish(signal, "TP2", bar.t, result - settings.costR)
                                active.remove(signal); return@forEach
                            }
                            if (!enteredThisBar && tp1Hit) {
                                // The second half stays open for TP2 or the stop.
                                signal.tp1Hit = true; signal.status = "TP1"
                            }
                            }
                        }
                    }
                    // Feeding after settlement means signals produced here are first tested on
                    // later bars.
                    signalInput.feed(bar)
                    scanned++
                    if (scanned % 2_000L == 0L) onProgress(bar.t)
                    true
                }
                }
                // Finished one minute after the last bar, but no later than endMs, without a
                // result.
                active.toList().forEach {
                    finish(it, if (it.triggerMs > 0) "OPEN_AT_END" else "WAITING_AT_END",
                        min(settings.endMs, (previous ?: 0L) + 60_000))
                }
            }
            // Any failure here or above deletes the temp file and rethrows.
            if (output.exists() && !output.delete() || !temp.renameTo(output)) {
                throw IOException("ذخیره گزارش ممکن نیست")
            }
        } catch (e: Exception) {
            temp.delete(); throw e
        }
        val pf = if (grossLoss > 0) grossProfit / grossLoss else null
        val timeline = "استراتژی ${MarketTimeframe.label(settings.timeframeMinutes)}؛ " +
            if (nativeSignals) "کندل بومی منبع و زمینه آن" else
                "تجمیع فقط دقیقه\u200cهای کامل؛ کندل ناقص در شکاف حذف می\u200cشود"
        return BtReport(generated, triggered, completed, wins, losses, totalR, pf, maxDrawdown, gaps,
            testedBars, unresolved, output,
            "${timeline}؛ اجرای قیمت M1؛ اسپرد ثابت ${settings.spread}؛ هزینه هر نتیجه ${settings.costR}R؛ " +
                "خروج ۵۰\u066a TP1 و ۵۰\u066a TP2/SL؛ SL مقدم بر TP در کندل مبهم؛ " +
                settings.strategies.joinToString(),
            warmupBars = maxOf(0, warmup),
            ambiguousCases = ambiguous, historyId = history.id)
    }

    /**
     * Columns follow REPORT_HEADER; a null result becomes an empty field.
     */
    fun row(s: BtSignal): String = listOf(s.createdMs, s.strategy, if (s.side == 1) "BUY" else "SELL",
        s.order, s.entry, s.stop, s.tp1, s.tp2, s.status, s.triggerMs, s.finishedMs, s.resultR ?: "", s.tp1Hit,
        s.fillReference, s.timeframeMinutes).joinToString(",")

    /** خواندن یک صفحه بدون نگه‌داشتن کل رشته در حافظه. */
    fun readPage(file: File, page: Int, size: Int = 30): List<List<String>> =
        file.useLines { lines ->
            lines.drop(page * size + 1).take(size).map { it.split(',') }.toList()
        }
}
