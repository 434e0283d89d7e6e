/*
 * Keeps a horizontal window over an indexed series of timestamps, plus an optional manual price
 * range, for panning and zooming a chart. Positions are fractional bar indices: right is the right
 * edge, width is the span in bars, and left is derived from both. When the timestamps change,
 * updateTimes saves the view as a timestamp anchor and restores it against the new array, so a
 * window away from the live edge stays on the same time. With no data, the saved state is parked
 * in pendingState and applied by the next non-empty update.
 */
package com.elvelix.rasad

import kotlin.math.abs
import kotlin.math.floor

class ChartViewport {
    data class SavedState(
        val width: Double,
        val followsLive: Boolean,
        val anchorTime: Long?,
        val anchorFraction: Double,
        val priceLow: Double?,
        val priceHigh: Double?
    )

    private var times = LongArray(0)
    /**
     * State waiting for data; while it is set, save returns it unchanged.
     */
    private var pendingState: SavedState? = null
    var right = 0.0
        private set
    private var wantedWidth = 42.0
    /**
     * Never exceeds count, so clamp always has a valid range.
     */
    val width: Double get() = minOf(wantedWidth, count.toDouble())
    val left: Double get() = right - width
    var followsLive = true
        private set
    var priceLow: Double? = null
        private set
    var priceHigh: Double? = null
        private set
    val count: Int get() = times.size

    fun updateTimes(next: LongArray) {
        if (times.contentEquals(next)) return
        val saved = pendingState ?: save()
        times = next.copyOf()
        if (count == 0) {
            right = 0.0
            pendingState = saved
        } else {
            restoreNow(saved)
            pendingState = null
        }
    }

    fun save(): SavedState = pendingState ?: run {
        // Example: right 100.0 with 100 bars gives index 99 and fraction 1.0, so an edge past the
        // last bar is kept; with no bars, anchorTime is null.
        val index = floor(right).toInt().coerceIn(0, maxOf(0, count - 1))
        SavedState(
            wantedWidth,
            followsLive,
            times.getOrNull(index),
            right - index,
            priceLow,
            priceHigh
        )
    }
    fun restore(saved: SavedState) {
        if (count == 0) pendingState = saved else restoreNow(saved)
    }
    private fun restoreNow(saved: SavedState) {
        // The abs check fails for NaN and infinities, which fall back to 42.
        wantedWidth = if (abs(saved.width) <= Double.MAX_VALUE) {
            saved.width.coerceAtLeast(8.0)
        } else {
            42.0
        }
        followsLive = saved.followsLive
        priceLow = saved.priceLow
        priceHigh = saved.priceHigh
        right = if (!followsLive && saved.anchorTime != null) {
            val exact = times.binarySearch(saved.anchorTime)
            // A missing time resolves to its insertion point; the coercion is valid because
            // restoreNow only runs when count is above zero.
            val index = (if (exact >= 0) exact else -exact - 1).coerceIn(0, count - 1)
            index + saved.anchorFraction
        } else {
            count.toDouble()
        }
        clamp()
    }

    private fun clamp() {
        // Keeps right between width and count, so left never drops below 0.
        if (count == 0) right = 0.0 else right = right.coerceIn(width, count.toDouble())
    }

    fun reset() {
        pendingState = null
        wantedWidth = 42.0
        right = count.toDouble()
        followsLive = true
        priceLow = null
        priceHigh = null
    }

    fun dragPixels(deltaX: Double, plotWidth: Double) {
        if (
            count == 0 ||
            abs(deltaX) > Double.MAX_VALUE ||
            abs(plotWidth) > Double.MAX_VALUE ||
            plotWidth <= 0.0
        ) {
            return
        }
        // Pixels become bars: 10 px on a 420 px plot showing 42 bars moves right by 1, and a
        // positive deltaX moves toward earlier bars.
        right -= deltaX / plotWidth * width
        clamp()
        followsLive = abs(right - count) < 0.01
    }

    fun zoom(factor: Double, focus: Double = 1.0) {
        if (
            count == 0 ||
            abs(factor) > Double.MAX_VALUE ||
            factor <= 0.0 ||
            abs(focus) > Double.MAX_VALUE
        ) {
            return
        }
        val normalizedFocus = focus.coerceIn(0.0, 1.0)
        val oldWidth = width
        // The bar under focus stays put: focus 1 pins the right edge and focus 0 pins the left
        // edge.
        val anchor = left + oldWidth * normalizedFocus
        wantedWidth = (oldWidth / factor).coerceIn(minOf(8.0, count.toDouble()), maxOf(8.0, count.toDouble()))
        right = anchor + width * (1 - normalizedFocus)
        clamp()
        followsLive = abs(right - count) < 0.01
    }

    fun zoomPrice(
        factor: Double,
        focusFromBottom: Double,
        autoLow: Double,
        autoHigh: Double,
        shiftFraction: Double = 0.0
    ) {
        if (
            abs(factor) > Double.MAX_VALUE ||
            factor <= 0.0 ||
            abs(focusFromBottom) > Double.MAX_VALUE ||
            abs(shiftFraction) > Double.MAX_VALUE
        ) {
            return
        }
        val low = priceLow ?: autoLow
        val high = priceHigh ?: autoHigh
        if (
            !low.isFinite() ||
            !high.isFinite() ||
            high <= low
        ) return
        val oldRange = high - low
        val center = (high + low) / 2
        val minimumRange = maxOf(abs(center) * 1e-9, 1e-12)
        val maximumRange = maxOf(abs(center) * 100, 1e6)
        val range = (oldRange / factor).coerceIn(minimumRange, maximumRange)
        val focus = focusFromBottom.coerceIn(0.0, 1.0)
        val anchor = low + focus * oldRange + shiftFraction * oldRange
        priceLow = anchor - range * focus
        priceHigh = priceLow!! + range
    }
}
