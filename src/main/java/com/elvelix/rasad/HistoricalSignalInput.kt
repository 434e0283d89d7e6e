/*
 * Passes bars to a SignalScanner, either directly or, when native candle cursors open for the
 * history, through a context-timeframe cursor and, above one minute, a base-timeframe cursor. Each
 * bar counts as known one minute after its timestamp, and both cursors are advanced up to that
 * moment. The constructor opens the cursors, and close() releases them.
 */
package com.elvelix.rasad

import java.io.Closeable
import java.io.IOException

class HistoricalSignalInput(
    history: HistoryMeta?,
    private val settings: BtSettings,
    private val scanner: SignalScanner,
) : Closeable {
    private var base: NativeHistory.Cursor? = null
    private var context: NativeHistory.Cursor? = null
    val usingNative: Boolean

    init {
        val contextMeta = history?.let {
            NativeHistory.open(it, MarketTimeframe.contextMinutes(settings.timeframeMinutes))
        }
        val baseMeta =
            if (settings.timeframeMinutes == 1 || history == null) null
            else NativeHistory.open(history, settings.timeframeMinutes)
        // Native mode needs a context series. Above one minute it also needs a base series,
        // because at one minute the incoming bars serve as the base.
        usingNative = contextMeta != null && (settings.timeframeMinutes == 1 || baseMeta != null)
        val modernNative = history?.source?.contains("Trendo native-v1") == true
        // History whose source marks it as native must load natively, so construction fails
        // instead of falling back.
        if (modernNative && !usingNative) {
            throw IOException("کندل‌های بومی این آرشیو ترندو ناقص یا حذف شده‌اند؛ تاریخچه را دوباره دریافت کنید")
        }
        if (usingNative) {
            val baseSymbol = baseMeta?.symbol
            // Without a separate base series there is nothing to compare against.
            val symbolsMatch = baseMeta == null || baseSymbol == contextMeta!!.symbol
            require(symbolsMatch) { "نماد کندل‌های پایه و زمینه یکسان نیست" }
            try {
                base = baseMeta?.let(NativeHistory::cursor)
                context = NativeHistory.cursor(contextMeta!!)
            } catch (error: Throwable) {
                // Closes any cursor already opened before rethrowing, since the half-built object
                // is never returned to be closed.
                base?.close(); context?.close(); throw error
            }
        }
    }

    fun feed(bar: BtBar, allowSignals: Boolean = true) {
        if (!usingNative) { scanner.feed(bar, allowSignals); return }
        // For example, a bar at t=0 becomes known at 60,000 ms.
        val knownAt = bar.t + 60L * 1000L
        context!!.advanceClosed(knownAt).forEach { scanner.feedNativeContext(it, knownAt) }
        if (settings.timeframeMinutes == 1) {
            scanner.feedNativeBase(bar, allowSignals)
        } else {
            // Only the candle ending exactly at knownAt may signal. A 5-minute candle at t=0 ends
            // at 300,000, which is the bar at 240,000. Older candles released in a catch-up only
            // update state.
            base!!.advanceClosed(knownAt).forEach { candle ->
                val closesNow = candle.t +
                    MarketTimeframe.millis(settings.timeframeMinutes) == knownAt
                scanner.feedNativeBase(candle, allowSignals && closesNow)
            }
        }
    }

    /**
     * Context is closed even if closing base throws.
     */
    override fun close() {
        try {
            base?.close()
        } finally {
            context?.close()
        }
    }
}
