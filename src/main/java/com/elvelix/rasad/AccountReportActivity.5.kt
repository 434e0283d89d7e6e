package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout

class AccountReportActivity : Activity() {
    private lateinit var summaryBox: LinearLayout
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    private val red = Color.rgb(247, 127, 135)
    private var filter = Filter(null, null, false)

    // Fills the summary area with three cards: the account state, the whole-run totals and the account curve.
    private fun renderSummary(r: AccountReport, snapshot: SnapshotView) {
        // Cards are cleared first so that rendering again after a filter change replaces the
        // summary instead of stacking a second copy below it.
        summaryBox.removeAllViews()
        val box = card(summaryBox)
        val unit = r.settings.currency
        box.addView(label(if (filter.day == null) "وضعیت نهایی حساب" else "حساب در پایان روز انتخاب‌شده", 18f, teal, true))
        gap(box)
        // The incomplete-run warning goes above every figure, so the note that values run only to
        // the last valid price is read before the numbers.
        if (!r.complete) {
            box.addView(label(
                "نتیجه ناقص: وقفه داده هنگام وجود تعهد باز. ارقام تا آخرین قیمت معتبر هستند و نتیجه نهایی قابل اتکا برای بازه کامل نیست.",
                13f, gold, true
            ))
            gap(box)
        }
        val s = snapshot.end
        // With no snapshot at or before the selected day, only a notice is shown in this card; the
        // whole-run card and the curve are still built below.
        if (s == null) {
            box.addView(label("برای این روز یا قبل از آن، نمونه حساب در این اجرا وجود ندارد.", 14f, gold))
        } else {
            box.addView(label("زمان آخرین ارزیابی: ${time(s.timeMs)}", 12f, muted))
            gap(box)
            // The latest snapshot may belong to an earlier day than the one selected.
            if (filter.day != null && day(s.timeMs) != filter.day)
                box.addView(label("در روز انتخاب‌شده داده حساب نداریم؛ این مانده از آخرین روز دارای داده است.", 12f, gold))
            metric(box, "موجودی / Balance", "${num(s.balance)} $unit")
            metric(box, "اکوئیتی / Equity", "${num(s.equity)} $unit")
            metric(box, "مارجین مصرف‌شده / Used margin", "${num(s.usedMargin)} $unit")
            // Negative free money is tinted red. The label switches by mode because a spot account
            // has no margin and this is spendable cash.
            metric(box, if (r.settings.mode == AccountMode.SPOT) "وجه آزاد برای خرید / حساب نقدی" else "مارجین آزاد / Free margin",
                "${num(s.freeMargin)} $unit", if (s.freeMargin < 0) red else ink)
            // A null margin level is shown as a dash with a note that used margin is zero, instead
            // of a number.
            metric(box, "سطح مارجین / Margin level", "${s.marginLevel?.let { num(it) + "٪" } ?: "— (مارجین مصرف‌شده صفر است)"}")
            metric(box, "سود و زیان شناور", "${signed(s.floatingPnl)} $unit", tint(s.floatingPnl))
            box.addView(label(
                "${if (r.settings.mode == AccountMode.SPOT) "وجه نقد آزاد" else "مانده نقدی ثبت‌شده"}: ${num(s.cash)} $unit\nپوزیشن‌های باز: ${s.openPositions}",
                13f, ink
            ))
            if (r.settings.mode == AccountMode.LEVERAGED) box.addView(label(
                "وجه قابل استفاده برای ورود جدید بر اساس مارجین آزاد بررسی می‌شود؛ مانده نقدی به‌تنهایی نشان‌دهنده توان ورود نیست.",
                12f, muted
            ))
            if (r.settings.mode == AccountMode.SPOT) {
                gap(box)
                box.addView(label(
                    "حساب نقدی: خرید از وجه نقد تأمین می‌شود؛ مارجین و اهرم کاربرد ندارند. فروش بدون دارایی انجام نمی‌شود.",
                    12f, muted
                ))
            }
        }
        // This card reads r.finalSnapshot and r's totals, so it shows the whole run whatever day
        // is selected.
        val run = card(summaryBox)
        run.addView(label("کل اجرای بک‌تست", 18f, teal, true))
        gap(run)
        run.addView(label(
            "سرمایه اولیه: ${num(r.settings.initialCapital)} $unit\nموجودی نهایی: ${num(r.finalSnapshot.balance)} $unit\nاکوئیتی نهایی: ${num(r.finalSnapshot.equity)} $unit",
            14f, ink, true
        ))
        gap(run)
        run.addView(label("خالص تحقق‌یافته: ${signed(r.realizedNet)} $unit", 16f, tint(r.realizedNet), true))
        run.addView(label(
            "بازده با سود/زیان شناور: ${signed(r.netProfit)} $unit · ${signed(r.returnPercent)}٪",
            16f, tint(r.netProfit), true
        ))
        gap(run)
        run.addView(label(
            "بیشترین افت اکوئیتی: ${num(r.maxDrawdown)} $unit · ${num(r.maxDrawdownPercent)}٪\n" +
                "درخواست‌ها: ${r.attempts} · ورودها: ${r.entered} · بسته‌شده: ${r.completed} · ردشده: ${r.rejected}\n" +
                "پوزیشن‌های نهایی سودده: ${r.wins} · زیان‌ده: ${r.losses}\n" +
                "هشدار مارجین: ${r.marginCalls} · خروج اجباری: ${r.stopOuts}\n" +
                "تعداد کندل: ${r.bars} · وقفه داده: ${r.gaps}",
            13f, muted
        ))
        gap(run)
        run.addView(label(
            "کارمزدها: ${num(r.fees)} $unit · هزینه/اعتبار نگهداری: ${signed(r.financing)} $unit\n" +
                "اندازه قرارداد: ${price(r.settings.contractSize)} واحد در هر لات · اهرم: ${price(r.settings.leverage)}\n" +
                "نرخ کارمزد ورود / خروج: ${price(r.settings.feePercent)}٪ · لغزش قیمت: ${price(r.settings.slippage)}",
            12f, muted
        ))
        gap(run)
        run.addView(label(r.notes, 12f, gold))
        val chart = card(summaryBox)
        chart.addView(label("منحنی حساب", 17f, teal, true))
        chart.addView(label(
            "اکوئیتی سبز · موجودی زرد · زمان تهران\nنمایش نمونه‌برداری‌شده؛ محاسبه افت سرمایه از تمام داده‌های موتور است.",
            12f, muted
        ))
        gap(chart)
        // -1 is MATCH_PARENT, so the curve fills the card width at 210 dp height.
        chart.addView(AccountCurve(snapshot.points), LinearLayout.LayoutParams(-1, dp(210)))
        // The time range is skipped when there are no points, which also keeps last() from running
        // on an empty list.
        snapshot.points.firstOrNull()?.let {
            chart.addView(label("${time(it.timeMs)}  تا  ${time(snapshot.points.last().timeMs)}", 11f, muted))
        }
    }

}
