/*
 * Renders a live paper-trading account screen from a JSON status object held in `loaded`.
 * `renderAccount` is the entry point: with no account it clears the screen and shows a setup hint.
 * Otherwise it sets the pause button and a status line, then rebuilds the summary card on every
 * call. The daily report and row lists are redrawn only when a signature string changes or the
 * caller forces it. `renderSummary` builds the summary card and calls itself again when its
 * details toggle is pressed.
 */
package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

class LiveAccountActivity : Activity() {

    private val ink = 0xFFECF4F8.toInt()
    private val muted = 0xFF94AABC.toInt()
    private val teal = 0xFF55E2B2.toInt()
    private val red = 0xFFF77F87.toInt()
    private val gold = 0xFFF3BD68.toInt()

    private lateinit var sourceTitle: TextView
    private lateinit var state: TextView
    private lateinit var pauseButton: TextView
    private lateinit var summaryBox: LinearLayout
    private lateinit var dailyBox: LinearLayout
    private lateinit var rowsBox: LinearLayout
    /**
     * Latest status object; `renderAccount` reads its "account", "positions" and "events" entries.
     */
    private var loaded: JSONObject? = null
    private var day: LocalDate? = null
    private var method: String? = null
    private var eventsMode = false
    private var page = 0
    /**
     * Whether the summary card shows its sizing and fee details; flipped by the card's own button.
     */
    private var accountDetails = false
    /**
     * Signature of the last drawn daily report and rows; null until the first draw, so the first
     * non-forced call always draws.
     */
    private var signature: String? = null

    @Throws(JSONException::class)
    private fun renderAccount(forced: Boolean) {
        val status = loaded
        val account = status?.optJSONObject("account")
        // A missing status or a status without an account gets the same empty screen: all three
        // boxes are cleared and the pause button is dimmed.
        if (status == null || account == null) {
            sourceTitle.text = "هنوز حساب تمرینی فعال نشده است"
            pauseButton.isEnabled = false
            pauseButton.alpha = .5f
            summaryBox.removeAllViews()
            dailyBox.removeAllViews()
            rowsBox.removeAllViews()
            state.text = "برای ثبت مبلغ سود و ضرر، یک‌بار سرمایه و لات را از دکمه بالا تعیین کنید. سوابق سیگنال قدیمی بدون حجم معامله به مبلغ پولی تبدیل نمی‌شوند."
            return
        }
        sourceTitle.text = accountName(account)
        // Pausing only makes sense while the account is ACTIVE; any other state disables and dims
        // the button.
        pauseButton.isEnabled = account.optString("state") == "ACTIVE"
        pauseButton.alpha = if (pauseButton.isEnabled) 1f else .5f
        val positions = LivePaperReportMath.objects(status.optJSONArray("positions"))
        val events = LivePaperReportMath.objects(status.optJSONArray("events"))
        state.text = when {
            account.optString("state") != "ACTIVE" ->
                "حساب متوقف است؛ سوابق و آخرین ارزیابی معتبر حفظ شده‌اند."
            account.optBoolean("awaiting_quote") ->
                "در انتظار قیمت تازه؛ ورود متوقف است. موجودی و سوابق حساب حفظ شده‌اند."
            else ->
                "حساب در حال ثبت ورود و خروج‌های فرضی است؛ گزارش هر ۲ ثانیه تازه می‌شود."
        }
        // The message is teal only when the account is ACTIVE and not waiting for a quote. A
        // stopped or waiting account shows gold.
        state.setTextColor(
            if (account.optString("state") == "ACTIVE" && !account.optBoolean("awaiting_quote")) {
                teal
            } else {
                gold
            }
        )
        // A non-blank controller error wins over the account's storage_error. The first `let`
        // returns Unit, so the elvis branch runs only when the controller error is blank.
        LivePaperController.error.takeIf { it.isNotBlank() }?.let {
            state.text = it
            state.setTextColor(red)
        } ?: account.optString("storage_error").takeIf { it.isNotBlank() }?.let {
            state.text = it
            state.setTextColor(red)
        }
        // The summary is rebuilt on every call, unlike the daily report and rows below, so balance
        // figures stay current.
        renderSummary(account)
        // Fingerprint of the row fields, so the lists are rebuilt only when something changed.
        val rowVersion = positions.fold(1L) { value, it ->
            listOf(
                "signal_id",
                "status",
                "trigger_ms",
                "finished_ms",
                "remaining_lots",
                "net_pnl",
                "floating_pnl",
                "rejection"
            ).fold(value) { part, key ->
                31L * part + it.optString(key).hashCode()
            }
        }
        // The key joins the account id, the day/method/events/page filters, the list sizes, the
        // row fingerprint, the last event and the state. Changing any filter or any tracked row
        // field, including floating_pnl, triggers a redraw. With no positions the fingerprint
        // stays 1.
        val next = "${account.optString("id")}|$day|$method|$eventsMode|$page|${positions.size}|${events.size}|$rowVersion|${events.lastOrNull()}|${account.optString("state")}"
        if (forced || signature != next) {
            signature = next
            // The daily summary is limited to the selected day, which may be null.
            renderDaily(account, LivePaperReportMath.summarize(positions, events, day))
            renderRows(account, positions, events)
        }
    }

    private fun renderSummary(account: JSONObject) {
        // Clearing first keeps repeated calls, including those from the details toggle, from
        // stacking cards.
        summaryBox.removeAllViews()
        val card = card(summaryBox)
        // Missing settings or snapshot become empty objects, so lookups return defaults instead of
        // failing.
        val settings = account.optJSONObject("settings") ?: JSONObject()
        val snapshot = account.optJSONObject("snapshot") ?: JSONObject()
        val currency = settings.optString("currency")
        card.addView(label("وضعیت حساب", 18f, teal, true))
        gap(card)
        metric(card, "موجودی", money(snapshot, "balance", currency))

        val capital = LivePaperReportMath.finite(settings, "initial_capital")
        val balance = LivePaperReportMath.finite(snapshot, "balance")
        // Realized result is balance minus initial capital. For example, capital 1000 and balance
        // 1075.5 give 75.5. If either value is not finite, the figure shows "—" in the muted
        // color.
        val realized = if (capital != null && balance != null) {
            balance - capital
        } else {
            null
        }
        metric(
            card,
            "سود / ضرر ثبت‌شدهٔ کل حساب",
            realized?.let { "${signed(it)} $currency" } ?: "—",
            realized?.let(::tint) ?: muted
        )
        val floating = LivePaperReportMath.finite(snapshot, "floating_pnl")
        metric(
            card,
            "سود / ضرر باز (هنوز نهایی نشده)",
            floating?.let { "${signed(it)} $currency" } ?: "—",
            floating?.let(::tint) ?: muted
        )
        card.addView(label(
            "اکوئیتی: ${money(snapshot, "equity", currency)}\n" +
                "مارجین: ${money(snapshot, "used_margin", currency)}\n" +
                "${if (settings.optString("mode") == "SPOT") "وجه آزاد" else "مارجین آزاد"}: ${money(snapshot, "free_margin", currency)}\n" +
                "سطح مارجین: ${LivePaperReportMath.finite(snapshot, "margin_level")?.let { "${num(it)}٪" } ?: "—"}",
            15f, ink
        ))
        gap(card)
        card.addView(label("پوزیشن باز: ${snapshot.optInt("open_positions")} · سرمایه اولیه: ${money(settings, "initial_capital", currency)}", 12f, muted))
        val received = account.optLong("last_received_ms")
        card.addView(label("آخرین ارتباط معتبر: ${time(received)}", 12f, muted))
        // This extra gold note appears under the same condition that turns the status line gold.
        if (account.optString("state") != "ACTIVE" || account.optBoolean("awaiting_quote")) {
            card.addView(label(
                "ارزش پوزیشن‌های باز مربوط به آخرین قیمت معتبر است؛ موجودی و نتایج ثبت‌شده حفظ شده‌اند.",
                12f, gold
            ))
        }
        account.optString("reason").takeIf { it.isNotBlank() }?.let { reason ->
            card.addView(label(reason(reason), 12f, gold))
        }

        button(
            card,
            if (accountDetails) "بستن جزئیات حساب" else "جزئیات حجم و هزینه‌ها"
        ) {
            // Only the summary is redrawn; the daily report and rows are untouched.
            accountDetails = !accountDetails
            renderSummary(account)
        }
        if (accountDetails) {
            gap(card)
            // RISK_PERCENT sizing shows the risk percentage; any other sizing value shows fixed
            // lots to eight decimals.
            val sizing = if (settings.optString("sizing") == "RISK_PERCENT") {
                "${num(settings.optDouble("risk_percent"))}٪ ریسک"
            } else {
                "${num(settings.optDouble("fixed_lots"), 8)} لات"
            }
            card.addView(label(
                "حجم: $sizing\n" +
                    "اندازه قرارداد: ${num(settings.optDouble("contract_size"), 8)} واحد در هر لات\n" +
                    "اهرم: ${num(settings.optDouble("leverage"), 2)} · کارمزد هر سمت: ${number(settings, "fee_percent")}٪\n" +
                    "زمان قیمت منبع: ${time(account.optLong("last_quote_ms"))}",
                12f, muted
            ))
            card.addView(label(
                "موجودی شامل خروج‌های جزئی، کارمزد و نگهداری است. سود باز با تغییر قیمت تغییر می‌کند. فیلتر روز فقط گزارش پایین را تغییر می‌دهد.",
                12f, muted
            ))
        }
    }

}
