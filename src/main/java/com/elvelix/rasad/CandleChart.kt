/*
 * Draws a candlestick price chart on a custom View and turns touch input into panning and zooming
 * of a ChartViewport. Setting bars parses a JSON array into validated, time-sorted Bar records and
 * passes their timestamps to the viewport. onDraw reads the viewport's fractional index window and
 * optional price overrides, then maps candles, level lines and the live price onto the plot
 * rectangle. onTouchEvent feeds both gesture detectors first, then sorts single-finger motion into
 * a horizontal drag, a vertical scroll left to the parent, or a tap on one of three buttons that
 * drawControls lays out each frame. onDraw keeps the auto-fitted price range in autoLow and
 * autoHigh so later pinches can scale from it.
 */
package com.elvelix.rasad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class CandleChart(context: Context) : View(context) {
    /**
     * A bar's position in items, not its time t, is the x coordinate used for drawing.
     */
    internal data class Bar(val t: Long, val o: Double, val h: Double, val l: Double, val c: Double)

    private var items = listOf<Bar>()
    private val viewport = ChartViewport()
    var bars: JSONArray = JSONArray()
        set(value) {
            field = value
            /**
             * Entries that aren't objects, have a non-finite price, or have a high below the low
             * are dropped; optDouble yields NaN for a missing key, so a bar lacking any price
             * fails the isFinite check.
             */
            items = (0 until value.length()).mapNotNull { index ->
                val item = value.optJSONObject(index) ?: return@mapNotNull null
                val bar = Bar(item.optLong("t"), item.optDouble("o"), item.optDouble("h"), item.optDouble("l"), item.optDouble("c"))
                if (listOf(bar.o, bar.h, bar.l, bar.c).all { it.isFinite() } && bar.h >= bar.l) bar else null
            }.sortedBy { it.t }.distinctBy { it.t }
            /**
             * The viewport gets timestamps only after filtering, so its indices line up with
             * items.
             */
            viewport.updateTimes(items.map { it.t }.toLongArray())
            invalidate()
        }
    /**
     * NaN means no live price; range fitting and drawing both skip it.
     */
    var livePrice = Double.NaN
    var marketKey = ""
        set(value) { if (field != value) { field = value; viewport.reset(); invalidate() } }
    /**
     * Keys entry, stop, tp1 and tp2 are read; missing or non-finite values are ignored both when
     * fitting the range and when drawing.
     */
    var levels: JSONObject? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private val muted = Color.rgb(148, 170, 188)
    private val border = Color.rgb(34, 53, 71)
    private val ink = Color.rgb(236, 244, 248)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(255, 125, 139)
    private val gold = Color.rgb(243, 189, 104)
    private val plot = RectF()
    /**
     * Hit rectangles for minus, plus and reset, in that order; drawControls fills them, so they
     * stay empty until the first draw and taps before then match none.
     */
    private val controls = Array(3) { RectF() }
    /**
     * Last auto-fitted price range from onDraw, passed to zoomPrice as its baseline; 0 to 1 until
     * the first draw.
     */
    private var autoLow = 0.0
    private var autoHigh = 1.0
    /**
     * Index of the button under the finger at ACTION_DOWN, or -1; while it is 0 or more, moves
     * don't pan.
     */
    private var controlDown = -1
    private var dragging = false
    private var multiTouch = false
    /**
     * Set once a single-finger gesture is judged mostly vertical; the rest of that gesture is left
     * to the parent.
     */
    private var verticalScroll = false
    private var lastX = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Both formatters use a fixed zone and US locale, so axis labels don't follow device settings.
     */
    private val clock = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }
    private val calendar = SimpleDateFormat("MM/dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double taps outside the plot, including on the buttons, don't reset the zoom.
            if (!plot.contains(e.x, e.y)) return false
            resetZoom(); return true
        }
    })
    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            multiTouch = true
            parent?.requestDisallowInterceptTouchEvent(true)
            lastFocusX = detector.focusX; lastFocusY = detector.focusY
            // Returning false before layout ends the scale session, so onScale never divides by a
            // zero plot size.
            return plot.width() > 0f && plot.height() > 0f
        }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each axis factor is the ratio of finger spans, used only when both spans exceed 16
            // dp and clamped per event; fingers spreading horizontally from 100 to 120 px give
            // 1.2, while a mostly vertical pinch leaves the x factor at 1.0.
            val xFactor = if (detector.previousSpanX > 16f * density && detector.currentSpanX > 16f * density) {
                (detector.currentSpanX / detector.previousSpanX).toDouble().coerceIn(0.65, 1.55)
            } else 1.0
            val yFactor = if (detector.previousSpanY > 16f * density && detector.currentSpanY > 16f * density) {
                (detector.currentSpanY / detector.previousSpanY).toDouble().coerceIn(0.65, 1.55)
            } else 1.0
            // the focal point's movement pans the chart while pinching
            viewport.dragPixels((detector.focusX - lastFocusX).toDouble(), plot.width().toDouble())
            // The anchor is the focus as a fraction of plot width, 0 at the left edge and 1 at the
            // right.
            viewport.zoom(xFactor, ((detector.focusX - plot.left) / plot.width()).toDouble())
            // Vertical focus movement as a fraction of plot height, positive downward.
            val verticalMove = (detector.focusY - lastFocusY) / plot.height()
            // When both the scale and the movement change by under 0.002, the price range is left
            // untouched.
            if (abs(yFactor - 1.0) > 0.002 || abs(verticalMove) > 0.002) {
                viewport.zoomPrice(
                    yFactor,
                    ((plot.bottom - detector.focusY) / plot.height()).toDouble(),
                    autoLow,
                    autoHigh,
                    verticalMove.toDouble()
                )
            }
            // Saved so the next event pans only by its own step.
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            invalidate()
            return true
        }
    })

    init {
        // Quick scale is off so a double tap reaches onDoubleTap instead of starting a one-finger
        // zoom.
        scale.isQuickScaleEnabled = false
        isClickable = true
        isFocusable = true
        contentDescription = "نمودار قیمت؛ دو انگشت برای زوم، کشیدن افقی برای جابه‌جایی، دو ضربه برای بازنشانی"
    }

    fun saveViewState(): ChartViewport.SavedState = viewport.save()
    fun restoreViewState(saved: ChartViewport.SavedState) { viewport.restore(saved); invalidate() }
    fun resetZoom() { viewport.reset(); invalidate() }
    /**
     * Steps by 1.35, and zoomOut by its reciprocal; no anchor is given.
     */
    fun zoomIn() { viewport.zoom(1.35); invalidate() }
    fun zoomOut() { viewport.zoom(1.0 / 1.35); invalidate() }
    /**
     * Always reports the click as handled, after the base class runs its click handling.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event before classification; onDown returning true keeps the
        // tap detector receiving the stream so it can see double taps.
        gestures.onTouchEvent(event)
        scale.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x
                dragging = false; multiTouch = false; verticalScroll = false
                controlDown = controls.indexOfFirst { it.contains(event.x, event.y) }
                // The parent may intercept until the gesture is classified.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiTouch = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1 && !multiTouch && !verticalScroll && controlDown < 0) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // Direction is decided once, when movement first passes the slop; horizontal
                    // needs dx over 1.15 times dy, so dx 20, dy 16 drags (20 > 18.4) but dx 20, dy
                    // 18 counts as vertical.
                    if (!dragging && max(abs(dx), abs(dy)) > touchSlop) {
                        if (abs(dx) > abs(dy) * 1.15f) {
                            dragging = true
                            parent?.requestDisallowInterceptTouchEvent(true)
                        } else {
                            verticalScroll = true
                            parent?.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    if (dragging) {
                        // Uses the step since lastX, which is updated on every move even before
                        // dragging, so the distance spent crossing the slop is not applied as a
                        // pan.
                        viewport.dragPixels((event.x - lastX).toDouble(), plot.width().toDouble())
                        invalidate()
                    }
                    lastX = event.x
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap is a gesture never classified whose release lies within slop of the down
                // point on both axes.
                if (!dragging && !multiTouch && !verticalScroll && abs(event.x - downX) < touchSlop &&
                    abs(event.y - downY) < touchSlop) {
                    // A button fires only if the finger lifts inside the same button it went down
                    // on.
                    if (controlDown >= 0 && controls[controlDown].contains(event.x, event.y)) when (controlDown) {
                        0 -> zoomOut()
                        1 -> zoomIn()
                        2 -> resetZoom()
                    }
                    performClick()
                }
                parent?.requestDisallowInterceptTouchEvent(false)
                // multiTouch and verticalScroll stay set until the next ACTION_DOWN clears them.
                dragging = false; controlDown = -1
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                dragging = false; controlDown = -1
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The shared paint keeps its state from the previous frame, so style, dash and alignment
        // are reset first.
        paint.pathEffect = null; paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.LEFT
        // Controls are drawn before the empty check, so the buttons show while waiting for data.
        drawControls(canvas)
        val right = 68f * density
        // The plot leaves 45 dp at the top for buttons, 68 dp at the right for price labels and 29
        // dp at the bottom for time labels.
        plot.set(6f * density, 45f * density, width - right, height - 29f * density)
        if (items.isEmpty() || plot.width() <= 0 || plot.height() <= 0) {
            paint.color = muted; paint.textSize = 12f * density; paint.textAlign = Paint.Align.CENTER
            canvas.drawText("در انتظار تاریخچه قیمت", width / 2f, height / 2f, paint); return
        }
        // Viewport edges are fractional bar indices; left 10.4 and right 30.2 give bars 10 through
        // 30, and the coercion keeps at least one bar visible.
        val firstVisible = floor(viewport.left).toInt().coerceIn(0, items.lastIndex)
        val lastVisible = ceil(viewport.right).toInt().coerceIn(firstVisible + 1, items.size)
        val visible = items.subList(firstVisible, lastVisible)
        var high = visible.maxOf { it.h }; var low = visible.minOf { it.l }
        // The live price widens the range only while the view follows the latest bar.
        if (viewport.followsLive && livePrice.isFinite()) { high = max(high, livePrice); low = min(low, livePrice) }
        levels?.let { o -> listOf("entry", "stop", "tp1", "tp2").forEach { key -> o.optDouble(key).let { if (it.isFinite()) { high = max(high, it); low = min(low, it) } } } }
        // Padding is 12% of the span, with a floor so a flat series still has height: if every
        // price is 100, pad is max(0, 0.001) = 0.001.
        val pad = max((high - low) * 0.12, max(abs(high) * 0.00001, 0.000000001))
        high += pad; low -= pad
        // The auto range is stored before the viewport's price overrides replace it.
        autoLow = low
        autoHigh = high
        low = viewport.priceLow ?: low
        high = viewport.priceHigh ?: high
        paint.strokeWidth = density; paint.textSize = 9f * density; paint.textAlign = Paint.Align.LEFT
        // Linear mappings; bar i is centred at index i + 0.5.
        fun y(v: Double) = plot.bottom - ((v - low) / (high - low) * plot.height()).toFloat()
        fun x(index: Double) = plot.left + ((index - viewport.left) / viewport.width * plot.width()).toFloat()
        // Decimals follow the span, so a span of 0.05 prints 5 places.
        val precision = if (high - low < 0.001) 7 else if (high - low < 0.1) 5 else if (high - low < 10) 3 else 2
        // Four grid lines at 0, 1/3, 2/3 and 1 of the span, with price labels just right of the
        // plot.
        for (i in 0..3) { val v = low + (high - low) * i / 3; paint.color = border; canvas.drawLine(plot.left, y(v), plot.right, y(v), paint); paint.color = muted; canvas.drawText(String.format(Locale.US, "%.${precision}f", v), plot.right + 4 * density, y(v) + 3 * density, paint) }

        canvas.save()
        // Clipping keeps partly visible candles and lines outside an overridden price range inside
        // the plot.
        canvas.clipRect(plot)
        val candleSpacing = plot.width() / viewport.width.toFloat()
        for (index in firstVisible until lastVisible) {
            val bar = items[index]
            val cx = x(index + 0.5)
            paint.color = if (bar.c >= bar.o) teal else red
            paint.strokeWidth = density
            canvas.drawLine(cx, y(bar.h), cx, y(bar.l), paint)
            val open = y(bar.o)
            val close = y(bar.c)
            // Body half-width is 28% of bar spacing but at least 0.6 dp, and its height is at
            // least 1 dp so an open equal to the close still shows.
            canvas.drawRect(
                cx - max(candleSpacing * 0.28f, 0.6f * density),
                min(open, close),
                cx + max(candleSpacing * 0.28f, 0.6f * density),
                max(open, close).coerceAtLeast(min(open, close) + density),
                paint
            )
        }
        paint.textSize = 10f * density
        // The dash effect is cleared before each label so text is drawn solid.
        levels?.let { o -> listOf(Triple("entry","IN",gold), Triple("stop","SL",red), Triple("tp1","T1",teal), Triple("tp2","T2",teal)).forEach { (key,label,color) -> val value = o.optDouble(key); if (value.isFinite()) { paint.color = color; paint.strokeWidth = density; paint.pathEffect = DashPathEffect(floatArrayOf(5f*density,5f*density),0f); canvas.drawLine(plot.left, y(value), plot.right, y(value), paint); paint.pathEffect=null; canvas.drawText(label, plot.left+3f*density, y(value)-3f*density, paint) } } }
        if (viewport.followsLive && livePrice.isFinite()) {
            paint.color = ink; paint.strokeWidth = density; paint.pathEffect = DashPathEffect(floatArrayOf(2f*density,3f*density),0f); canvas.drawLine(plot.left, y(livePrice), plot.right, y(livePrice), paint); paint.pathEffect=null
        }
        canvas.restore()
        // 86,400,000 ms is one day; longer windows show date and time with two labels instead of
        // three.
        val longHistory = visible.last().t - visible.first().t >= 86_400_000
        paint.color = muted; paint.textSize = 9f * density; val labels = if (longHistory) 2 else 3
        repeat(labels) { i ->
            val fraction = i.toDouble()/(labels-1)
            // With three labels, left 10 and width 20, the fractions 0, 0.5 and 1 pick indices 10,
            // 19 and 29.
            val index = (viewport.left + (viewport.width - 1) * fraction).toInt().coerceIn(0, items.lastIndex)
            // The end labels align inward so they stay within the plot width.
            paint.textAlign = when (i) { 0 -> Paint.Align.LEFT; labels - 1 -> Paint.Align.RIGHT; else -> Paint.Align.CENTER }
            canvas.drawText((if (longHistory) calendar else clock).format(Date(items[index].t)), plot.left + plot.width()*fraction.toFloat(), plot.bottom + 17f*density, paint)
        }
    }

    private fun drawControls(canvas: Canvas) {
        paint.textAlign = Paint.Align.CENTER; paint.textSize = 17f * density
        val labels = listOf("\u2212", "+", "بازنشانی")
        val widths = listOf(34f, 34f, 76f)
        var left = 3f * density
        labels.indices.forEach { i ->
            controls[i].set(left, 2f * density, left + widths[i] * density, 35f * density)
            paint.color = border; canvas.drawRoundRect(controls[i], 7f * density, 7f * density, paint)
            paint.color = ink; paint.textSize = if (i == 2) 11f * density else 17f * density
            canvas.drawText(labels[i], controls[i].centerX(), controls[i].centerY() + 4f * density, paint)
            left = controls[i].right + 5f * density
        }
        // Color and status text both depend on followsLive, teal while following the latest bar
        // and gold otherwise.
        paint.color = if (viewport.followsLive) teal else gold; paint.textSize = 10f * density; paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(if (viewport.followsLive) "آخرین کندل" else "نمای گذشته", width - 6f * density, 23f * density, paint)
    }
}
