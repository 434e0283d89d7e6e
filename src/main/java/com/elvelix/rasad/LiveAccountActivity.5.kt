/*
 * Builds a Persian-language report screen for a live paper-trading account. renderDaily rebuilds
 * the daily profit and loss box from precomputed rows, and filtered picks positions or events for
 * a list. Both read the shared method filter (a strategy name, or null for all) and day (a date,
 * or null for all days). eventsMode chooses which list filtered reads. expandedDaily records which
 * strategy cards have their details open, so a rebuild keeps them open.
 */
package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import java.time.LocalDate
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private lateinit var dailyBox: LinearLayout
    /**
     * When true, filtered reads and sorts events by time_ms; otherwise it reads positions by
     * created_ms.
     */
    private var eventsMode = false
    private var method: String? = null

    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)

    /**
     * Holds strategy names, not views, so the open or closed state outlives
     * dailyBox.removeAllViews.
     */
    private val expandedDaily = mutableSetOf<String>()
    private var day: LocalDate? = null

    private fun metric(parent: LinearLayout, title: String, value: String, color: Int = ink) {
        parent.addView(label(title, 12f, muted))
        parent.addView(label(value, 23f, color, true))
        gap(parent, 10)
    }
    /**
     * Clears and refills dailyBox each call, so it can be called again after method or day
     * changes.
     */
    private fun renderDaily(a: JSONObject, rows: List<LivePaperReportMath.Daily>) {
        dailyBox.removeAllViews()
        val settings = a.getJSONObject("settings")
        val capital = LivePaperReportMath.amount(settings, "initial_capital")
        val unit = settings.optString("currency")
        dailyBox.addView(label(if (day == null) "سود و ضرر تمام روزها" else "سود و ضرر روز $day", 21f, ink, true))
        gap(dailyBox)
        dailyBox.addView(label("نتیجه پوزیشن‌های کاملاً بسته‌شده؛ درصدها نسبت به سرمایه اولیه ${num(capital)} $unit هستند.", 12f, muted))
        gap(dailyBox)
        // A null method keeps every row, including the "__ACCOUNT__" total, which gets its own
        // title below.
        rows.filter { method == null || it.strategy == method }.forEach { d ->
            card(dailyBox).also { c ->
                c.addView(label(if (d.strategy == "__ACCOUNT__") "جمع همه استراتژی‌ها" else d.strategy, 18f, ink, true))
                gap(c)
                // Percentages divide by initial capital: with a capital of 1000 and closedProfit
                // of 25, this shows 2.5.
                c.addView(label("سود: +${num(d.closedProfit)} $unit  ·  ${num(d.closedProfit / capital * 100)}٪", 23f, teal, true))
                c.addView(label("ضرر: ${if (d.closedLoss > 0) "−" else ""}${num(d.closedLoss)} $unit  ·  ${num(d.closedLoss / capital * 100)}٪", 23f, red, true))
                // Break-even count is what remains of the closed trades: 10 closed, 6 wins and 3
                // losses give 1.
                c.addView(label("${d.entries} ورود · ${d.wins} سودده · ${d.losses} زیان‌ده · ${d.closed - d.wins - d.losses} سربه‌سر", 12f, muted))
                val detail = column().apply { visibility = if (d.strategy in expandedDaily) View.VISIBLE else View.GONE }
                c.addView(detail)
                button(c, "جزئیات تسویه و کارمزد") {
                    // Toggles membership, then sets the visibility from the set, so the view and
                    // the saved state stay in step.
                    if (d.strategy in expandedDaily) expandedDaily.remove(d.strategy) else expandedDaily.add(d.strategy)
                    detail.visibility = if (d.strategy in expandedDaily) View.VISIBLE else View.GONE
                }
                // With no closed trades, a dash is shown instead of dividing by zero.
                detail.addView(label("درصد تعداد برد: ${if (d.closed > 0) "${num(d.wins * 100.0 / d.closed)}٪" else "—"} · باخت: ${if (d.closed > 0) "${num(d.losses * 100.0 / d.closed)}٪" else "—"}", 12f, muted))
                detail.addView(label("دریافت نقدی: ${num(d.cashProfit)} $unit\nپرداخت / هزینه نقدی: ${num(d.cashLoss)} $unit\nخالص تغییر موجودی: ${signed(d.net)} $unit\nکارمزد: ${num(d.fees)} $unit · نگهداری: ${signed(d.financing)} $unit\nورود ردشده: ${d.rejected}", 14f, ink))
                detail.addView(label("خروج جزئی و کارمزد در روز وقوع روی موجودی ثبت می‌شوند؛ نتیجه نهایی هر پوزیشن در روز بسته‌شدن کامل ثبت می‌شود. این دو مقدار با هم جمع نمی‌شوند.", 11f, muted))
            }
        }
    }

    /**
     * Returns a new list filtered by strategy and day and sorted newest first. The inputs are not
     * changed.
     */
    private fun filtered(positions: List<JSONObject>, events: List<JSONObject>): List<JSONObject> {
        val base = if (eventsMode) events else positions
        return base.asSequence()
            .filter { method == null || it.optString("strategy") == method }
            .filter {
                // Events match by a single timestamp, while positions are checked by their own
                // rule in LivePaperReportMath.
                if (eventsMode) LivePaperReportMath.matches(it.optLong("time_ms"), day)
                else LivePaperReportMath.positionMatches(it, day)
            }
            .sortedByDescending { if (eventsMode) it.optLong("time_ms") else it.optLong("created_ms") }
            .toList()
    }

}
