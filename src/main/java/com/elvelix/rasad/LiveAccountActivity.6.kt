/*
 * Fills rowsBox with one page of account rows, drawn either as financial events or as positions
 * and entry requests depending on eventsMode, and then adds page navigation controls below them.
 * renderRows narrows the two input lists through filtered and splits the result into pages of 30
 * rows. It uses the shared page field, which keeps its value between calls. A pending signalId
 * moves the list to the page holding that signal, highlights its card and scrolls to it, and is
 * cleared after one render. Navigation handlers change page, clear signature and call
 * render(true), then scroll back to the top of the list.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

// This file holds one section of the LiveAccountActivity class. This section builds the
// paged list of account rows, their highlight and scroll handling, and the page navigation.
// Members declared in other sections that this section uses:
//   private fun column(): LinearLayout
//   private fun shape(c: Int): GradientDrawable
//   private fun label(s: String, size: Float, color: Int, bold: Boolean = false): TextView
//   private fun gap(layout: LinearLayout, i: Int = 0)
//   private fun card(parent: LinearLayout): LinearLayout
//   private fun button(layout: LinearLayout, s: String, z: Boolean = false, function: () -> Unit): TextView
//   private fun render(force: Boolean)
//   private fun filtered(positions: List<JSONObject>, events: List<JSONObject>): List<JSONObject>
//   private fun signed(value: Double): String
//   private fun number(row: JSONObject, key: String, digits: Int): String
//   private fun money(row: JSONObject, key: String, unit: String): String
//   private fun tint(value: Double): Int
//   private fun time(ms: Long): String
//   private fun normalize(value: String): String
//   private fun status(value: String): String
//   private fun eventName(value: String): String
//   private fun reason(value: String): String
class LiveAccountActivity : Activity() {
    /**
     * Zero-based page index kept between renders; renderRows clamps it into 0..pages-1 on every
     * call, so a value left over from a longer list is pulled back into range.
     */
    private var page = 0
    private lateinit var rowsBox: LinearLayout
    private lateinit var scroll: ScrollView
    internal val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    private val gold = Color.rgb(243, 189, 104)
    /**
     * Matched against each row's signal_id or id; it is honoured only when eventsMode is false,
     * and is reset to empty at the end of every renderRows call.
     */
    private var signalId = ""
    /**
     * Every navigation handler below clears this before calling render(true).
     */
    private var signature = ""
    /**
     * When true, rows are drawn as financial events and the signal jump and highlight are skipped.
     */
    private var eventsMode = false

    /**
     * rowsBox and scroll are lateinit and read here, so both must be assigned before the first
     * call; getJSONObject throws JSONException if the account has no settings object.
     */
    private fun renderRows(
        a: JSONObject,
        positions: List<JSONObject>,
        events: List<JSONObject>
    ) {
        // Clearing first means each call rebuilds the whole list, so repeated renders never stack
        // duplicate cards.
        rowsBox.removeAllViews()
        val all = filtered(positions, events)
        val unit = a.getJSONObject("settings").optString("currency")

        // A selected signal moves the list to the page containing that signal (30 rows per page).
        if (signalId.isNotBlank() && !eventsMode) {
            // Takes the first match; a match at index 65 gives page 65 / 30 = 2, the third page.
            // With no match, page keeps its previous value.
            val index = all.indexOfFirst {
                it.optString("signal_id") == signalId || it.optString("id") == signalId
            }
            if (index >= 0) page = index / 30
        }

        // Ceiling division: 61 rows give (61 + 29) / 30 = 3 pages. An empty list gives 0, which is
        // raised to 1 so the header reads page 1 of 1.
        val pages = ((all.size + 29) / 30).coerceAtLeast(1)
        // Clamps a stale index; for example, page 4 after the list shrinks to 2 pages becomes 1.
        page = page.coerceIn(0, pages - 1)

        rowsBox.addView(
            label(
                if (eventsMode) "همه رویدادهای مالی"
                else "همه پوزیشن‌ها و درخواست‌های ورود",
                20f,
                ink,
                true
            )
        )
        gap(rowsBox)
        rowsBox.addView(
            label(
                "${all.size} ردیف · صفحه ${page + 1} از $pages" +
                    "\nفهرست محدود به سیگنال‌های اخیر نیست؛ سوابق این حساب پس از بستن برنامه باقی می‌ماند.",
                12f,
                muted
            )
        )
        gap(rowsBox)

        // The empty-state card is added, but navigation is still built; with a single page no
        // buttons are created.
        if (all.isEmpty()) {
            card(rowsBox).addView(
                label("برای فیلتر انتخاب‌شده هنوز ردیفی ثبت نشده است.", 14f, muted)
            )
        }

        // Slices out the current page; page 2 shows rows 60 to 89, and the last page may hold
        // fewer than 30.
        for (row in all.drop(page * 30).take(30)) {
            val box = card(rowsBox)
            if (eventsMode) {
                val type = row.optString("type")
                box.addView(
                    label(
                        "${eventName(type)} · ${row.optString("strategy")}",
                        17f,
                        ink,
                        true
                    )
                )
                box.addView(label(time(row.optLong("time_ms")), 12f, muted))
                gap(box)
                // A null result shows a dash in the muted colour instead of a signed, tinted
                // amount.
                val net = LivePaperReportMath.finite(row, "net_cash")
                box.addView(
                    label(
                        "تغییر موجودی: " + (net?.let { "${signed(it)} $unit" } ?: "—"),
                        19f,
                        net?.let(::tint) ?: muted,
                        true
                    )
                )
                // A missing snapshot is replaced with an empty JSONObject, so money is always
                // given an object to read balance from.
                box.addView(
                    label(
                        "حجم: ${number(row, "lots", 8)} · قیمت: ${number(row, "price", 8)}\n" +
                            "ناخالص: ${money(row, "gross_pnl", unit)} · کارمزد: ${money(row, "fee", unit)}\n" +
                            "موجودی پس از رویداد: ${money(row.optJSONObject("snapshot") ?: JSONObject(), "balance", unit)}",
                        13f,
                        ink
                    )
                )
                // The reason line is added only for a non-blank reason string.
                row.optString("reason").takeIf(String::isNotBlank)?.let {
                    box.addView(label(reason(it), 12f, gold))
                }
            } else {
                // Uses the same match rule as the page jump above, so the highlighted row falls on
                // the page that jump selected.
                if (signalId.isNotBlank() &&
                    (row.optString("signal_id") == signalId || row.optString("id") == signalId)
                ) {
                    box.background = shape(Color.rgb(34, 62, 64))
                    box.addView(label("سیگنال انتخاب‌شده از اعلان", 12f, teal, true))
                    // Posting defers the scroll until after layout, when the top offsets have
                    // values; the two offsets are summed to reach the card's position in the
                    // scrolled content.
                    scroll.post {
                        scroll.smoothScrollTo(0, rowsBox.top + box.top)
                    }
                }
                // The side may arrive as the text BUY or as the number 1; any other value is drawn
                // as a sell.
                val buy = row.optString("side") == "BUY" || row.optInt("side") == 1
                val entered = LivePaperReportMath.entered(row)
                val closed = LivePaperReportMath.closed(row)
                box.addView(
                    label(
                        "${if (buy) "خرید" else "فروش"} · ${row.optString("strategy")}",
                        17f,
                        if (buy) teal else red,
                        true
                    )
                )
                box.addView(
                    label(
                        if (entered) "${if (buy) "خرید" else "فروش"} فرضی انجام شد" else "ورود انجام نشده",
                        18f,
                        if (entered) teal else gold,
                        true
                    )
                )
                box.addView(label(status(row.optString("status")), 14f, gold))
                gap(box)
                val net = LivePaperReportMath.finite(row, "net_pnl")
                // The net result and open profit or loss appear only for entered rows; rows never
                // entered go straight to their times and price levels.
                if (entered) {
                    box.addView(
                        label(
                            if (closed) "نتیجه نهایی پس از هزینه‌ها"
                            else "مبلغ تسویه‌شده تا این لحظه",
                            12f,
                            muted
                        )
                    )
                    box.addView(
                        label(
                            net?.let { "${signed(it)} $unit" } ?: "—",
                            30f,
                            net?.let(::tint) ?: muted,
                            true
                        )
                    )
                    // Floating profit or loss is shown only for open rows that still have lots; a
                    // null value shows fallback text in the muted colour.
                    if (!closed && row.optDouble("remaining_lots", 0.0) > 0.0) {
                        val floating = LivePaperReportMath.finite(row, "floating_pnl")
                        box.addView(
                            label(
                                "سود / ضرر باز: " + (
                                    floating?.let { "${signed(it)} $unit" }
                                        ?: "در ارزیابی کل حساب نمایش داده می‌شود"
                                    ),
                                20f,
                                floating?.let(::tint) ?: muted,
                                true
                            )
                        )
                    }
                }
                box.addView(
                    label(
                        "ورود: ${time(row.optLong("trigger_ms"))}" +
                            (if (closed) "\nخروج: ${time(row.optLong("finished_ms"))}" else ""),
                        12f,
                        muted
                    )
                )
                gap(box)
                // Entered rows use fill_reference as the entry price and others use the planned
                // entry; the exit price line appears only for closed rows.
                box.addView(
                    label(
                        "حجم: ${number(row, "lots", 8)} لات · باز: ${number(row, "remaining_lots", 8)}\n" +
                            "قیمت ورود: ${number(row, if (entered) "fill_reference" else "entry", 8)}" +
                            (if (closed) "\nقیمت خروج: ${number(row, "exit_reference", 8)}" else "") +
                            "\nحد ضرر: ${number(row, "stop", 8)}\nهدف اول: ${number(row, "tp1", 8)} · هدف دوم: ${number(row, "tp2", 8)}",
                        13f,
                        ink
                    )
                )
                if (entered) {
                    box.addView(
                        label(
                            "کارمزد: ${money(row, "fees", unit)} · نگهداری: ${money(row, "financing", unit)}",
                            12f,
                            muted
                        )
                    )
                }
                // Both data-gap statuses add a warning that the row's final result cannot yet be
                // confirmed.
                if (row.optString("status") in setOf("DATA_GAP", "DATA_GAP_OPEN")) {
                    box.addView(
                        label(
                            "در بخشی از مسیر قیمت دریافت نشده است؛ نتیجه نهایی این پوزیشن هنوز قابل تأیید نیست.",
                            12f,
                            gold
                        )
                    )
                }
                val rejection = row.optString("rejection")
                if (rejection.isNotBlank()) box.addView(label(reason(rejection), 12f, gold))
            }
        }

        // The navigation controls always appear at the end of the page list.
        signalId = ""
        // signalId was cleared just above, so a page change made from these buttons keeps the
        // chosen page instead of jumping back to the signal.
        val navigation = column()
        rowsBox.addView(navigation)
        // The previous button appears only after the first page, and the next button only before
        // the last.
        if (page > 0) {
            button(navigation, "صفحه قبل") {
                page -= 1
                signature = ""
                render(true)
                // Scrolls to the top of the rebuilt list after layout, so the new page is shown
                // from its first row.
                scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
            }
        }
        if (page < pages - 1) {
            button(navigation, "صفحه بعد") {
                page += 1
                signature = ""
                render(true)
                scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
            }
        }
        if (pages > 1) {
            // The jump dialog appears only when there is more than one page; its input is
            // pre-filled with the current page in 1-based form.
            button(navigation, "رفتن به صفحه…") {
                val input = EditText(this).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText((page + 1).toString())
                }
                AlertDialog.Builder(this)
                    .setTitle("صفحه ۱ تا $pages")
                    .setView(input)
                    .setNegativeButton("انصراف", null)
                    .setPositiveButton("نمایش") { _, _ ->
                        val target = normalize(input.text.toString()).toIntOrNull()
                        // Text goes through normalize before parsing; non-numeric or out-of-range
                        // input dismisses the dialog with page unchanged.
                        if (target != null && target in 1..pages) {
                            // Converts the 1-based entry back to the zero-based page field;
                            // entering 3 sets page to 2.
                            page = target - 1
                            signature = ""
                            render(true)
                            scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
                        }
                    }
                    .show()
            }
        }
    }
}
