package com.elvelix.rasad

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max

class AccountReportActivity : Activity() {
    private var page = 0
    data class Daily(val strategy: String, val entries: Long, val closed: Long, val rejected: Long, val profit: Double, val loss: Double, val net: Double, val grossProfit: Double, val grossLoss: Double, val fees: Double, val financing: Double)
    private data class SnapshotView(val end: AccountSnapshot?, val points: List<AccountSnapshot>)
    private data class Loaded(val snapshots: SnapshotView, val daily: List<Daily>, val closed: List<AccountClosedTradeReport.Summary>, val rows: AccountReportCsv.Page)
    data class Filter(val day: LocalDate?, val strategy: String?, val events: Boolean)

    private var filter = Filter(null, null, false)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)

    private inner class AccountCurve(private val points: List<AccountSnapshot>) : View(this@AccountReportActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat(); val h = height.toFloat(); val pad = dp(10).toFloat(); val top = dp(25).toFloat(); val bottom = h - dp(20)
            paint.textSize = dp(11).toFloat(); paint.color = muted; paint.textAlign = Paint.Align.CENTER
            if (points.isEmpty()) {
                canvas.drawText("در این بازه نمونه حساب وجود ندارد", w / 2, h / 2, paint)
                return
            }
            // The empty case returned above, so minOf and maxOf, which throw on an empty list,
            // always have data here.
            val lo = points.minOf { minOf(it.balance, it.equity) }
            val hi = points.maxOf { maxOf(it.balance, it.equity) }
            // Keep a minimum vertical span so a flat curve still gets a usable scale
            val range = maxOf(hi - lo, maxOf(abs(hi) * 0.001, 0.01)); val minY = (hi + lo - range) / 2; val maxY = minY + range
            // Clamped to at least 1 ms so one sample, or samples sharing a timestamp, don't divide
            // by zero in xOf; a lone point then lands at the left padding.
            val duration = max(1L, points.last().timeMs - points.first().timeMs)
            paint.color = muted; paint.textAlign = Paint.Align.LEFT
            // The scale is centred on the data. With balance and equity both 1000, the span floors
            // at 1, so the labels read 999.5 and 1000.5.
            canvas.drawText(num(maxY), pad, dp(14).toFloat(), paint); canvas.drawText(num(minY), pad, h - dp(3).toFloat(), paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1).toFloat(); paint.color = Color.rgb(38, 55, 71)
            // Four lines at 0, 1/3, 2/3 and 3/3 of the plot height, so the outer two match the
            // maxY and minY labels.
            repeat(4) { canvas.drawLine(pad, top + (bottom - top) * it / 3, w - pad, top + (bottom - top) * it / 3, paint) }
            fun xOf(t: Long) = ((t - points.first().timeMs).toDouble() / duration).toFloat() * (w - pad * 2) + pad
            // Canvas y grows downward, so higher values are subtracted from bottom.
            fun yOf(v: Double) = bottom - ((v - minY) / range).toFloat() * (bottom - top)
            fun draw(equity: Boolean, c: Int) {
                paint.color = c; paint.strokeWidth = dp(2).toFloat(); val path = Path()
                points.forEachIndexed { i, p ->
                    val x = xOf(p.timeMs); val y = yOf(if (equity) p.equity else p.balance)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, paint)
                // A path with only a moveTo strokes nothing, so a single sample is drawn as a dot
                // instead.
                if (points.size == 1) { paint.style = Paint.Style.FILL; val x = xOf(points[0].timeMs); val y = yOf(if (equity) points[0].equity else points[0].balance); canvas.drawCircle(x, y, dp(3).toFloat(), paint); paint.style = Paint.Style.STROKE }
            }
            // Balance in gold, equity in teal
            draw(false, gold); draw(true, teal); paint.style = Paint.Style.FILL
        }
    }

}
