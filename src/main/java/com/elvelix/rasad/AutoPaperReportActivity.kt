/*
 * Shows a live report of automatically recorded positions, loaded as one JSONObject from
 * AutoPaperController.report on a single background thread and drawn into views built entirely in
 * code. Filter choices (day, strategy, price source, unit, timeframe, stage and page) live in
 * fields, survive recreation through the Bundle, and every change resets the page and forces a
 * rebuild. While the screen is resumed, a 2-second tick calls refresh, which hands the new report
 * to render(false). render skips rebuilding when a key made from the data and the filters is
 * unchanged; otherwise it feeds the filtered positions to the summary, strategy comparison and
 * paged row sections. enable and configure write settings through the same executor and busy flag,
 * then refresh.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvelix.rasad.AutoPaperReportMath.Stage
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * The layout uses no XML: columns are right-to-left LinearLayouts, cards are rounded panels, and
 * buttons are clickable TextViews returned to callers so their text can be updated later.
 */
class AutoPaperReportActivity : Activity() {
    /**
     * Palette shared by every view; bg is also the text colour on accent buttons, and panel fills
     * cards and the settings dialog.
     */
    private val bg = Color.rgb(9, 18, 31); private val panel = Color.rgb(17, 31, 47)
    private val ink = Color.rgb(236, 244, 248); private val muted = Color.rgb(148, 170, 188)
    private val green = Color.rgb(85, 226, 178); private val red = Color.rgb(255, 115, 129)
    /**
     * The handler is bound to the main looper, so tick and everything it calls run on the UI
     * thread.
     */
    private val gold = Color.rgb(243, 189, 104); private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs report reads and settings writes strictly one after another; it is
     * shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor(); private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView; private lateinit var status: TextView
    private lateinit var summaryBox: LinearLayout; private lateinit var comparisonBox: LinearLayout
    private lateinit var rowsBox: LinearLayout; private lateinit var dateLabel: TextView
    private lateinit var strategyButton: TextView; private lateinit var sourceButton: TextView
    private lateinit var unitButton: TextView; private lateinit var timeframeButton: TextView
    /**
     * busy blocks overlapping refresh, enable and configure work. It is set on the UI thread and
     * cleared through runOnUiThread. resumed lets tick keep rescheduling itself only between
     * onResume and onPause.
     */
    private lateinit var listButton: TextView; private var busy = false; private var resumed = false
    /**
     * report starts empty until the first read succeeds. expanded holds the ids of rows whose
     * price details are open. stamp is the last render key; it starts empty, so the first render
     * always rebuilds.
     */
    private var report = JSONObject(); private val expanded = linkedSetOf<String>(); private var stamp = ""
    /**
     * For each of these filters, null means no filtering on that field.
     */
    private var selectedDay: LocalDate? = null; private var strategy: String? = null
    private var provider: String? = null; private var currency: String? = null; private var timeframe: Int? = null
    private var stageFilter: Stage? = null
    /**
     * Zero-based page of the row list, 25 rows per page, clamped in renderRows.
     */
    private var page = 0
    /**
     * Times are formatted in AutoPaperReportMath.zone rather than the device zone, and with
     * Locale.US so digits stay ASCII.
     */
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(AutoPaperReportMath.zone)
    /**
     * Reschedules itself every 2000 ms only while resumed. Because refresh returns early while
     * busy, slow reads are skipped rather than queued.
     */
    private val tick = object : Runnable { override fun run() { if (resumed) { refresh(); handler.postDelayed(this, 2_000) } } }
    /**
     * Converts dp to pixels, rounded; for example, at density 2.75, dp(16) gives 44.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).roundToInt()
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    private fun shape(c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = dp(17).toFloat() }
    private fun label(s: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); gravity = Gravity.RIGHT
        setLineSpacing(dp(3).toFloat(), 1f); if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    /**
     * Adds a 1-pixel-wide spacer n dp tall, used for vertical spacing.
     */
    private fun gap(parent: LinearLayout, n: Int = 8) { parent.addView(View(this), LinearLayout.LayoutParams(1, dp(n))) }
    /**
     * Creates a padded rounded card, adds it to parent with a 12 dp bottom margin, and returns it
     * for the caller to fill.
     */
    private fun card(parent: LinearLayout) = column().also { it.background = shape(panel); it.setPadding(dp(16), dp(16), dp(16), dp(16))
        parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }) }
    /**
     * Accent buttons get a green background with bg-coloured text. The view adds itself to parent
     * with an 8 dp top margin and is returned, so fields such as strategyButton can change its
     * text.
     */
    private fun button(parent: LinearLayout, title: String, accent: Boolean = false, block: () -> Unit) = label(title, 14f, if (accent) bg else ink, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(10), dp(12), dp(10), dp(12)); background = shape(if (accent) green else Color.rgb(31, 48, 65)); isClickable = true; isFocusable = true
        setOnClickListener { block() }
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
    }
    /**
     * Restores the filters when recreated. On a fresh start saved is null, so every filter is null
     * and page is 0. A saved timeframe of 0 means none and maps back to null. A blank day becomes
     * null, and an unrecognised stage name becomes null instead of throwing.
     */
    override fun onCreate(saved: Bundle?) { super.onCreate(saved); window.statusBarColor = bg; window.navigationBarColor = bg
        selectedDay = saved?.getString("day")?.takeIf(String::isNotBlank)?.let(LocalDate::parse); strategy = saved?.getString("strategy"); provider = saved?.getString("provider"); currency = saved?.getString("currency"); timeframe = saved?.getInt("timeframe")?.takeIf { it > 0 }; stageFilter = saved?.getString("stage")?.let { value -> runCatching { Stage.valueOf(value) }.getOrNull() }; page = saved?.getInt("page") ?: 0
        root = column().apply { setPadding(dp(16), dp(16), dp(16), dp(32)) }
        scroll = ScrollView(this).apply { setBackgroundColor(bg); isFillViewport = true; addView(root) }
        setContentView(scroll)
        button(root, "‹ بازگشت به بازار") { finish() }; gap(root, 14)
        root.addView(label("نتیجهٔ خرید و فروش‌های مجازی", 24f, bold = true)); gap(root)
        status = label("در حال خواندن معاملات ذخیره‌شده…", 13f, muted); root.addView(status); gap(root, 12)
        summaryBox = column(); root.addView(summaryBox)
        val filter = card(root)
        dateLabel = label("تمام روزها · زمان‌ها به وقت تهران", 14f, green, true); filter.addView(dateLabel)
        // A horizontal row of three equal-weight columns, each wrapping one button.
        val days = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        filter.addView(days)
        fun day(title: String, action: () -> Unit) = column().also { days.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(3); marginEnd = dp(3) }); button(it, title) { action() } }
        day("همه روزها") { selectedDay = null; changed() }
        // The date for "today" is taken in the report zone, so it can differ from the device date
        // near midnight.
        day("امروز") { selectedDay = LocalDate.now(AutoPaperReportMath.zone); changed() }
        day("انتخاب روز") { chooseDate() }
        // Holds the strategy, source, unit and timeframe buttons; it is hidden at first and the
        // next button toggles it.
        val advanced = column().apply { visibility = View.GONE }
        button(filter, "فیلتر استراتژی، منبع و تایم‌فریم") { advanced.visibility = if (advanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        filter.addView(advanced)
        strategyButton = button(advanced, "همه استراتژی‌ها") { choose("استراتژی", AutoPaperReportMath.strategies, strategy) { strategy = it; changed() } }
        // Source and unit options are computed from the last loaded report when tapped, made
        // distinct and sorted. A value chosen earlier that is no longer present makes indexOf
        // return -1, so the dialog checks the leading entry.
        sourceButton = button(advanced, "همه منابع قیمت") { choose("منبع قیمت", positions().map(AutoPaperReportMath::source).distinct().sorted(), provider, ::sourceName) { provider = it; changed() } }
        unitButton = button(advanced, "همه واحدها، جداگانه") { choose("واحد مقایسه", positions().map(AutoPaperReportMath::unit).distinct().sorted(), currency, ::unitName) { currency = it; changed() } }
        // Timeframes are a fixed list of minute counts kept as strings for choose, then converted
        // back with toInt.
        timeframeButton = button(advanced, "همه تایم‌فریم‌ها") { choose("تایم‌فریم", listOf("1", "5", "15", "30", "60", "240"), timeframe?.toString(), { tfName(it.toInt()) }) { timeframe = it?.toInt(); changed() } }
        comparisonBox = column(); rowsBox = column()
        // Posted so the scroll uses rowsBox.top after layout; the offset is relative to root, the
        // scroll view's only child.
        button(root, "دیدن تمام پوزیشن‌ها") { scroll.post { scroll.smoothScrollTo(0, rowsBox.top) } }
        // Changing the stage filter also resets the page to 0 and forces a rebuild.
        gap(root, 12); root.addView(comparisonBox); listButton = button(root, "فهرست: همه وضعیت‌ها") { choose("وضعیت پوزیشن", Stage.values().map(Stage::name), stageFilter?.name, { stageName(Stage.valueOf(it)) }) { stageFilter = it?.let(Stage::valueOf); page = 0; render(true) } }; gap(root, 12); root.addView(rowsBox)
        button(root, "حساب پیشرفته و گزارش‌های نسخهٔ قبل") { startActivity(Intent(this, LiveAccountActivity::class.java)) }
        // refresh runs last, because render touches every lateinit view assigned above.
        root.addView(label("برای استفاده از حساب دستی، ابتدا آزمایش خودکار را در تنظیمات خاموش کنید؛ سوابق قبلی حفظ می‌شوند.", 12f, muted)); gap(root); root.addView(label("گزارش فقط از قیمت‌های دریافت‌شده پس از فعال‌شدن این حالت ساخته می‌شود. نتایج قدیمی نامعلوم به سود یا ضرر تبدیل نمی‌شوند.", 12f, muted)); refresh() }
    /**
     * Posting tick immediately starts a refresh on each resume; the first one after onCreate
     * usually finds busy set and returns.
     */
    override fun onResume() { super.onResume(); resumed = true; handler.post(tick) }
    override fun onPause() { resumed = false; handler.removeCallbacks(tick); super.onPause() }
    /**
     * shutdownNow interrupts pending work; the UI callbacks check isFinishing and isDestroyed
     * before touching views.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
    /**
     * A null timeframe is stored as 0, and the restore step maps 0 back to null. The expanded rows
     * and the loaded report are not saved, so both are rebuilt after recreation.
     */
    override fun onSaveInstanceState(out: Bundle) { out.putString("day", selectedDay?.toString()); out.putString("strategy", strategy); out.putString("provider", provider); out.putString("currency", currency); out.putInt("timeframe", timeframe ?: 0); out.putString("stage", stageFilter?.name); out.putInt("page", page); super.onSaveInstanceState(out) }

    /**
     * Returns without queuing when busy, so ticks during a settings write are simply dropped.
     */
    private fun refresh() { if (busy || isFinishing || isDestroyed) return; busy = true
        // The result runnable is posted before the finally runnable, so render runs before busy is
        // cleared on the UI thread.
        executor.execute { try { val next = AutoPaperController.report(applicationContext)
            // render(false) lets an unchanged report leave the views and scroll position alone.
            runOnUiThread { if (!isFinishing && !isDestroyed) { report = next; render(false) } }
        } catch (e: Exception) { runOnUiThread { if (!isFinishing && !isDestroyed) { status.text = "خواندن گزارش کامل نشد: ${e.message ?: "خطای ذخیره‌سازی"}"; status.setTextColor(red) } } }
        finally { runOnUiThread { busy = false } } } }
    /**
     * Reads the positions array of the current report as a list of objects.
     */
    private fun positions() = AutoPaperReportMath.objects(report.optJSONArray("positions"))
    /**
     * Day, strategy, provider and currency filtering is delegated to AutoPaperReportMath.selected;
     * timeframe is checked here. optInt returns 0 when the key is missing, so such a position
     * never matches a chosen timeframe. The stage filter is not applied here, so the summary and
     * comparison ignore it.
     */
    private fun filtered() = AutoPaperReportMath.selected(positions(), selectedDay, strategy, provider, currency).filter { timeframe?.let { expected -> it.optInt("timeframe_minutes") == expected } ?: true }
    /**
     * Every filter change goes back to the first page.
     */
    private fun changed() { page = 0; render(true) }
    /**
     * The dialog opens on the selected day, or today in the report zone when no day is set.
     */
    private fun chooseDate() { val day = selectedDay ?: LocalDate.now(AutoPaperReportMath.zone)
        // DatePickerDialog months are zero-based, so a March pick arrives as 2 and becomes
        // LocalDate month 3; the reverse shift is applied when opening.
        DatePickerDialog(this, { _, year, month, date -> selectedDay = LocalDate.of(year, month + 1, date); changed() }, day.year, day.monthValue - 1, day.dayOfMonth).show() }
    /**
     * display changes only the labels; pick always receives a raw value, or null for the leading
     * all entry.
     */
    private fun choose(title: String, values: List<String>, selected: String?, display: (String) -> String = { it }, pick: (String?) -> Unit) {
        // Index 0 is the added all entry, so the values are shifted by one. For values [1, 5, 15]
        // with "5" selected, the checked index is 1 + 1 = 2. A null or missing selection gives -1
        // + 1 = 0.
        AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems((listOf("همه") + values.map(display)).toTypedArray(), (selected?.let(values::indexOf) ?: -1) + 1) { dialog, index -> pick(if (index == 0) null else values[index - 1]); dialog.dismiss() }.setNegativeButton("بستن", null).show()
    }

    private fun render(force: Boolean) {
        // The filter labels and the status line are refreshed on every call, even when the rebuild
        // below is skipped.
        dateLabel.text = if (selectedDay == null) "تمام روزها · زمان‌ها به وقت تهران" else "روز کاری $selectedDay · تهران"
        strategyButton.text = strategy ?: "همه استراتژی‌ها"; sourceButton.text = provider?.let(::sourceName) ?: "همه منابع قیمت"
        unitButton.text = currency?.let(::unitName) ?: "همه واحدها، جداگانه"; timeframeButton.text = timeframe?.let(::tfName) ?: "همه تایم‌فریم‌ها"
        listButton.text = "فهرست: ${stageFilter?.let(::stageName) ?: "همه وضعیت‌ها"}"
        // enabled defaults to true when the key is missing; a non-blank error wins over both
        // enabled texts.
        val error = report.optString("error"); val enabled = report.optBoolean("enabled", true)
        status.text = when { error.isNotBlank() -> error; enabled -> "ثبت خودکار معاملات مجازی فعال است · به‌روزرسانی گزارش هر ۲ ثانیه"; else -> "ورود خودکار متوقف است؛ سوابق قبلی محفوظ‌اند." }
        status.setTextColor(if (error.isNotBlank()) red else if (enabled) green else gold)
        // Views are rebuilt only when the data or filters behind them change, unless forced.
        val positionsSnapshot = report.optJSONArray("positions").toString()
        // The key covers the raw positions JSON, every filter, the page, and the settings shown in
        // the summary. It leaves out expanded, so toggling details must pass force. page here is
        // the value before renderRows clamps it, so a clamp changes the key and causes one more
        // rebuild on the next tick.
        val next = "$positionsSnapshot|$selectedDay|$strategy|$provider|$currency|$timeframe|$page|$stageFilter|" +
            report.optBoolean("enabled") + "|" + report.optDouble("budget") + "|" + report.optDouble("fee_percent")
        if (!force && stamp == next) return; stamp = next
        // Saves the scroll offset before the sections are rebuilt, then restores it after layout,
        // so the periodic refresh does not jump the view.
        val y = scroll.scrollY; val displayed = filtered(); renderSummary(displayed); renderComparison(displayed); renderRows(displayed)
        scroll.post { if (!isFinishing && !isDestroyed) scroll.scrollTo(0, y) }
    }

    private fun renderSummary(rows: List<JSONObject>) {
        summaryBox.removeAllViews(); val box = card(summaryBox)
        // Falls back to 1000 when the budget is missing or not finite; enable and configure use
        // the same default.
        val budget = AutoPaperReportMath.finite(report, "budget") ?: 1_000.0
        box.addView(label("مبلغ مستقل هر پوزیشن: ${num(budget)}", 22f, green, true))
        box.addView(label("هر سیگنال معتبر، پس از رسیدن قیمت به شرط ورود، مستقل و خودکار با این مبلغ آزمایش می‌شود. تنظیم سرمایه یا لات لازم نیست؛ این مبلغ کیف پول مشترک نیست.", 13f, ink))
        gap(box); box.addView(label("برای قیمت دلاری: دلار؛ برای قیمت تتری: تتر؛ برای بازار محلی: دلار مبنای مقایسه. نتایج این گروه‌ها جدا هستند.", 12f, muted))
        // A missing fee is shown as 0.
        val fee = AutoPaperReportMath.finite(report, "fee_percent"); box.addView(label("کارمزد فرضی: ${num(fee ?: 0.0)}٪ در هر سمت؛ اسپرد در قیمت ورود و خروج لحاظ می‌شود.", 12f, muted))
        // The enable button appears only when the report explicitly says enabled is false.
        if (!report.optBoolean("enabled", true)) button(box, "فعال‌کردن ثبت خودکار", true) { enable() }
        button(box, "تنظیم آزمایش: مبلغ، کارمزد و توقف") { configure() }; gap(box, 12)
        // Every Stage value gets an entry, counted over the filtered rows, so each count is at
        // least 0.
        val counts = Stage.values().associateWith { stage -> rows.count { AutoPaperReportMath.stage(it) == stage } }
            box.addView(label("${counts[Stage.OPEN]} باز  ·  ${counts[Stage.CLOSED]} بسته‌شده\n${counts[Stage.WAITING]} در انتظار ورود  ·  ${counts[Stage.UNKNOWN]} نتیجه نامعلوم\n${counts[Stage.SKIPPED]} بدون ورود / پایان‌یافته", 15f, ink, true))
            if (selectedDay != null) box.addView(label("بسته‌شده‌ها بر اساس روز خروج؛ باز و در انتظار، وضعیت فعلی پوزیشن‌های حاضر در این بازه‌اند.", 11f, muted))
        // The empty-state text depends on whether any positions were loaded at all. The reset
        // button clears every filter except the stage filter, then goes through changed.
        if (rows.isEmpty()) { gap(box); box.addView(label(if (positions().isEmpty()) "هنوز سیگنال تازه‌ای ثبت نشده است. برنامه با دریافت سیگنال معتبر، ورود مجازی را خودش انجام می‌دهد." else "در این روز یا با این فیلتر، پوزیشنی ثبت نشده است.", 16f, gold, true)); if (positions().isNotEmpty()) button(box, "نمایش تمام پوزیشن‌ها") { selectedDay = null; strategy = null; provider = null; currency = null; timeframe = null; changed() } }
        // Results are grouped per unit in sorted order and summarised separately, so amounts in
        // different units are never added together.
        rows.map(AutoPaperReportMath::unit).distinct().sorted().forEach { unit -> val summary = AutoPaperReportMath.summarize(rows, unit); gap(box, 14); box.addView(label(unitName(unit), 16f, bold = true))
            // With no closed trades the profit, loss and net lines are skipped, not shown as zero.
            if (summary.closed == 0) box.addView(label("هنوز معاملهٔ بسته‌شده‌ای نداریم", 17f, gold, true))
            else {
                box.addView(label("سود نهایی: +${num(summary.profit)} ${unitShort(unit)}", 23f, green, true))
                box.addView(label("ضرر نهایی: −${num(summary.loss)} ${unitShort(unit)}", 23f, red, true))
                box.addView(label("خالص: ${signed(summary.net)} ${unitShort(unit)} · ${percent(summary.netPct)}", 18f, tint(summary.net), true))
            }
            // Floating P&L is shown only when at least one open position has a mark; otherwise a
            // placeholder appears. The realized part of open positions is shown only when nonzero,
            // and unmarked open positions are counted separately.
            if (summary.open > 0) { val floating = if (summary.markedOpen > 0) "${signed(summary.floating)} ${unitShort(unit)}" else "در انتظار قیمت معتبر"; box.addView(label("سود / ضرر باز: $floating", 18f, if (summary.markedOpen > 0) tint(summary.floating) else gold, true)); if (summary.realizedOpen != 0.0) box.addView(label("تسویهٔ جزئی و هزینهٔ پوزیشن‌های باز: ${signed(summary.realizedOpen)} ${unitShort(unit)}", 12f, tint(summary.realizedOpen))); if (summary.unmarkedOpen > 0) box.addView(label("${summary.unmarkedOpen} پوزیشن باز، قیمت معتبر برای ارزیابی ندارد و در جمع سود باز نیست.", 12f, gold)) }
            // Only the benchmark and USDT groups get an extra explanatory note.
            if (unit == "USD_BENCH") box.addView(label("دلار مبنای مقایسه: درصد تغییر قیمت بازار محلی روی مبلغ پایه اعمال می‌شود؛ تبدیل واقعی تومان یا ریال به دلار انجام نشده است.", 12f, gold))
            if (unit == "USDT") box.addView(label("مبلغ پایهٔ این گروه ${num(budget)} واحد تتر است؛ دلار و تتر با هم جمع نمی‌شوند.", 12f, muted)) }
    }

    private fun renderComparison(positions: List<JSONObject>) {
        comparisonBox.removeAllViews(); comparisonBox.addView(label("کدام استراتژی بهتر نتیجه داده؟", 21f, bold = true)); gap(comparisonBox)
        // With no filtered positions the section shows one card and stops; otherwise it ranks
        // strategies per unit.
        if (positions.isEmpty()) { card(comparisonBox).addView(label("مقایسه پس از بسته‌شدن اولین معامله شروع می‌شود. نبود معامله به معنی برد یا باخت صفر درصد نیست.", 14f, muted)); return }
        comparisonBox.addView(label("رتبه بر اساس میانگین درصد بازدهٔ معاملات بسته‌شده است. پوزیشن باز، نامعلوم و بدون ورود در نرخ برد و باخت حساب نمی‌شود.", 12f, muted)); gap(comparisonBox)
        // Rankings for each unit are taken in the order AutoPaperReportMath.ranking returns them,
        // then narrowed to the selected strategy if there is one.
        positions.map(AutoPaperReportMath::unit).distinct().sorted().forEach { unit ->
            val rankings = AutoPaperReportMath.ranking(positions, unit).filter { strategy == null || it.strategy == strategy }; comparisonBox.addView(label(unitName(unit), 17f, green, true)); gap(comparisonBox)
            val closedRankings = rankings.filter { it.closed > 0 }
            // Leaders are the run of entries from the start of closedRankings whose average is
            // within 1e-9 of the first; null averages count as 0. Averages 2.5, 2.5, 1.0 give two
            // leaders. The note depends on whether fewer than two strategies have closed trades or
            // any entry is preliminary.
            closedRankings.firstOrNull()?.let { leader -> val leadValue = leader.averageReturnPct ?: 0.0; val leaders = closedRankings.takeWhile { abs((it.averageReturnPct ?: 0.0) - leadValue) < 0.000000001 }; comparisonBox.addView(label("بالاترین میانگین بازده فعلی: ${leaders.joinToString("، ") { it.strategy }}", 15f, bold = true)); val note = when { closedRankings.size < 2 -> "فقط یک استراتژی معاملهٔ بسته‌شده دارد؛ هنوز مقایسهٔ بین استراتژی‌ها کامل نیست." ; closedRankings.any { it.preliminary } -> "مقایسهٔ اولیه؛ بعضی استراتژی‌ها کمتر از ۳۰ معاملهٔ بسته‌شده دارند."; else -> "این رتبه فقط نتیجهٔ نمونه‌های ثبت‌شده است و نتیجهٔ آینده را تضمین نمی‌کند." }; comparisonBox.addView(label(note, 12f, gold)); gap(comparisonBox) }
            rankings.forEach { s -> val box = card(comparisonBox); box.addView(label(s.strategy, 20f, bold = true)); gap(box)
                // Strategies with no closed trades get a short card with their other counts, and
                // return@forEach skips the remaining lines.
                if (s.closed == 0) { box.addView(label("هنوز معاملهٔ بسته‌شده‌ای نداریم", 16f, gold, true)); box.addView(label("${s.open} باز · ${s.waiting} منتظر ورود · ${s.unknown} نامعلوم\n${s.skipped} بدون ورود / لغوشده", 12f, muted)); return@forEach }
                // A null average shows a dash and uses the neutral ink colour.
                box.addView(label("میانگین بازده: ${percent(s.averageReturnPct, true)}", 23f, tint(s.averageReturnPct ?: 0.0), true))
                box.addView(label("نرخ برد ${percent(s.winRate)} · نرخ باخت ${percent(s.lossRate)}", 16f, bold = true))
                box.addView(label("${s.closed} بسته‌شده: ${s.wins} سودده · ${s.losses} زیان‌ده · ${s.breakEven} سربه‌سر", 12f, muted))
                gap(box); box.addView(label("سود: +${num(s.profit)} ${unitShort(unit)} · ${percent(s.profitPct)}", 20f, green, true))
                box.addView(label("ضرر: −${num(s.loss)} ${unitShort(unit)} · ${percent(s.lossPct)}", 20f, red, true))
                // Percentages use the summed entry amount of closed trades, closedNotional, as
                // their base.
                box.addView(label("خالص: ${signed(s.net)} ${unitShort(unit)}", 18f, tint(s.net), true)); box.addView(label("مبنای درصد سود و ضرر: مجموع مبلغ ورود معاملات بسته‌شده، ${num(s.closedNotional)} ${unitShort(unit)}؛ بدون سود مرکب.", 11f, muted)); box.addView(label("${s.open} باز · ${s.waiting} منتظر ورود · ${s.unknown} نامعلوم\n${s.skipped} بدون ورود / لغوشده${if (s.preliminary) " · نمونه کم؛ مقایسه اولیه" else ""}", 12f, gold)) } }
    }

    private fun renderRows(allPositions: List<JSONObject>) {
        // The stage filter applies only to this list. Rows are sorted newest first by trigger_ms,
        // falling back to created_ms when trigger_ms is 0 or missing.
        rowsBox.removeAllViews(); val positions = allPositions.filter { stageFilter == null || AutoPaperReportMath.stage(it) == stageFilter }.sortedByDescending { it.optLong("trigger_ms").takeIf { x -> x > 0 } ?: it.optLong("created_ms") }
        // Ceiling division by 25 with at least one page: 51 rows give (51 + 24) / 25 = 3 pages,
        // and 0 rows give 1. The page is clamped, so a narrower filter lands on its last page.
        val pages = ((positions.size + 24) / 25).coerceAtLeast(1); page = page.coerceIn(0, pages - 1)
        rowsBox.addView(label("تمام پوزیشن‌ها · ${positions.size} مورد", 22f, bold = true)); rowsBox.addView(label("صفحه ${page + 1} از $pages · جدیدترین‌ها در ابتدا", 12f, muted)); gap(rowsBox)
        if (positions.isEmpty()) card(rowsBox).addView(label("پوزیشنی با این فیلتر وجود ندارد.", 14f, muted))
        // side counts as buy when it is the string BUY or the number 1. The id falls back from
        // auto_id to id to a key:strategy:created_ms string; it keys expanded, so open details
        // survive rebuilds.
        positions.drop(page * 25).take(25).forEach { position -> val box = card(rowsBox); val unit = AutoPaperReportMath.unit(position); val stage = AutoPaperReportMath.stage(position); val buy = position.optString("side") == "BUY" || position.optInt("side") == 1; val key = position.optString("key"); val id = position.optString("auto_id").ifBlank { position.optString("id").ifBlank { "$key:${position.optString("strategy")}:${position.optLong("created_ms")}" } }
            // substringAfter shows the text after the first colon of key, or the whole key when
            // there is none.
            box.addView(label("${position.optString("strategy")} · ${key.substringAfter(':')}", 18f, bold = true)); box.addView(label("${sourceName(AutoPaperReportMath.source(position))} · ${tfName(position.optInt("timeframe_minutes", 1))}", 12f, muted)); gap(box)
            // Any positive trigger_ms marks the entry as executed; this chooses between entry and
            // signal labels and times below.
            val triggered = position.optLong("trigger_ms") > 0L
            val status = when (stage) { Stage.WAITING -> "در انتظار رسیدن قیمت به ورود"; Stage.OPEN -> if (buy) "خرید مجازی انجام شد · باز" else "فروش مجازی انجام شد · باز"; Stage.CLOSED -> if (buy) "خرید مجازی بسته شد" else "فروش مجازی بسته شد"; Stage.UNKNOWN -> "نتیجه نامعلوم؛ در رتبه‌بندی نیست"; Stage.SKIPPED -> "ورود انجام نشد" }
            box.addView(label(status, 17f, if (stage == Stage.CLOSED || stage == Stage.OPEN) green else gold, true))
            // An open position without a finite total_pnl shows a gold placeholder instead of a
            // number.
            when (stage) { Stage.OPEN -> { val net = AutoPaperReportMath.finite(position, "total_pnl"); box.addView(label(net?.let { "${signed(it)} ${unitShort(unit)}" } ?: "در انتظار قیمت معتبر", 29f, net?.let(::tint) ?: gold, true)); box.addView(label("سود / ضرر فعلی؛ قبل از هزینهٔ خروج آینده و هنوز نهایی نیست", 12f, muted)); val realized = AutoPaperReportMath.finite(position, "realized_pnl"); val floating = AutoPaperReportMath.finite(position, "floating_pnl"); box.addView(label("تسویه‌شده و هزینه: ${realized?.let(::signed) ?: "—"} · باز: ${floating?.let(::signed) ?: "—"} ${unitShort(unit)}", 12f, muted)) }
                // The end amount is invested + net and the result percentage is net / invested ×
                // 100; invested 1000 with net −25 gives 975 and −2.5%.
                Stage.CLOSED -> { val net = AutoPaperReportMath.finite(position, "net_pnl")!!; val invested = AutoPaperReportMath.invested(position)!!; box.addView(label("${signed(net)} ${unitShort(unit)}", 31f, tint(net), true)); box.addView(label("سرمایهٔ مجازی: ${num(invested)}\nمبلغ پایان: ${num(invested + net)} ${unitShort(unit)}", 17f, bold = true)); box.addView(label("نتیجه نهایی: ${percent(net / invested * 100.0, true)}", 15f, tint(net))) }
                // For unknown outcomes, only a nonzero realized part is shown.
                Stage.UNKNOWN -> { box.addView(label("سود و ضرر نهایی قابل تأیید نیست", 19f, gold, true)); AutoPaperReportMath.finite(position, "realized_pnl")?.takeIf { it != 0.0 }?.let { realized -> box.addView(label("بخش تسویه‌شدهٔ معلوم: ${signed(realized)} ${unitShort(unit)}", 14f, tint(realized))) }; box.addView(label("مسیر کامل قیمت در دسترس نیست؛ این مورد سود یا ضرر صفر محسوب نمی‌شود.", 12f, muted)) }
                else -> box.addView(label("هنوز خرید یا فروش مجازی انجام نشده است.", 13f, muted)) }
            // The amount shown tries invested, then budget, then notional, else a dash.
            val notional = AutoPaperReportMath.invested(position) ?: AutoPaperReportMath.finite(position, "budget") ?: AutoPaperReportMath.finite(position, "notional"); box.addView(label("مبلغ ${if (triggered) "ورود" else "آزمایش"}: ${notional?.let(::num) ?: "—"} ${unitShort(unit)}", 13f))
            // The exit time appears only for closed positions.
            box.addView(label("${if (triggered) "ورود" else "ثبت سیگنال"}: ${time(if (triggered) position.optLong("trigger_ms") else position.optLong("created_ms"))}${if (stage == Stage.CLOSED) "\nخروج: ${time(position.optLong("finished_ms"))}" else ""}", 12f, muted))
            position.optString("reason").takeIf(String::isNotBlank)?.let { reason -> box.addView(label(reasonName(reason), 12f, gold)) }
            // expanded.add returns false when the id is already present, which turns the same tap
            // into a removal. A forced render is needed because expanded is not part of the stamp.
            button(box, if (id in expanded) "بستن جزئیات قیمت‌ها" else "قیمت ورود، اهداف و حد ضرر") { if (!expanded.add(id)) expanded.remove(id); render(true) }
            // The exit reference is read only for closed positions.
            if (id in expanded) { gap(box); val exit = if (stage == Stage.CLOSED) number(position, "exit_reference") else "—"
                box.addView(label("ورود برنامه‌ریزی‌شده: ${number(position, "entry")}\nورود انجام‌شده: ${if (triggered) number(position, "fill_reference") else "هنوز انجام نشده"}\nحد ضرر: ${number(position, "stop")}\nهدف اول: ${number(position, "tp1")} · هدف دوم: ${number(position, "tp2")}\nخروج نهایی: $exit", 14f))
                // Falls back to the short unit name when the position has no quote_currency.
                val quote = position.optString("quote_currency").ifBlank { unitShort(unit) }; box.addView(label("واحد قیمت بازار: $quote\n${if (unit == "USD_BENCH") "حجم محاسباتی مقایسه" else "مقدار دارایی"}: ${number(position, "quantity")} · باقیمانده: ${number(position, "remaining_quantity")}\nکارمزد ثبت‌شده: ${number(position, "fees")} ${unitShort(unit)}", 12f, muted))
                if (unit == "USD_BENCH") box.addView(label("این مبلغ دلار واقعی تبدیل‌شده نیست؛ بازده قیمت محلی روی پایهٔ دلاریِ مقایسه محاسبه می‌شود.", 12f, gold))
                box.addView(label("شناسه: $id", 10f, muted)) } }
        // Page buttons change the page, rebuild, then scroll to the list top after layout.
        if (page > 0) button(rowsBox, "صفحه قبل") { page -= 1; render(true); scroll.post { scroll.smoothScrollTo(0, rowsBox.top) } }
        if (page < pages - 1) button(rowsBox, "صفحه بعد") { page += 1; render(true); scroll.post { scroll.smoothScrollTo(0, rowsBox.top) } }
    }
    /**
     * Turns recording on while keeping the current budget and fee, with the same defaults as the
     * summary. busy is cleared before refresh because refresh returns immediately while busy.
     */
    private fun enable() { if (busy) return; busy = true; executor.execute { try { AutoPaperController.configure(applicationContext, true, AutoPaperReportMath.finite(report, "budget") ?: 1_000.0, AutoPaperReportMath.finite(report, "fee_percent") ?: 0.0); runOnUiThread { busy = false; refresh() } } catch (e: Exception) { runOnUiThread { busy = false; status.text = e.message ?: "فعال‌سازی ناموفق بود"; status.setTextColor(red) } } } }
    /**
     * Builds a settings dialog prefilled from the current report.
     */
    private fun configure() { val fields = column().apply { setPadding(dp(20), dp(12), dp(20), dp(8)); setBackgroundColor(panel) }
        val turnOn = CheckBox(this).apply { text = "ثبت خودکار فعال باشد"; setTextColor(ink); isChecked = report.optBoolean("enabled", true) }; fields.addView(turnOn)
        val budget = input(fields, "مبلغ مستقل هر پوزیشن جدید", AutoPaperReportMath.finite(report, "budget") ?: 1_000.0)
        val fee = input(fields, "درصد کارمزد هر سمت (پیش‌فرض صفر)", AutoPaperReportMath.finite(report, "fee_percent") ?: 0.0)
        fields.addView(label("مبلغ و کارمزد تازه فقط برای سیگنال‌های بعدی است. با خاموش‌کردن، پوزیشن‌های باز به حالت نتیجهٔ نامعلوم می‌روند؛ سوابق بسته‌شده محفوظ می‌مانند.", 12f, gold))
        val error = label("", 12f, red); fields.addView(error)
        // The positive button gets a null listener here and a real one in the show listener below.
        // This stops AlertDialog from closing the dialog on its own, so validation errors can stay
        // on screen.
        val dialog = AlertDialog.Builder(this).setTitle("تنظیم آزمایش خودکار").setView(fields).setNegativeButton("انصراف", null).setPositiveButton("ذخیره", null).create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val budgetValue = parse(budget.text.toString()); val feeValue = parse(fee.text.toString())
            // Accepts budgets above 0 and up to 1e9; NaN and infinity are rejected.
            if (budgetValue == null || !budgetValue.isFinite() || budgetValue <= 0 || budgetValue > 1e9) { error.text = "مبلغ باید بیشتر از صفر و حداکثر یک میلیارد باشد."; return@setOnClickListener }
            // Fee percentages from 0 to 10 are accepted, both ends included.
            if (feeValue == null || !feeValue.isFinite() || feeValue !in 0.0..10.0) { error.text = "کارمزد باید بین صفر و ۱۰ درصد باشد."; return@setOnClickListener }
            // Refuses while another read or write is running; the button is then disabled to block
            // a second submit.
            if (busy) { error.text = "گزارش در حال تازه‌شدن است؛ یک لحظه بعد دوباره بزنید."; return@setOnClickListener }
            busy = true
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            // The checkbox is read on the UI thread before the work moves to the executor.
            val enabled = turnOn.isChecked
            // On failure the dialog stays open with the button enabled again and the message
            // shown; on success it closes and a refresh follows.
            executor.execute { try { AutoPaperController.configure(applicationContext, enabled, budgetValue, feeValue); runOnUiThread { busy = false; dialog.dismiss(); refresh() } } catch (e: Exception) { runOnUiThread { busy = false; dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true; error.text = e.message ?: "ذخیره تنظیمات انجام نشد" } } }
        } }; dialog.show() }
    /**
     * The initial text comes from Double.toString, so 1000 appears as 1000.0; a title label is
     * added above the field.
     */
    private fun input(fields: LinearLayout, title: String, value: Double) = EditText(this).apply { hint = title; setTextColor(ink); setHintTextColor(muted); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(value.toString()); setSingleLine(true); fields.addView(label(title, 12f, muted)); fields.addView(this) }
    // Accepts Persian and Arabic-Indic digits and separators as well as ASCII input.
    private fun parse(text: String) = text.map { char -> when (char) { in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0'); in '\u0660'..'\u0669' -> '0' + (char - '\u0660'); '\u066B' -> '.'; else -> char } }.joinToString("").replace(",", "").replace("\u066C", "").trim().toDoubleOrNull()
    /**
     * Tiny nonzero values get more decimals: 0.00042 gives ceil(3.38) + 1 = 5 digits, capped at 8,
     * printing 0.00042. Trailing zeros and then a bare dot are trimmed, so 12.50 becomes 12.5 and
     * 3.00 becomes 3. Commas group thousands.
     */
    private fun num(value: Double, digits: Int = 2): String { val shown = if (value != 0.0 && abs(value) < 0.01) ceil(-log10(abs(value))).toInt().plus(1).coerceIn(digits, 8) else digits; return String.format(Locale.US, "%,.${shown}f", value).trimEnd('0').trimEnd('.') }
    /**
     * Negative values use the U+2212 minus sign, and zero gets no sign.
     */
    private fun signed(value: Double) = "${if (value > 0) "+" else if (value < 0) "−" else ""}${num(abs(value))}"
    /**
     * A null value renders as a dash.
     */
    private fun percent(value: Double?, signedValue: Boolean = false) = value?.let { "${if (signedValue) signed(it) else num(it)}٪" } ?: "—"
    /**
     * Price fields use up to 8 decimals; a missing or non-finite value shows a dash.
     */
    private fun number(position: JSONObject, key: String) = AutoPaperReportMath.finite(position, key)?.let { num(it, 8) } ?: "—"
    private fun tint(value: Double) = when { value > 0 -> green; value < 0 -> red; else -> ink }
    /**
     * Zero or negative timestamps show a dash.
     */
    private fun time(ms: Long) = if (ms > 0) clock.format(Instant.ofEpochMilli(ms)) else "—"
    /**
     * Only 60 and 240 minutes get hour labels; every other value is shown as minutes.
     */
    private fun tfName(n: Int) = when (n) { 60 -> "۱ ساعت"; 240 -> "۴ ساعت"; else -> "$n دقیقه" }
    /**
     * Unrecognised unit codes are shown as they are.
     */
    internal fun unitName(unit: String) = when (unit) { "USDT" -> "تتر (USDT)"; "USD_BENCH" -> "دلار مبنای مقایسه · قیمت بازار محلی"; "USD" -> "دلار آمریکا (USD)"; "UNKNOWN" -> "واحد نامشخص"; else -> unit }
    private fun unitShort(unit: String) = when (unit) { "USDT" -> "تتر"; "USD_BENCH" -> "دلار مبنا"; "USD" -> "دلار"; "UNKNOWN" -> "واحد نامشخص"; else -> unit }
    /**
     * Checks run in order and case-insensitively, so the first matching substring wins; "direct"
     * shares the first branch. Anything unmatched is shown raw.
     */
    internal fun sourceName(value: String) = when { value == "direct" || value.contains("binance", true) -> "بایننس"; value.contains("nobitex", true) -> "نوبیتکس"; value.contains("trendo", true) -> "ترندو"; value.contains("gold", true) -> "طلای ایران"; else -> value }
    private fun stageName(stage: Stage) = when (stage) { Stage.WAITING -> "در انتظار ورود"; Stage.OPEN -> "باز"; Stage.CLOSED -> "بسته‌شده"; Stage.UNKNOWN -> "نتیجه نامعلوم"; Stage.SKIPPED -> "بدون ورود" }
    /**
     * Several codes share one text. An unlisted code made only of uppercase letters, digits,
     * underscore, space, colon, dot or hyphen is shown with a prefix, so NEW_CODE gets a label
     * while any other text is shown unchanged.
     */
    private fun reasonName(reason: String) = when (reason) {
        "ENTRY" -> "قیمت به شرط ورود رسید و معاملهٔ مجازی ثبت شد"
        "STOP" -> "حد ضرر لمس شد"
        "TP1" -> "هدف اول لمس شد؛ بخشی از پوزیشن بسته شده است"
        "TP2" -> "هدف دوم لمس شد"
        "STOP_AFTER_TP1" -> "باقیمانده پس از هدف اول با حد ضرر بسته شد"
        "EXPIRED" -> "مهلت رسیدن به شرط ورود تمام شد"
        "ENTRY_WINDOW_EXPIRED" -> "مهلت رسیدن به شرط ورود تمام شد"
        "SIGNAL_EXPIRED" -> "مهلت رسیدن به شرط ورود تمام شد"
        "STOP_PASSED_BEFORE_ENTRY" -> "قیمت پیش از ورود از حد ضرر عبور کرد؛ ورودی انجام نشد"
        "TARGET_PASSED_BEFORE_ENTRY" -> "قیمت پیش از ورود از هدف عبور کرد؛ ورودی انجام نشد"
        "QUOTE_TIME_REVERSED" -> "ترتیب زمانی قیمت‌های دریافتی معتبر نیست"
        "FEED_RESTARTED" -> "دریافت قیمت دوباره شروع شده؛ مسیر قیمت هنگام توقف قابل تأیید نیست"
        "STALE_SOURCE_QUOTE" -> "قیمت با تأخیر دریافت شد؛ نتیجهٔ نهایی قابل تأیید نیست"
        "SOURCE_CHANGED" -> "منبع، نماد یا تایم‌فریم تحت نظر تغییر کرده است"
        "INVALID_SETUP" -> "قیمت‌های ورود، هدف یا حد ضرر این سیگنال معتبر نبود"
        "SPOT_SELL" -> "فروش استقراضی در این بازار پشتیبانی نمی‌شود"
        "QUOTE_RECEIVE_GAP" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "FEED_GAP" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "DATA_GAP" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "STALE_QUOTE" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "DISCONNECTED" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "PROCESS_RESTART" -> "دریافت قیمت دوباره شروع شده؛ مسیر قیمت هنگام توقف قابل تأیید نیست"
        "RESTART" -> "دریافت قیمت دوباره شروع شده؛ مسیر قیمت هنگام توقف قابل تأیید نیست"
        "PAUSED" -> "ثبت خودکار متوقف شده است"
        "APP_RESTART" -> "دریافت قیمت دوباره شروع شده؛ مسیر قیمت هنگام توقف قابل تأیید نیست"
        "FEED_DISCONNECTED" -> "در بخشی از مسیر، قیمت معتبر دریافت نشده است"
        "SHORT_UNSUPPORTED" -> "فروش استقراضی در این بازار پشتیبانی نمی‌شود"
        "STALE_QUOTE_EVIDENCE" -> "قیمت با تأخیر دریافت شد؛ نتیجهٔ نهایی قابل تأیید نیست"
        "PROCESSING_DELAY" -> "قیمت با تأخیر دریافت شد؛ نتیجهٔ نهایی قابل تأیید نیست"
        "SIGNAL_NOT_OBSERVED_WHILE_WAITING" -> "این سیگنال پیش از شروع آزمایش فعال یا قدیمی شده بود؛ ورود گذشته بازسازی نشد"
        "USER_PAUSED" -> "ثبت خودکار متوقف شده است"
        "DISABLED" -> "ثبت خودکار متوقف شده است"
        "MARKET_REMOVED" -> "منبع، نماد یا تایم‌فریم تحت نظر تغییر کرده است"
        "TIMEFRAME_CHANGED" -> "منبع، نماد یا تایم‌فریم تحت نظر تغییر کرده است"
        "SOURCE_OR_TIMEFRAME_CHANGED" -> "منبع، نماد یا تایم‌فریم تحت نظر تغییر کرده است"
        else -> if (Regex("[A-Z0-9_ :.-]+").matches(reason)) "علت ثبت‌شده: $reason" else reason
    }
}
