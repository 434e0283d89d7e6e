/*
 * Browses saved simulated-account backtest reports, with every view built in code. loadChoices
 * scans app storage for report summary files and opens the requested or newest one. choose, apply,
 * changePage and export each go through work(), which runs file reading on one background thread
 * and hands the result to ui() on the main thread. There render and its helpers rebuild the
 * summary, daily and row sections. The shared fields report, filter, page, busy and strategies are
 * only reassigned inside ui blocks or UI-thread callbacks. The busy flag keeps a second task from
 * starting while one runs, and the saved-state bundle is consumed once, by the first load.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Holds the loaded report and the filter that produced the visible data; the input widgets can
 * differ from that filter until the user presses the show-report button.
 */
class AccountReportActivity : Activity() {
    /**
     * Fixed dark palette shared by the view builders, the spinner adapter and the curve view;
     * panel and ink are internal rather than private.
     */
    private val bg = Color.rgb(9, 18, 31)
    internal val panel = Color.rgb(17, 31, 47)
    internal val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    private val red = Color.rgb(247, 127, 135)
    /**
     * The default date is today in Tehran time, not the device's own time zone.
     * Day filtering is measured from midnight in this zone.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Tehran")
    /**
     * An Instant carries no zone of its own, so withZone is what lets this pattern print year and
     * hour fields; times therefore appear as Tehran wall-clock time.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(zone)
    /**
     * One worker thread runs tasks in submission order; together with the busy flag this means at
     * most one report read runs at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * All lateinit views are assigned in onCreate before loadChoices runs, because work() and ui()
     * write to state and progress straight away.
     */
    private lateinit var root: LinearLayout; private lateinit var scroll: ScrollView
    private lateinit var sourceTitle: TextView; private lateinit var dateInput: EditText; private lateinit var allDates: CheckBox
    private lateinit var strategyInput: Spinner; private lateinit var viewInput: Spinner; private lateinit var progress: ProgressBar
    private lateinit var state: TextView; private lateinit var summaryBox: LinearLayout; private lateinit var dailyBox: LinearLayout
    private lateinit var rowsBox: LinearLayout

    /**
     * Pairs of a summary file and its dialog label, newest file first, as built by loadChoices.
     */
    private var choices: List<Pair<File, String>> = emptyList()
    /**
     * Stays null until a report is loaded; apply, changePage and askExport return early while it
     * is null.
     */
    private var report: AccountReport? = null
    /**
     * Index 0 is always the all-strategies label, so spinner position 0 means no strategy filter;
     * readFilter and updateNames both rely on this offset.
     */
    private var strategies: List<String> = listOf("همه استراتژی‌ها")
    /**
     * The filter the shown data was loaded with; changePage pages with this value, not with
     * whatever the widgets hold now.
     */
    private var filter = Filter(null, null, false)
    /**
     * Zero-based page index; the footer and the jump dialog show it plus one.
     */
    private var page = 0
    /**
     * Set by work() on the UI thread and cleared in the ui block of its finally step, so it is
     * only read and written on the main thread.
     */
    private var busy = false
    /**
     * Kept so onDestroy can cancel the running task with interruption.
     */
    private var task: Future<*>? = null
    /**
     * Saved-state bundle read by the first loadChoices only; it is set to null once that load
     * renders, so later scans use the intent extra instead.
     */
    private var restored: Bundle? = null
    /**
     * The CSV chosen for export, kept across the document picker and saved in the bundle because
     * the result can arrive in a recreated activity.
     */
    private var exportFile: File? = null

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(14) is 38.5, which roundToInt turns
     * into 39.
     */
    internal fun dp(n: Int) = (n * resources.displayMetrics.density).roundToInt()

    /**
     * Every section container is a vertical column with right-to-left layout direction.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Rounded-corner background with a 14 dp radius, used for cards, buttons, outcome blocks and
     * the spinner popup.
     */
    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Right-aligned text with 3 dp of extra line spacing; bold reuses the current typeface with
     * the bold style.
     */
    private fun label(text: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * Adds an empty 1-pixel-wide view whose only job is to add vertical space.
     */
    private fun gap(parent: LinearLayout, height: Int = 8) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * Adds the new card to the parent before returning it, so callers only fill it in.
     */
    private fun card(parent: LinearLayout) = column().apply {
        background = shape(panel)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
    }

    /**
     * A styled label that acts as a button; the accent style uses the background color for text on
     * a teal fill, the others use ink on a muted fill.
     */
    private fun button(
        parent: LinearLayout,
        title: String,
        accent: Boolean = false,
        click: () -> Unit,
    ) = label(
        title,
        14f,
        if (accent) bg else ink,
        true,
    ).apply {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(12), dp(10), dp(12))
        background = shape(if (accent) teal else Color.rgb(31, 48, 65))
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
        parent.addView(
            this,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) },
        )
    }

    // Spinner adapter whose rows use the dark theme colors
    private fun adapter(values: List<String>) =
        object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                style(super.getView(position, convertView, parent))

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                style(super.getDropDownView(position, convertView, parent)).apply { setBackgroundColor(panel) }

            // Only TextView rows are restyled; any other view type passes through unchanged.
            private fun style(view: View): View {
                (view as? TextView)?.apply {
                    setTextColor(ink)
                    gravity = Gravity.RIGHT
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                }
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Adds a muted caption above the spinner and gives the spinner a fixed 48 dp height.
     */
    private fun spinner(parent: LinearLayout, title: String, values: List<String>): Spinner {
        parent.addView(label(title, 12f, muted))
        val input = Spinner(this)
        input.adapter = adapter(values)
        input.setPopupBackgroundDrawable(shape(panel))
        parent.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        return input
    }

    // Converts Persian and Arabic-Indic digits to ASCII digits and trims the result
    private fun normalize(value: String): String {
        // The offset subtracts the code of each script's zero digit: '۷' is 1783, and 1783 − 1776
        // = 7 gives '7'; '٣' is 1635, and 1635 − 1632 = 3 gives '3'. Other characters, including
        // '-', pass through unchanged.
        return value.map { char ->
            when (char) {
                in '۰'..'۹' -> '0' + char.code - 1776
                in '٠'..'٩' -> '0' + char.code - 1632
                else -> char
            }
        }.joinToString("").trim()
    }

    /**
     * Uses US grouping with the given number of decimals; magnitudes below 1e-10 become exactly
     * 0.0 so that tiny float leftovers print as 0.00. For example, 1234.5 prints as 1,234.50.
     */
    private fun num(value: Double, decimals: Int = 2): String =
        String.format(
            Locale.US,
            "%,.${decimals}f",
            if (abs(value) < 1e-10) 0.0 else value,
        )

    /**
     * Prints eight decimals and then strips trailing zeros and a dangling dot: 1.5 gives "1.5",
     * 10.0 gives "10" and 0.0 gives "0".
     */
    private fun price(value: Double): String =
        String.format(Locale.US, "%.8f", value).trimEnd('0').trimEnd('.')

    /**
     * Only positive values get an explicit plus; negative values already carry the minus sign from
     * num.
     */
    private fun signed(value: Double): String =
        if (value > 0) "+${num(value)}" else num(value)

    private fun tint(value: Double): Int =
        when {
            value > 0 -> teal
            value < 0 -> red
            else -> muted
        }

    /**
     * Non-positive timestamps mean the event never happened, so they show as a dash instead of the
     * epoch start.
     */
    private fun time(millis: Long): String =
        if (millis > 0) formatter.format(Instant.ofEpochMilli(millis)) else "—"

    /**
     * The calendar day of a timestamp in Tehran time, which is what day filters are compared
     * against.
     */
    private fun day(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Results posted after the activity starts finishing are dropped. Any exception thrown while
     * rendering is shown in gold in the status line instead of crashing the activity.
     */
    private fun ui(action: () -> Unit) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            try {
                action()
            } catch (error: Exception) {
                state.text =
                    "گزارش کامل نمایش داده نشد: ${error.message?.take(240) ?: error.javaClass.simpleName}"
                state.setTextColor(gold)
            }
        }
    }

    /**
     * Must be called on the UI thread, since it touches views before submitting. A call made while
     * busy returns silently, so a second tap does nothing.
     */
    private fun work(message: String, operation: () -> Unit) {
        if (busy) return
        busy = true
        state.text = message
        state.setTextColor(muted)
        progress.visibility = View.VISIBLE
        // An interrupt from cancel shows a stopped message; any other failure shows its message,
        // cut to 240 characters, or the exception class name.
        task = executor.submit {
            try {
                operation()
            } catch (error: Exception) {
                ui {
                    state.text =
                        when (error) {
                            is InterruptedException, is InterruptedIOException -> "عملیات متوقف شد"
                            else ->
                                "گزارش خوانده نشد: ${error.message?.take(240) ?: error.javaClass.simpleName}"
                        }
                    state.setTextColor(gold)
                }
            } finally {
                // Clearing busy in finally means the flag also resets after a failure, so the user
                // can try again.
                ui {
                    busy = false
                    progress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Request code for the create-document picker, checked in onActivityResult.
     */
    companion object { private const val WRITE_REQUEST = 7001 }

    /**
     * One strategy's daily cash-flow totals, summed over every matching day row by daily().
     */
    data class Daily(val strategy: String, val entries: Long, val closed: Long, val rejected: Long, val profit: Double, val loss: Double, val net: Double, val grossProfit: Double, val grossLoss: Double, val fees: Double, val financing: Double)
    /**
     * end is the snapshot shown in the summary card; points is the sampled series drawn by the
     * curve.
     */
    private data class SnapshotView(val end: AccountSnapshot?, val points: List<AccountSnapshot>)
    /**
     * Everything one background read produces, so the UI thread only renders it.
     */
    private data class Loaded(val snapshots: SnapshotView, val daily: List<Daily>, val closed: List<AccountClosedTradeReport.Summary>, val rows: AccountReportCsv.Page)
    /**
     * A null day means all days, a null strategy means all strategies, and events selects the
     * events file instead of the positions file.
     */
    data class Filter(val day: LocalDate?, val strategy: String?, val events: Boolean)

    /**
     * Widget values come from the saved bundle when there is one; loadChoices is called last
     * because work() needs state and progress to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); restored = savedInstanceState
        window.statusBarColor = bg; window.navigationBarColor = bg
        root = column().apply { setBackgroundColor(bg); setPadding(dp(16), dp(16), dp(16), dp(24)) }
        scroll = ScrollView(this).apply { addView(root) }; setContentView(scroll)
        button(root, "‹ بازگشت") { finish() }
        gap(root, 14); root.addView(label("حساب سرمایه و مارجین", 25f, ink, true))
        gap(root); root.addView(label("گزارش حساب شبیه‌سازی‌شده در بک‌تست؛ مبالغ این صفحه از حجم، قیمت و هزینه هر معامله محاسبه می‌شوند.", 13f, muted))
        gap(root, 12); val sources = card(root); sourceTitle = label("در حال خواندن اجراهای ذخیره‌شده…", 15f, teal, true); sources.addView(sourceTitle)
        button(sources, "انتخاب بک‌تست ذخیره‌شده") { choose() }
        button(sources, "اجرای بک‌تست با سرمایه") { startActivity(Intent(this, BacktestActivity::class.java)) }
        val filters = card(root); filters.addView(label("روز کاری و فهرست", 17f, teal, true)); gap(filters)
        filters.addView(label("تاریخ میلادی YYYY-MM-DD · ساعت تهران", 12f, muted))
        /**
         * Starts as the saved text or today's Tehran date, but loadChoices and choose later
         * overwrite it with the loaded report's day.
         */
        dateInput = EditText(this).apply { setText(savedInstanceState?.getString("date") ?: LocalDate.now(zone).toString()); setTextColor(ink); textSize=16f; isSingleLine=true; gravity=Gravity.LEFT; textDirection=View.TEXT_DIRECTION_LTR; inputType=InputType.TYPE_CLASS_DATETIME }; filters.addView(dateInput)
        /**
         * The listener is attached after the restored isChecked is set, so it never fires for that
         * initial value; the trailing assignment applies the enabled state by hand.
         */
        allDates = CheckBox(this).apply { text="همه روزهای این بک‌تست"; setTextColor(ink); isChecked=savedInstanceState?.getBoolean("all") ?: false; setOnCheckedChangeListener { _, on -> dateInput.isEnabled = !on } }; filters.addView(allDates); dateInput.isEnabled = !allDates.isChecked
        /**
         * Position 1 of the list-type spinner selects the events list; Filter.events and the saved
         * int both use that index.
         */
        strategyInput = spinner(filters, "استراتژی", strategies); viewInput = spinner(filters, "نوع فهرست", listOf("تمام پوزیشن‌ها و درخواست‌های ورود", "رویدادهای مالی و خروج‌های جزئی")); viewInput.setSelection(savedInstanceState?.getInt("events") ?: 0)
        filters.addView(label("نتیجه نهایی هر پوزیشن در روز بسته‌شدن آن جمع می‌شود؛ جریان نقدیِ کارمزد، خروج جزئی و نگهداری جداگانه در روز رخداد نمایش داده می‌شود. روز کاری از ۰۰:۰۰ تا ۲۴:۰۰ تهران است. موجودی و اکوئیتی برای کل حساب مشترک هستند؛ فیلتر استراتژی فقط سود و ضرر تفکیکی و فهرست ردیف‌ها را تغییر می‌دهد.", 12f, muted))
        button(filters, "نمایش گزارش", true) { apply() }
        // The bar stays hidden until something makes it visible.
        state = label("", 13f, muted); root.addView(state); progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate=true; visibility=View.GONE }; root.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(12))); gap(root)
        /**
         * Sections are added in display order: status, progress, summary, daily results, the
         * export button, then rows.
         */
        summaryBox = column(); root.addView(summaryBox); dailyBox = column(); root.addView(dailyBox)
        button(root, "خروجی کامل CSV: پوزیشن‌ها، رویدادها، حساب یا روزانه") { askExport() }
        gap(root, 14); rowsBox = column(); root.addView(rowsBox); loadChoices()
    }

    /**
     * The strategy is saved as a name, not an index, because the spinner list is rebuilt from the
     * report after reload. The report is saved by its summary path.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("path", report?.summaryFile?.absolutePath); out.putString("date", dateInput.text.toString()); out.putBoolean("all", allDates.isChecked); out.putString("strategy", strategies.getOrNull(strategyInput.selectedItemPosition)); out.putInt("events", viewInput.selectedItemPosition); out.putInt("page", page); out.putString("export", exportFile?.absolutePath); super.onSaveInstanceState(out)
    }

    /**
     * Cancelling with interruption lets the task report a stop; any ui() posts that arrive later
     * are skipped by the isDestroyed check.
     */
    override fun onDestroy() {
        task?.cancel(true); executor.shutdownNow(); super.onDestroy()
    }

    /**
     * The bundle path takes priority over the report_path intent extra. If neither matches a file
     * found in the scan, the newest report opens.
     */
    private fun loadChoices() {
        val requested = restored?.getString("path") ?: intent.getStringExtra("report_path")
        work("در حال خواندن بک‌تست‌های حساب ذخیره‌شده…") {
            val dir = File(filesDir, "offline-history/account-reports")
            // listFiles returns null when the directory is missing, which yields an empty list.
            // Every summary file is read in full just to build its label.
            val next = (dir.listFiles()?.filter {
                it.isFile && it.name.endsWith(".account.properties")
            }?.sortedByDescending { it.lastModified() }?.map {
                val r = AccountBacktestEngine.readReport(it)
                it to "${r.historyName} · ${time(r.finalSnapshot.timeMs)} · ${num(r.settings.initialCapital)} ${r.settings.currency}"
            } ?: emptyList())
            val selected = next.firstOrNull { it.first.absolutePath == requested } ?: next.firstOrNull()
            // With no saved report, only the empty list and the hint texts are shown, and no
            // report or filter is set.
            if (selected == null) {
                ui {
                    choices = next
                    sourceTitle.text = "هنوز بک‌تست سرمایه‌ای ذخیره نشده است"
                    state.text = "از «اجرای بک‌تست با سرمایه» موجودی اولیه، حجم و مشخصات حساب را تنظیم کنید."
                }
                return@work
            }
            // The chosen summary is read a second time to load the full report.
            val loadedReport = AccountBacktestEngine.readReport(selected.first)
            // A fresh open shows the day of the final snapshot. After recreation the saved date
            // text is parsed, and if that text is invalid it falls back to the same final day.
            val day = if (restored == null) day(loadedReport.finalSnapshot.timeMs) else try {
                LocalDate.parse(normalize(restored?.getString("date") ?: ""))
            } catch (e: Exception) { day(loadedReport.finalSnapshot.timeMs) }
            val showAll = restored?.getBoolean("all") ?: false
            // The all-strategies label maps back to a null strategy filter.
            val nextStrategy = restored?.getString("strategy")?.takeIf { it != "همه استراتژی‌ها" }
            val nextFilter = Filter(if (showAll) null else day, nextStrategy, (restored?.getInt("events") ?: 0) == 1)
            // page is taken from the returned Page rather than from the saved number, so any
            // adjustment made by AccountReportCsv.page is what the UI stores.
            val loaded = load(loadedReport, nextFilter, restored?.getInt("page") ?: 0)
            val nextNames = names(loadedReport)
            val export = restored?.getString("export")
            ui {
                choices = next; report = loadedReport; filter = nextFilter; page = loaded.rows.page
                dateInput.setText(day.toString()); updateNames(nextNames, nextStrategy)
                // restored is cleared only here, inside the successful render, so it is consumed
                // once.
                exportFile = export?.let { File(it) }; restored = null; render(loadedReport, loaded)
            }
        }
    }

    /**
     * The three fixed names always come first in insertion order. Other strategy values from the
     * daily file are appended, the linked set drops duplicates, and the __ACCOUNT__ total row is
     * left out.
     */
    private fun names(report: AccountReport): List<String> {
        val values = linkedSetOf("SP2L", "Pro-BTB", "Micro-MAP")
        AccountReportCsv.forEach(report.dailyFile) { row ->
            val strategy = row["strategy"]
            if (strategy != null && strategy != "__ACCOUNT__") values += strategy
            true
        }
        return values.toList()
    }

    /**
     * indexOf returns -1 for a null or unknown name; coercing to 0 then selects the all-strategies
     * entry.
     */
    private fun updateNames(names: List<String>, selected: String?) {
        strategies = listOf("همه استراتژی‌ها") + names
        strategyInput.adapter = adapter(strategies)
        strategyInput.setSelection(strategies.indexOf(selected).coerceAtLeast(0))
    }

    /**
     * Ignored while a task runs. With no known choices it rescans storage instead of opening an
     * empty dialog.
     */
    private fun choose() {
        if (busy) return
        if (choices.isEmpty()) return loadChoices()
        // The checkbox and view spinner are read in the click handler on the UI thread, before the
        // background task starts; the strategy filter is reset because the new report may not
        // contain it.
        AlertDialog.Builder(this).setTitle("انتخاب یک حساب بک‌تست مستقل")
            .setItems(choices.map { it.second }.toTypedArray()) { _, index ->
                val showAll = allDates.isChecked
                val events = viewInput.selectedItemPosition == 1
                work("در حال خواندن حساب انتخاب‌شده…") {
                    val next = AccountBacktestEngine.readReport(choices[index].first)
                    val day = day(next.finalSnapshot.timeMs)
                    // The day always becomes the new report's final-snapshot day, and the page
                    // starts at 0.
                    val nextFilter = Filter(if (showAll) null else day, null, events)
                    val loaded = load(next, nextFilter, 0)
                    val nextNames = names(next)
                    ui {
                        report = next; filter = nextFilter; page = 0
                        dateInput.setText(day.toString()); updateNames(nextNames, null)
                        render(next, loaded)
                    }
                }
            }.setNegativeButton("بستن", null).show()
    }

    /**
     * Builds a filter from the widgets. The date text is normalized first, so Persian or
     * Arabic-Indic digits parse.
     */
    private fun readFilter(): Filter? = try {
        Filter(if (allDates.isChecked) null else LocalDate.parse(normalize(dateInput.text.toString())),
            if (strategyInput.selectedItemPosition > 0) strategies.getOrNull(strategyInput.selectedItemPosition) else null,
            viewInput.selectedItemPosition == 1)
    } catch (e: Exception) {
        // Any parse failure shows a format toast and returns null, which makes apply do nothing.
        Toast.makeText(this, "تاریخ را مانند 2026-09-25 وارد کنید", Toast.LENGTH_LONG).show(); null
    }

    /**
     * Does nothing before a report is loaded or when the date is invalid; the page restarts at 0
     * for the new filter.
     */
    private fun apply() {
        val current = report ?: return
        val nextFilter = readFilter() ?: return
        work("در حال محاسبه گزارش روز و خواندن تمام ردیف‌ها…") {
            val loaded = load(current, nextFilter, 0)
            ui { filter = nextFilter; page = loaded.rows.page; render(current, loaded) }
        }
    }

    /**
     * Runs on the worker thread and reads the files in order: snapshots, daily totals, the
     * closed-trade summary, then one page of rows.
     */
    private fun load(report: AccountReport, filter: Filter, requestedPage: Int): Loaded {
        val snapshot = snapshots(report, filter.day)
        val daily = daily(report, filter)
        val sourceFile = if (filter.events) report.eventsFile else report.positionsFile
        // The day is treated as the half-open interval from Tehran midnight to the next Tehran
        // midnight; using plusDays(1).atStartOfDay keeps this correct even when a day is not
        // exactly 24 hours long.
        val start = filter.day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val end = filter.day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val rows = AccountReportCsv.page(sourceFile, requestedPage) { row ->
            val method = AccountReportCsv.required(row, "strategy")
            val strategyMatch = filter.strategy == null || method == filter.strategy
            // Events match when time_ms is inside [start, end). With no day filter every row
            // passes the date test.
            val dateMatch = if (start == null || end == null) true else if (filter.events) {
                val time = AccountReportCsv.long(row, "time_ms"); time >= start && time < end
            } else {
                // A position matches when its open period overlaps the selected day.
                val created = AccountReportCsv.long(row, "created_ms")
                // A finished_ms of 0 or less marks an unfinished position, which is treated as
                // open until the final snapshot time; so a still-open position matches every day
                // after its creation.
                val finished = AccountReportCsv.long(row, "finished_ms").takeIf { it > 0L } ?: report.finalSnapshot.timeMs
                created < end && finished >= start
            }
            strategyMatch && dateMatch
        }
        // The closed-trade summary receives the raw day and strategy, not the millisecond bounds.
        return Loaded(snapshot, daily, AccountClosedTradeReport.summarize(report.positionsFile, filter.day, filter.strategy), rows)
    }

    /**
     * Scans every snapshot row in file order, keeping the last row before the day ends for the
     * summary and sampling that day's rows for the curve.
     */
    private fun snapshots(r:AccountReport,selected:LocalDate?):SnapshotView{
        // Without a day the bounds become the full Long range, so every row counts as in range.
        val start=selected?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?:Long.MIN_VALUE
        val end=selected?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?:Long.MAX_VALUE
        var latest:AccountSnapshot?=null
        var dayLatest:AccountSnapshot?=null
        val kept=ArrayList<AccountSnapshot>()
        var stride=1L
        var ordinal=0L
        AccountReportCsv.forEach(r.snapshotsFile){row->
            val time=AccountReportCsv.long(row,"time_ms")
            // Rows at or after the end of the day are skipped, but rows from earlier days still
            // update latest; that is how the summary can show the last balance before an empty
            // day.
            if(time<end){
                val current=snapshot(row)
                latest=current
                if(time>=start){
                    dayLatest=current
                    // ordinal counts only in-day rows. After the first compaction stride becomes
                    // 2, so only even ordinals are kept: 513 kept points shrink to 257, and later
                    // rows join only when ordinal % 2 == 0.
                    if(ordinal%stride==0L){
                        kept+=current
                        // Cap the series at 512 points: halve it and double the sampling stride.
                        if(kept.size>512){val compact=kept.filterIndexed{i,_->i%2==0};kept.clear();kept+=compact;stride*=2}
                    }
                    ordinal++
                }
            }
            true
        }
        // The last in-day row is appended unless it is already the last kept point, so the curve
        // always ends at the day's final sample.
        dayLatest?.let{if(kept.lastOrNull()!=it)kept+=it}
        // For all days the summary uses the engine's final snapshot; for one day it uses the last
        // row before that day ends, which is null when no row comes earlier.
        return SnapshotView(if(selected==null)r.finalSnapshot else latest,kept)
    }

    /**
     * Maps one CSV row to an AccountSnapshot; margin_level may be absent, and open_positions is
     * read as a long and narrowed to Int.
     */
    private fun snapshot(row:Map<String,String>):AccountSnapshot=AccountSnapshot(
        AccountReportCsv.long(row,"time_ms"),AccountReportCsv.decimal(row,"balance"),AccountReportCsv.decimal(row,"equity"),
        AccountReportCsv.decimal(row,"used_margin"),AccountReportCsv.decimal(row,"free_margin"),
        AccountReportCsv.nullableDecimal(row,"margin_level"),AccountReportCsv.decimal(row,"floating_pnl"),
        AccountReportCsv.decimal(row,"cash"),AccountReportCsv.long(row,"open_positions").toInt())
    /**
     * Sums daily rows per strategy in first-seen order, keeping only rows whose day and strategy
     * pass the filter.
     */
    private fun daily(r:AccountReport,f:Filter):List<Daily>{
        val grouped=linkedMapOf<String,Daily>()
        AccountReportCsv.forEach(r.dailyFile){row->
            val strategy=AccountReportCsv.required(row,"strategy"); val day=LocalDate.parse(AccountReportCsv.required(row,"day"))
            if((f.day==null||f.day==day)&&(f.strategy==null||strategy==f.strategy)){
                val old=grouped[strategy]?:Daily(strategy,0,0,0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
                grouped[strategy]=Daily(strategy,old.entries+AccountReportCsv.long(row,"entries"),old.closed+AccountReportCsv.long(row,"closed"),old.rejected+AccountReportCsv.long(row,"rejected"),old.profit+AccountReportCsv.decimal(row,"profit_cash"),old.loss+AccountReportCsv.decimal(row,"loss_cash"),old.net+AccountReportCsv.decimal(row,"net_cash"),old.grossProfit+AccountReportCsv.decimal(row,"gross_profit"),old.grossLoss+AccountReportCsv.decimal(row,"gross_loss"),old.fees+AccountReportCsv.decimal(row,"fees"),old.financing+AccountReportCsv.decimal(row,"financing"))
            }
            true
        }
        // Expected strategies always get a zero card even with no rows: with a strategy filter
        // just that one, otherwise the account total and the three fixed names.
        val expected=f.strategy?.let{listOf(it)}?:listOf("__ACCOUNT__","SP2L","Pro-BTB","Micro-MAP")
        for(strategy in expected)if(strategy!in grouped)grouped[strategy]=Daily(strategy,0,0,0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
        // false sorts before true, so __ACCOUNT__ comes first and the rest are alphabetical:
        // Micro-MAP, Pro-BTB, SP2L.
        return grouped.values.sortedWith(compareBy<Daily>{it.strategy!="__ACCOUNT__"}.thenBy{it.strategy})
    }

    /**
     * Reads the filter field for its labels, so callers assign filter before calling render.
     */
    private fun render(r:AccountReport,loaded:Loaded){
        sourceTitle.text="${r.historyName}\nمنبع قیمت: ${r.source}\n${if(r.settings.mode==AccountMode.SPOT)"حساب نقدی (Spot)" else "حساب اهرمی"} · واحد حساب: ${r.settings.currency}"
        // The count shown is the total number of rows matching the filter, not the number on the
        // current page.
        state.text="${filter.day?.toString()?:"همه روزها"} · ${loaded.rows.count} ${if(filter.events)"رویداد" else "پوزیشن / درخواست"} مطابق فیلتر"; state.setTextColor(muted)
        renderSummary(r,loaded.snapshots); renderDaily(r,loaded.daily,loaded.closed); renderRows(r,loaded.rows)
    }

    /**
     * Adds a caption, a large value and a spacer; the value color defaults to ink.
     */
    private fun metric(parent:LinearLayout,title:String,value:String,color:Int=ink){parent.addView(label(title,12f,muted));parent.addView(label(value,23f,color,true));gap(parent,11)}

    // Fills the summary area with three cards: the account state, the whole-run totals and the account curve.
    private fun renderSummary(r: AccountReport, snapshot: SnapshotView) {
        summaryBox.removeAllViews()
        val box = card(summaryBox)
        val unit = r.settings.currency
        box.addView(label(if (filter.day == null) "وضعیت نهایی حساب" else "حساب در پایان روز انتخاب‌شده", 18f, teal, true))
        gap(box)
        // A run marked incomplete gets a gold warning above the figures.
        if (!r.complete) {
            box.addView(label(
                "نتیجه ناقص: وقفه داده هنگام وجود تعهد باز. ارقام تا آخرین قیمت معتبر هستند و نتیجه نهایی قابل اتکا برای بازه کامل نیست.",
                13f, gold, true
            ))
            gap(box)
        }
        // end is null only when a day is selected and no snapshot comes before that day ends.
        val s = snapshot.end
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
            metric(box, if (r.settings.mode == AccountMode.SPOT) "وجه آزاد برای خرید / حساب نقدی" else "مارجین آزاد / Free margin",
                "${num(s.freeMargin)} $unit", if (s.freeMargin < 0) red else ink)
            // A null margin level prints a dash with a note, in place of a percentage.
            metric(box, "سطح مارجین / Margin level", "${s.marginLevel?.let { num(it) + "٪" } ?: "— (مارجین مصرف‌شده صفر است)"}")
            metric(box, "سود و زیان شناور", "${signed(s.floatingPnl)} $unit", tint(s.floatingPnl))
            box.addView(label(
                "${if (r.settings.mode == AccountMode.SPOT) "وجه نقد آزاد" else "مانده نقدی ثبت‌شده"}: ${num(s.cash)} $unit\nپوزیشن‌های باز: ${s.openPositions}",
                13f, ink
            ))
            // The leveraged note and the spot note apply to different modes, so at most one of
            // them appears.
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
        // The run card always uses whole-run fields and the final snapshot, whatever the filter.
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
        // The curve fills the card width at 210 dp height.
        chart.addView(AccountCurve(snapshot.points), LinearLayout.LayoutParams(MATCH_PARENT, dp(210)))
        // The time-range label appears only when there are points, which makes last() safe here.
        snapshot.points.firstOrNull()?.let {
            chart.addView(label("${time(it.timeMs)}  تا  ${time(snapshot.points.last().timeMs)}", 11f, muted))
        }
    }

    // Daily report section: closed-position results, cash-flow cards per strategy,
    // outcome blocks and status labels.

    private fun renderDaily(r: AccountReport, rows: List<Daily>, closed: List<AccountClosedTradeReport.Summary>) {
        // The closed-results section is cleared and rebuilt on each render, then followed by the
        // cash-flow section.
        dailyBox.removeAllViews()
        dailyBox.addView(label(if (filter.day == null) "نتیجه نهایی تمام پوزیشن‌های بسته‌شده" else "نتیجه پوزیشن‌های بسته‌شده روز " + filter.day, 20f, ink, true))
        gap(dailyBox)
        dailyBox.addView(label("کل نتیجه هر پوزیشن با احتساب تمام خروج‌های جزئی، کارمزدها و نگهداری فقط یک‌بار در روز خروج نهایی ثبت می‌شود. سود و ضرر جدا هستند؛ پوزیشن باز، نتیجه نامعلوم و درخواست ردشده وارد این جمع نمی‌شوند. درصدها نسبت به سرمایه اولیه ${num(r.settings.initialCapital)} ${r.settings.currency} هستند.", 12f, muted))
        gap(dailyBox)
        closed.forEach { d ->
            val box = card(dailyBox)
            box.addView(label(if (d.strategy == "__ACCOUNT__") "جمع کل پوزیشن‌های حساب" else d.strategy, 19f, ink, true))
            gap(box)
            outcome(box, "سود پوزیشن‌های سودده", d.profit, r, false)
            outcome(box, "ضرر پوزیشن‌های زیان‌ده", d.loss, r, true)
            // The percentage is net divided by initial capital: a net of 250 on a capital of
            // 10,000 shows +2.50%.
            box.addView(label("خالص نهایی: ${signed(d.net)} ${r.settings.currency} · ${signed(d.net / r.settings.initialCapital * 100)}٪", 17f, tint(d.net), true))
            gap(box)
            box.addView(label("بسته‌شده: ${d.closed} · سودده: ${d.wins} · زیان‌ده: ${d.losses} · سربه‌سر: ${d.breakeven}", 13f, muted))
            // The ratios are only shown when closed is positive, so there is no division by zero;
            // 3 wins out of 4 closed gives 75.00%.
            if (d.closed > 0) box.addView(label("نسبت تعداد پوزیشن‌ها: سودده ${num(d.wins * 100.0 / d.closed)}٪ · زیان‌ده ${num(d.losses * 100.0 / d.closed)}٪", 12f, muted))
            if (d.strategy == "__ACCOUNT__") box.addView(label("این جمع استراتژی‌هاست؛ با کارت‌های بعد دوباره جمع نشود.", 11f, muted))
        }
        gap(dailyBox, 8)
        dailyBox.addView(label(if (filter.day == null) "جریان نقدی تمام رویدادها" else "جریان نقدی رویدادهای روز ${filter.day}", 20f, ink, true))
        gap(dailyBox)
        dailyBox.addView(label("هر مبلغ مثبتِ خالص یک رویداد در سود و هر مبلغ منفی در ضرر ثبت می‌شود؛ هزینه‌ها از قبل در این ارقام حساب شده‌اند. درصدها نسبت به سرمایه اولیه ${num(r.settings.initialCapital)} ${r.settings.currency} هستند. سود شناور در این بخش نیست.", 12f, muted))
        gap(dailyBox)
        // On an empty list the section shows one note card and returns early.
        if (rows.isEmpty()) { card(dailyBox).addView(label("در روز انتخاب‌شده رویداد مالی ثبت نشده است.", 14f, muted)); return }
        rows.forEach { d ->
            val box = card(dailyBox)
            box.addView(label(if (d.strategy == "__ACCOUNT__") "جمع کل حساب" else d.strategy, 19f, ink, true))
            gap(box)
            outcome(box, "رویدادهای نقدی مثبت", d.profit, r, false)
            outcome(box, "رویدادهای نقدی منفی", d.loss, r, true)
            box.addView(label("خالص: ${signed(d.net)} ${r.settings.currency} · ${signed(d.net / r.settings.initialCapital * 100)}٪", 17f, tint(d.net), true))
            gap(box)
            box.addView(label("ورودها: ${d.entries} · خروج نهایی: ${d.closed} · ورود ردشده: ${d.rejected}\nسود ناخالص قیمت: ${num(d.grossProfit)} · زیان ناخالص قیمت: ${num(abs(d.grossLoss))}\nکارمزد: ${num(d.fees)} · هزینه/اعتبار نگهداری: ${signed(d.financing)} ${r.settings.currency}", 12f, muted))
            if (d.strategy == "__ACCOUNT__") box.addView(label("این جمعِ استراتژی‌هاست؛ دوباره با کارت‌های زیر جمع نشود.", 11f, muted))
        }
    }

    /**
     * Shows the absolute amount, colored by the loss flag rather than by sign; 150 against a
     * capital of 10,000 reads as 1.50% of initial capital.
     */
    private fun outcome(parent: LinearLayout, title: String, amount: Double, r: AccountReport, loss: Boolean) {
        val c = if (loss) red else teal
        val box = column().apply { background = shape(if (loss) Color.rgb(51, 29, 40) else Color.rgb(17, 48, 44)); setPadding(dp(12), dp(12), dp(12), dp(12)) }
        parent.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        box.addView(label(title, 15f, c, true))
        box.addView(label(num(abs(amount)) + " " + r.settings.currency, 24f, c, true))
        box.addView(label(num(100 * (abs(amount) / r.settings.initialCapital)) + "٪ از سرمایه اولیه", 15f, c))
    }

    /**
     * Maps engine status codes to display labels; any unknown code is shown as it is.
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

    /**
     * Maps rejection and event reason codes to display text; any unlisted code is shown raw.
     */
    private fun reason(raw: String): String = when (raw) {
        "INSUFFICIENT_CASH" -> "وجه نقد برای خرید و کارمزد کافی نیست"
        "INSUFFICIENT_MARGIN" -> "مارجین آزاد برای این حجم کافی نیست"
        "MARGIN_CALL" -> "سطح مارجین به محدوده هشدار رسیده است"
        "NON_POSITIVE_EQUITY" -> "اکوئیتی برای ورود جدید کافی نیست"
        "ENTRY_GAP_DRIFT" -> "قیمت ورود از محدوده مجاز فاصله گرفته است"
        "STOP_BEFORE_ENTRY" -> "قیمت پیش از ورود به حد ضرر رسیده است"
        "SPOT_SHORT_NOT_ALLOWED" -> "فروش بدون داشتن دارایی در حساب نقدی مجاز نیست"
        "SPOT_SELL_UNSUPPORTED" -> "فروش بدون داشتن دارایی در حساب نقدی مجاز نیست"
        "MAX_POSITIONS" -> "حداکثر تعداد پوزیشن هم‌زمان پر شده است"
        "INVALID_FILL" -> "قیمت ورود قابل اجرا معتبر نیست"
        "DATA_GAP_BEFORE_ENTRY" -> "داده قیمت پیش از ورود پیوسته نیست"
        "DATA_GAP" -> "در داده قیمت وقفه وجود دارد"
        "STOPPED_AT_LAST_KNOWN_QUOTE" -> "ارزیابی حساب در آخرین قیمت معتبر متوقف شد"
        "VOLUME_BELOW_MIN" -> "حجم محاسبه‌شده کمتر از حداقل مجاز است"
        "LOT_BELOW_MIN" -> "حجم محاسبه‌شده کمتر از حداقل مجاز است"
        "VOLUME_ABOVE_MAX" -> "حجم محاسبه‌شده بیشتر از حداکثر مجاز است"
        "LOT_ABOVE_MAX" -> "حجم محاسبه‌شده بیشتر از حداکثر مجاز است"
        "VOLUME_CANNOT_SPLIT_50_50" -> "تقسیم حجم به دو نیمه مجاز نیست؛ کل حجم تا هدف دوم یا حد ضرر باقی می‌ماند"
        "INVALID_VOLUME" -> "حجم معامله معتبر نیست"
        "INVALID_SLIPPAGE" -> "قیمت پس از لغزش معتبر نیست"
        "STOP_OUT_AT_ENTRY" -> "ورود حساب را به سطح خروج اجباری می‌رساند"
        else -> raw
    }

    /**
     * Maps event type codes to display labels; SWAP and FINANCING share a label, and unknown types
     * pass through.
     */
    private fun eventType(raw: String): String = when (raw) {
        "ENTRY" -> "ورود"
        "STOP" -> "خروج حد ضرر"
        "TP1" -> "خروج جزئی هدف اول"
        "STOP_AFTER_TP1" -> "حد ضرر پس از هدف اول"
        "TP2" -> "خروج هدف دوم"
        "SWAP", "FINANCING" -> "هزینه / اعتبار نگهداری"
        "STOP_OUT" -> "خروج اجباری"
        "MARGIN_CALL" -> "هشدار مارجین"
        "CANCELLED" -> "لغو ورود"
        "REJECTED" -> "ورود ردشده"
        "EXPIRED" -> "پایان مهلت ورود"
        "DATA_GAP" -> "وقفه داده"
        "MISSED" -> "ورود از دست رفته"
        "TP1_NO_PARTIAL" -> "هدف اول بدون خروج جزئی"
        else -> raw
    }

    /**
     * Rebuilds only the rows section, updating page from the result so the footer, the buttons and
     * the jump dialog all agree.
     */
    private fun renderRows(report: AccountReport, rows: AccountReportCsv.Page) {
        rowsBox.removeAllViews()
        page = rows.page
        rowsBox.addView(label(
            if (filter.events) "تمام رویدادهای مالی" else "تمام پوزیشن‌ها و درخواست‌های ورود",
            20f,
            ink,
            true,
        ))
        gap(rowsBox)
        rowsBox.addView(label(
            if (filter.events)
                "سود و هزینه هر رویداد فقط یک بار در مانده حساب ثبت شده است."
            else
                "شامل ورود موفق، ردشده، لغوشده و باز. فیلتر روز، پوزیشن‌های فعال در آن روز را نشان می‌دهد؛ مبالغ هر کارت نتیجه کل همان پوزیشن در این اجرا هستند.",
            12f,
            muted,
        ))
        gap(rowsBox)
        if (rows.rows.isEmpty()) {
            rowsBox.addView(label("ردیفی مطابق این فیلتر وجود ندارد.", 14f, muted))
        }
        rows.rows.forEach { row ->
            if (filter.events) renderEvent(report, row)
            else renderPosition(report, row)
        }
        rowsBox.addView(
            label(
                "صفحه ${rows.page + 1} از ${rows.pageCount} · ${rows.count} ردیف · ۳۰ ردیف در صفحه",
                13f,
                muted,
            ),
        )
        // Previous and next buttons appear only when that page exists; both go through changePage
        // with zero-based indexes.
        if (rows.page > 0) {
            button(rowsBox, "صفحه قبل") { changePage(rows.page - 1) }
        }
        if (rows.page + 1 < rows.pageCount) {
            button(rowsBox, "صفحه بعد") { changePage(rows.page + 1) }
        }
        // With more than two pages, offer a dialog to jump straight to a page number.
        if (rows.pageCount > 2) {
            button(rowsBox, "رفتن به صفحه…") {
                val pageInput = EditText(this).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText((page + 1).toString())
                }
                AlertDialog.Builder(this)
                    .setTitle("شماره صفحه ۱ تا ${rows.pageCount}")
                    .setView(pageInput)
                    .setPositiveButton("نمایش") { _, _ ->
                        val target = normalize(pageInput.text.toString()).toIntOrNull()
                        // The dialog takes a one-based number, so page 1 maps to index 0 in
                        // changePage.
                        if (target == null || target !in 1..rows.pageCount) {
                            Toast.makeText(this, "شماره صفحه معتبر نیست", Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        changePage(target - 1)
                    }
                    .setNegativeButton("بستن", null)
                    .show()
            }
        }
    }

    private fun requiredText(row: Map<String, String>, field: String): String =
        AccountReportCsv.required(row, field)

    private fun decimalValue(row: Map<String, String>, field: String): Double =
        AccountReportCsv.decimal(row, field)

    private fun longValue(row: Map<String, String>, field: String): Long =
        AccountReportCsv.long(row, field)

    /**
     * Builds one position or entry-request card; the local helpers read required text, decimal and
     * long columns from the row.
     */
    private fun renderPosition(r: AccountReport, row: Map<String, String>) {
        fun text(key: String) = AccountReportCsv.required(row, key)
        fun n(key: String) = AccountReportCsv.decimal(row, key)
        fun t(key: String) = AccountReportCsv.long(row, key)
        val box = card(rowsBox)
        val rowStatus = text("status")
        // A positive trigger_ms means the entry filled; only then is the executed price shown.
        val entered = t("trigger_ms") > 0
        // The title turns gold when the status code contains REJECT or GAP, which covers REJECTED,
        // DATA_GAP and DATA_GAP_OPEN.
        box.addView(label("${text("strategy")} · ${if (text("side") == "BUY") "خرید" else "فروش"} · ${status(rowStatus)}", 16f, if (rowStatus.contains("REJECT") || rowStatus.contains("GAP")) gold else ink, true))
        box.addView(label("شناسه: ${text("id")}\nایجاد: ${time(t("created_ms"))}\nورود: ${time(t("trigger_ms"))} · پایان: ${time(t("finished_ms"))}", 11f, muted))
        gap(box)
        // Initial value is lots × contract size × fill price: 0.5 lots × 100 × 2,000 gives
        // 100,000.00.
        box.addView(label("حجم اولیه: ${price(n("initial_lots"))} لات · حجم باقی‌مانده: ${price(n("remaining_lots"))} لات\nارزش اولیه معامله: ${num(n("initial_lots") * r.settings.contractSize * n("fill_reference"))} ${r.settings.currency}", 14f, ink, true))
        gap(box)
        // A non-positive exit_reference means there was no exit yet and shows a dash.
        box.addView(label("ورود برنامه: ${price(n("entry"))} · ورود اجراشده: ${if (entered) price(n("fill_reference")) else "—"}\nحد ضرر: ${price(n("stop"))}\nهدف اول: ${price(n("tp1"))} · هدف دوم: ${price(n("tp2"))}\nآخرین قیمت خروج: ${if (n("exit_reference") > 0) price(n("exit_reference")) else "—"}", 13f, muted))
        gap(box)
        box.addView(label("خالص تحقق‌یافته پوزیشن: ${signed(n("net_cash"))} ${r.settings.currency}", 16f, tint(n("net_cash")), true))
        box.addView(label("شناور باقی‌مانده: ${signed(n("floating_pnl"))} ${r.settings.currency}", 14f, tint(n("floating_pnl"))))
        box.addView(label("سود/زیان ناخالص: ${signed(n("gross_pnl"))}\nکارمزد: ${num(n("fees"))} · نگهداری: ${signed(n("financing"))} ${r.settings.currency}", 12f, muted))
        // The rejection line appears only when the column is not blank, with the code translated
        // by reason.
        text("rejection").takeIf { it.isNotBlank() }?.let { box.addView(label("علت عدم ورود: ${reason(it)}", 12f, gold)) }
    }

    /**
     * Builds one event card with the account state recorded right after the event; margin_level
     * may be empty and then shows a dash.
     */
    private fun renderEvent(r: AccountReport, row: Map<String, String>) {
        fun text(key: String) = AccountReportCsv.required(row, key)
        fun n(key: String) = AccountReportCsv.decimal(row, key)
        val box = card(rowsBox)
        box.addView(label("${text("strategy")} · ${eventType(text("type"))}", 16f, ink, true))
        // The time and position_id lines let an event be matched to its position card.
        box.addView(label("${time(AccountReportCsv.long(row, "time_ms"))}\nپوزیشن: ${text("position_id")}", 11f, muted))
        gap(box)
        box.addView(label("حجم: ${price(n("lots"))} لات · قیمت: ${price(n("price"))}", 13f, ink))
        box.addView(label("خالص رویداد: ${signed(n("net_cash"))} ${r.settings.currency}", 18f, tint(n("net_cash")), true))
        box.addView(label("سود/زیان ناخالص: ${signed(n("gross_pnl"))} · کارمزد: ${num(n("fee"))}\nنگهداری: ${signed(n("financing"))} · تغییر وجه نقد: ${signed(n("cash_change"))}\nموجودی پس از رویداد: ${num(n("balance"))}\nاکوئیتی: ${num(n("equity"))} · مارجین: ${num(n("used_margin"))}\nمارجین آزاد: ${num(n("free_margin"))} ${r.settings.currency}", 12f, muted))
        box.addView(label("سطح مارجین: ${AccountReportCsv.nullableDecimal(row, "margin_level")?.let { "${num(it)}٪" } ?: "—"}", 12f, muted))
        text("reason").takeIf { it.isNotBlank() }?.let { box.addView(label(reason(it), 12f, gold)) }
    }

    /**
     * Pages through the filter the data was loaded with, so edits made to the widgets since then
     * do not take effect until the show-report button is pressed.
     */
    private fun changePage(value: Int) {
        val current = report ?: return
        // The filter is copied before the background task so the worker never reads the field
        // while the UI thread may replace it.
        val selected = filter
        work("در حال خواندن صفحه ${value + 1}…") {
            val dayStart = selected.day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            val dayEnd = selected.day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            val file = if (selected.events) current.eventsFile else current.positionsFile
            // A position matches the day if it was created before the day ends and was still open when it began;
            // unfinished positions count as open until the final snapshot.
            val page = AccountReportCsv.page(file, value) { row ->
                (selected.strategy == null || row["strategy"] == selected.strategy) && (dayStart == null || dayEnd == null || if (selected.events) AccountReportCsv.long(row, "time_ms") in dayStart until dayEnd else AccountReportCsv.long(row, "created_ms") < dayEnd && AccountReportCsv.long(row, "finished_ms").let { if (it > 0) it else current.finalSnapshot.timeMs } >= dayStart)
            }
            ui {
                renderRows(current, page)
                // Posted so the scroll runs after the rebuilt rows have been laid out and
                // rowsBox.top is current.
                scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
            }
        }
    }

    /**
     * Does nothing without a report or while busy. Any of the four files can be exported whatever
     * the current filter.
     */
    private fun askExport() {
        val current = report ?: return
        if (busy) return
        // The list order must match the dialog items, because the chosen index selects the file
        // directly.
        val files = listOf(current.positionsFile, current.eventsFile, current.snapshotsFile, current.dailyFile)
        AlertDialog.Builder(this)
            .setTitle("خروجی تمام روزهای همین اجرا")
            .setItems(arrayOf("تمام پوزیشن‌ها و درخواست‌ها", "تمام رویدادهای مالی", "تمام نمونه‌های موجودی و اکوئیتی", "جریان نقدی روزانه تمام استراتژی‌ها")) { _, choice ->
                exportFile = files[choice]
                // The picker suggests the source file's name; if no app can handle the
                // create-document intent, a toast is shown instead.
                try { startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "text/csv"; putExtra(Intent.EXTRA_TITLE, files[choice].name) }, WRITE_REQUEST) }
                catch (_: Exception) { Toast.makeText(this, "انتخاب محل ذخیره در این گوشی در دسترس نیست", Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    @Deprecated("Android activity result API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled pickers are ignored, and so is a missing uri or export
        // source.
        if (requestCode != WRITE_REQUEST || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        val source = exportFile ?: return
        work("در حال ذخیره تمام ردیف‌های گزارش…") {
            // The "wt" mode truncates an existing document before the full file is copied; a null
            // stream becomes an IOException that work() shows in the status line.
            contentResolver.openOutputStream(uri, "wt")?.use { output -> source.inputStream().use { it.copyTo(output) } }
                ?: throw IOException("محل ذخیره باز نشد")
            ui { state.text = "فایل کامل ${source.name} ذخیره شد"; state.setTextColor(teal) }
        }
    }

    /**
     * Draws the balance and equity series on a shared scale, with time on the x axis from the
     * first point to the last.
     */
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
            // The y scale covers both series, so neither line is clipped.
            val lo = points.minOf { minOf(it.balance, it.equity) }
            val hi = points.maxOf { maxOf(it.balance, it.equity) }
            // Keep a minimum vertical span so a flat curve still gets a usable scale
            val range = maxOf(hi - lo, maxOf(abs(hi) * 0.001, 0.01)); val minY = (hi + lo - range) / 2; val maxY = minY + range
            // A duration of at least 1 ms avoids dividing by zero when there is one point or all
            // points share a time.
            val duration = max(1L, points.last().timeMs - points.first().timeMs)
            paint.color = muted; paint.textAlign = Paint.Align.LEFT
            canvas.drawText(num(maxY), pad, dp(14).toFloat(), paint); canvas.drawText(num(minY), pad, h - dp(3).toFloat(), paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1).toFloat(); paint.color = Color.rgb(38, 55, 71)
            // Draws four grid lines at 0, 1/3, 2/3 and the full plot height.
            repeat(4) { canvas.drawLine(pad, top + (bottom - top) * it / 3, w - pad, top + (bottom - top) * it / 3, paint) }
            fun xOf(t: Long) = ((t - points.first().timeMs).toDouble() / duration).toFloat() * (w - pad * 2) + pad
            // minY maps to the bottom edge and maxY to the top edge; larger values draw higher.
            fun yOf(v: Double) = bottom - ((v - minY) / range).toFloat() * (bottom - top)
            fun draw(equity: Boolean, c: Int) {
                paint.color = c; paint.strokeWidth = dp(2).toFloat(); val path = Path()
                points.forEachIndexed { i, p ->
                    val x = xOf(p.timeMs); val y = yOf(if (equity) p.equity else p.balance)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, paint)
                // A single-point path draws nothing visible, so a 3 dp dot marks the point, and
                // the style is reset to stroke for the next series.
                if (points.size == 1) { paint.style = Paint.Style.FILL; val x = xOf(points[0].timeMs); val y = yOf(if (equity) points[0].equity else points[0].balance); canvas.drawCircle(x, y, dp(3).toFloat(), paint); paint.style = Paint.Style.STROKE }
            }
            // Balance in gold, equity in teal
            draw(false, gold); draw(true, teal); paint.style = Paint.Style.FILL
        }
    }

}
