package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout

// Daily report section: closed-position results, cash-flow cards per strategy,
// outcome blocks and status labels.
class AccountReportActivity : Activity() {
    private lateinit var dailyBox: LinearLayout
    val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    private var filter = Filter(null, null, false)

    private fun renderDaily(r: AccountReport, rows: List<Daily>, closed: List<AccountClosedTradeReport.Summary>) {
        // Clearing first lets a filter change re-render without stacking old cards.
        dailyBox.removeAllViews()
        // A null day means the report covers all days.
        dailyBox.addView(label(if (filter.day == null) "نتیجه نهایی تمام پوزیشن‌های بسته‌شده" else "نتیجه پوزیشن‌های بسته‌شده روز " + filter.day, 20f, ink, true))
        gap(dailyBox)
        dailyBox.addView(label("کل نتیجه هر پوزیشن با احتساب تمام خروج‌های جزئی، کارمزدها و نگهداری فقط یک‌بار در روز خروج نهایی ثبت می‌شود. سود و ضرر جدا هستند؛ پوزیشن باز، نتیجه نامعلوم و درخواست ردشده وارد این جمع نمی‌شوند. درصدها نسبت به سرمایه اولیه ${num(r.settings.initialCapital)} ${r.settings.currency} هستند.", 12f, muted))
        gap(dailyBox)
        closed.forEach { d ->
            val box = card(dailyBox)
            // The "__ACCOUNT__" row holds the sum of all strategies, so it gets its own title and
            // a note against adding it to the cards after it.
            box.addView(label(if (d.strategy == "__ACCOUNT__") "جمع کل پوزیشن‌های حساب" else d.strategy, 19f, ink, true))
            gap(box)
            outcome(box, "سود پوزیشن‌های سودده", d.profit, r, false)
            outcome(box, "ضرر پوزیشن‌های زیان‌ده", d.loss, r, true)
            // Net keeps its sign here, unlike the outcome blocks: net -150 on capital 10000 shows
            // -1.5%.
            box.addView(label("خالص نهایی: ${signed(d.net)} ${r.settings.currency} · ${signed(d.net / r.settings.initialCapital * 100)}٪", 17f, tint(d.net), true))
            gap(box)
            box.addView(label("بسته‌شده: ${d.closed} · سودده: ${d.wins} · زیان‌ده: ${d.losses} · سربه‌سر: ${d.breakeven}", 13f, muted))
            // Guarded by closed > 0 so the ratios never divide by zero; for example, 3 wins out of
            // 4 closed gives 75%.
            if (d.closed > 0) box.addView(label("نسبت تعداد پوزیشن‌ها: سودده ${num(d.wins * 100.0 / d.closed)}٪ · زیان‌ده ${num(d.losses * 100.0 / d.closed)}٪", 12f, muted))
            if (d.strategy == "__ACCOUNT__") box.addView(label("این جمع استراتژی‌هاست؛ با کارت‌های بعد دوباره جمع نشود.", 11f, muted))
        }
        gap(dailyBox, 8)
        dailyBox.addView(label(if (filter.day == null) "جریان نقدی تمام رویدادها" else "جریان نقدی رویدادهای روز ${filter.day}", 20f, ink, true))
        gap(dailyBox)
        dailyBox.addView(label("هر مبلغ مثبتِ خالص یک رویداد در سود و هر مبلغ منفی در ضرر ثبت می‌شود؛ هزینه‌ها از قبل در این ارقام حساب شده‌اند. درصدها نسبت به سرمایه اولیه ${num(r.settings.initialCapital)} ${r.settings.currency} هستند. سود شناور در این بخش نیست.", 12f, muted))
        gap(dailyBox)
        // An empty cash-flow list ends rendering after the placeholder card, while the
        // closed-position section above has already been drawn.
        if (rows.isEmpty()) { card(dailyBox).addView(label("در روز انتخاب‌شده رویداد مالی ثبت نشده است.", 14f, muted)); return }
        rows.forEach { d ->
            val box = card(dailyBox)
            box.addView(label(if (d.strategy == "__ACCOUNT__") "جمع کل حساب" else d.strategy, 19f, ink, true))
            gap(box)
            outcome(box, "رویدادهای نقدی مثبت", d.profit, r, false)
            outcome(box, "رویدادهای نقدی منفی", d.loss, r, true)
            box.addView(label("خالص: ${signed(d.net)} ${r.settings.currency} · ${signed(d.net / r.settings.initialCapital * 100)}٪", 17f, tint(d.net), true))
            gap(box)
            box.addView(label("ورودها: ${d.entries} · خروج نهایی: ${d.closed} · ورود ردشده: ${d.rejected}\nسود ناخالص قیمت: ${num(d.grossProfit)} · زیان ناخالص قیمت: ${num(kotlin.math.abs(d.grossLoss))}\nکارمزد: ${num(d.fees)} · هزینه/اعتبار نگهداری: ${signed(d.financing)} ${r.settings.currency}", 12f, muted))
            if (d.strategy == "__ACCOUNT__") box.addView(label("این جمعِ استراتژی‌هاست؛ دوباره با کارت‌های زیر جمع نشود.", 11f, muted))
        }
    }

    private fun outcome(parent: LinearLayout, title: String, amount: Double, r: AccountReport, loss: Boolean) {
        val c = if (loss) red else teal
        val box = column().apply { background = shape(if (loss) Color.rgb(51, 29, 40) else Color.rgb(17, 48, 44)); setPadding(dp(12), dp(12), dp(12), dp(12)) }
        parent.addView(box, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        box.addView(label(title, 15f, c, true))
        // The sign is dropped and the loss flag's red or teal colour carries it instead, so pass
        // losses as loss = true.
        box.addView(label(num(kotlin.math.abs(amount)) + " " + r.settings.currency, 24f, c, true))
        // Share of initial capital, e.g. amount -250 on capital 10000 gives 2.5%.
        box.addView(label(num(100 * (kotlin.math.abs(amount) / r.settings.initialCapital)) + "٪ از سرمایه اولیه", 15f, c))
    }

    /**
     * Both data-gap codes share one label, and any unlisted code is shown as the raw value.
     */
    private fun status(value: String) = when (value) {
        "OPEN_AT_END" -> "باز در پایان بک‌تست"
        "WAITING_AT_END" -> "در انتظار در پایان بک‌تست"
        "STOP_AFTER_TP1" -> "حد ضرر پس از خروج جزئی"
        "STOP_OUT" -> "خروج اجباری مارجین"
        "DATA_GAP_OPEN" -> "نتیجه ناقص به علت وقفه داده"
        "DATA_GAP" -> "نتیجه ناقص به علت وقفه داده"
        "CANCELLED" -> "ورود لغو شده"
        "EXPIRED" -> "مهلت ورود تمام شده"
        "MISSED" -> "ورود از دست رفته"
        "REJECTED" -> "ورود ردشده"
        "ACTIVE" -> "باز"
        "WAITING" -> "در انتظار ورود"
        "STOP" -> "بسته‌شده با حد ضرر"
        "TP1" -> "خروج جزئی در هدف اول"
        "TP2" -> "بسته‌شده در هدف دوم"
        else -> value
    }
}
