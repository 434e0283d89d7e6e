/*
 * Builds a right-to-left report screen in code that loads position records from one source, either
 * a live journal source or a saved backtest CSV file. It filters them by Tehran day, strategy and
 * result, then shows per-strategy summaries and a paged list, and can export the filtered rows to
 * CSV. Every load, sync or export runs through work() on a single-thread executor, and a busy flag
 * refuses a second job while one runs. Each job reads the filter on the UI thread first, then
 * loads, summarizes and selects rows in the background. It then assigns choices, selected,
 * records, applied, filtered and page inside ui() before calling render, which ends with
 * renderPage.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * All views are built in code rather than from layouts, and every screen field below is assigned
 * only on the main thread, inside onCreate, ui blocks or click handlers.
 */
class ReportsActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    internal val panel = Color.rgb(17, 31, 47)
    internal val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    private val red = Color.rgb(247, 127, 135)
    /**
     * Every day boundary and every printed time uses this zone, so a "day" in the filter means
     * midnight to midnight in Tehran.
     */
    private val tehran = ZoneId.of("Asia/Tehran")
    /**
     * The formatter carries its own zone, which is why time() can format an Instant directly
     * without converting it to a zoned date first.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(tehran)
    /**
     * A single worker thread means background jobs never overlap, even if the busy check were
     * bypassed.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Kept so onDestroy can cancel the running job with interruption, which the checkInterrupted
     * calls inside loops then notice.
     */
    private var task: Future<*>? = null
    private lateinit var journal: PositionJournal
    private lateinit var root: LinearLayout
    private lateinit var reportScroll: ScrollView
    private lateinit var sourceTitle: TextView
    private lateinit var state: TextView
    private lateinit var journalWarning: TextView
    private lateinit var summaryBox: LinearLayout
    private lateinit var positionsBox: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var dateInput: EditText
    private lateinit var allDates: CheckBox
    private lateinit var riskInput: EditText
    private lateinit var strategyInput: Spinner
    private lateinit var resultInput: Spinner
    /**
     * The list shown by chooseSource; it is replaced whenever listChoices runs in refreshSources
     * or syncEngine.
     */
    private var choices = emptyList<SourceChoice>()
    private var selected: SourceChoice? = null
    /**
     * All rows of the selected source after load's filtering and sorting; applyFilter re-filters
     * this list without reloading.
     */
    private var records = emptyList<PositionRecord>()
    /**
     * The rows matching applied, newest trigger first; renderPage slices it into pages and
     * askExport copies it.
     */
    private var filtered = emptyList<PositionRecord>()
    private var page = 0
    private val pageSize = 30
    private var busy = false
    /**
     * The filter the screen currently shows: no day means all days, risk is a percent of initial
     * capital, and result is the result spinner's index.
     */
    private var applied = Filter(null, 1.0, null, 0)
    private var strategyNames = listOf("همه استراتژی‌ها")
    /**
     * Holds the saved bundle only until the first refreshSources finishes, so later refreshes use
     * the live widget state instead of stale saved values.
     */
    private var restored: Bundle? = null
    /**
     * Freezes the rows, source and filter at the moment the save picker opens, so changing the
     * filter meanwhile does not change what gets written.
     */
    private var exportSnapshot: ExportSnapshot? = null

    /**
     * The result field is the result spinner's position, 0 to 5, and selectRows branches on
     * exactly those numbers.
     */
    private data class Filter(val day: LocalDate?, val risk: Double, val strategy: String?, val result: Int)

    private data class ExportSnapshot(
        val rows: List<PositionRecord>,
        val choice: SourceChoice,
        val filter: Filter
    )

    /**
     * Live choices carry a journal source string and the "live:" id prefix; backtest choices carry
     * a CSV file, the "backtest:" prefix and a key passed to readBacktest.
     */
    private data class SourceChoice(
        val id: String,
        val label: String,
        val source: String? = null,
        val file: File? = null,
        val key: String = ""
    )

    /**
     * Converts density-independent units to pixels, rounding half up; for example 14 at density
     * 2.75 gives 38.5, which becomes 39.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Right gravity keeps every label aligned with the right-to-left column layout.
     */
    private fun label(text: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            setText(text)
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun gap(parent: LinearLayout, height: Int = 10) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * Adds itself to the parent with a 12dp bottom margin and returns the card, so callers fill it
     * inside apply.
     */
    private fun card(parent: LinearLayout = root) = column().apply {
        background = shape(panel)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        parent.addView(
            this,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        )
    }

    /**
     * The primary style inverts the colors, putting the background color on teal, so main actions
     * stand out from the plain dark buttons.
     */
    private fun action(
        parent: LinearLayout,
        text: String,
        primary: Boolean = false,
        onClick: () -> Unit
    ) = label(text, 14f, if (primary) bg else ink, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(12), dp(10), dp(12))
        background = shape(if (primary) teal else Color.rgb(31, 48, 65))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        parent.addView(
            this,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(7) }
        )
    }

    /**
     * Adds a small hint label above the field and a 5dp gap below it; the text direction is forced
     * left to right so dates and decimals read naturally inside the RTL screen.
     */
    private fun edit(
        parent: LinearLayout,
        hint: String,
        value: String,
        number: Boolean = false
    ) = EditText(this).apply {
        parent.addView(label(hint, 12f, muted))
        setText(value)
        setTextColor(ink)
        setHintTextColor(muted)
        textSize = 15f
        isSingleLine = true
        gravity = Gravity.LEFT
        textDirection = View.TEXT_DIRECTION_LTR
        // The number mode allows a decimal point but no sign, so a negative risk cannot be typed
        // through the keypad.
        inputType = if (number) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(parent, 5)
    }

    private fun spinner(
        parent: LinearLayout,
        hint: String,
        values: List<String>
    ) = Spinner(this).apply {
        parent.addView(label(hint, 12f, muted))
        setPopupBackgroundDrawable(shape(panel))
        adapter = this@ReportsActivity.adapter(values)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
    }

    /**
     * Both overrides recolor the stock spinner rows because the default layouts take their text
     * color from the theme, which would not match the dark panel.
     */
    private fun adapter(values: List<String>) =
        object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(ink)
                    gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getDropDownView(position, convertView, parent) as TextView).apply {
                    setTextColor(ink)
                    setBackgroundColor(panel)
                }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Jobs can finish after the user leaves, so blocks posted from the worker are dropped once the
     * activity is finishing or destroyed instead of touching dead views.
     */
    private fun ui(block: () -> Unit) = runOnUiThread {
        if (!isFinishing && !isDestroyed) block()
    }

    /**
     * Maps Persian and Arabic-Indic digits to ASCII and the Arabic decimal separator to a dot, so
     * typed input like "۱٫۵" parses as "1.5"; other characters pass through before trimming.
     */
    private fun normalized(value: String) = value.map { character ->
        when (character) {
            in '۰'..'۹' -> '0' + (character - '۰')
            in '٠'..'٩' -> '0' + (character - '٠')
            '٫' -> '.'
            else -> character
        }
    }.joinToString("").trim()

    /**
     * Values within 1e-9 of zero print as 0.0, so tiny float residue never shows as "-0.00";
     * Locale.US keeps the dot as decimal separator.
     */
    private fun number(value: Double, digits: Int = 2) =
        "%.${digits}f".format(Locale.US, if (abs(value) < 0.000000001) 0.0 else value)

    /**
     * Only positive values get an explicit plus; for example 1.5 prints "+1.50", while -0.25
     * already carries its minus as "-0.25".
     */
    private fun signed(value: Double) =
        if (value > 0) "+${number(value)}" else number(value)

    /**
     * Prints up to eight decimals and drops trailing zeros and a bare dot: 0.125 becomes "0.125"
     * and 42.0 goes "42.00000000" to "42." to "42".
     */
    private fun price(value: Double) =
        "%.8f".format(Locale.US, value).trimEnd('0').trimEnd('.')

    private fun percent(value: Double?) =
        value?.let { number(it) + "٪" } ?: ""

    /**
     * A null result means the outcome is not known, so it gets the warning color instead of the
     * neutral color used for an exact zero.
     */
    private fun color(result: Double?) = when {
        result == null -> gold
        result > 0 -> teal
        result < 0 -> red
        else -> muted
    }

    /**
     * A zero or negative timestamp is treated as not recorded rather than formatted as the epoch.
     */
    private fun time(value: Long) =
        if (value > 0) timeFormat.format(Instant.ofEpochMilli(value)) else "ثبت نشده"

    /**
     * Closed positions belong to the day they finally exited and all others to the day they
     * triggered, matching the rule explained under the date field.
     */
    private fun recordDay(record: PositionRecord): LocalDate =
        Instant.ofEpochMilli(if (record.isClosed) record.finishedMs else record.triggerMs)
            .atZone(tehran)
            .toLocalDate()

    /**
     * Both the percent amount and the R amount are shown as absolute values; the loss flag alone
     * decides the wording and the red or teal styling.
     */
    private fun outcomePanel(
        parent: LinearLayout,
        title: String,
        amount: Double,
        risk: Double,
        count: Int,
        share: Double?,
        loss: Boolean
    ) {
        val tone = if (loss) red else teal
        column().apply {
            background = shape(if (loss) Color.rgb(51, 29, 40) else Color.rgb(17, 48, 44))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            parent.addView(
                this,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(9) }
            )
            addView(label(title, 16f, tone, true))
            addView(label(number(abs(amount)) + "٪", 28f, tone, true))
            addView(label(
                if (loss) "مقدار ضرر فرضی از سرمایه اولیه" else "مقدار سود فرضی از سرمایه اولیه",
                12f,
                tone
            ))
            gap(this, 4)
            addView(label(
                "${number(abs(risk))}R · $count پوزیشن ${if (loss) "زیان‌ده" else "سودده"}",
                13f,
                ink,
                true
            ))
            addView(label(
                "${if (loss) "درصد باخت" else "درصد برد"}: ${percent(share)} از پوزیشن‌های بسته‌شده معتبر",
                11f,
                muted
            ))
        }
    }

    /**
     * The saved bundle is stored before anything else because refreshSources reads the saved
     * source, strategy and date from it after the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restored = savedInstanceState
        journal = PositionJournal(this)
        window.statusBarColor = bg
        window.navigationBarColor = bg
        reportScroll = ScrollView(this)
        root = column().apply { setBackgroundColor(bg); setPadding(dp(16), dp(15), dp(16), dp(24)) }
        reportScroll.addView(root)
        setContentView(reportScroll)

        action(root, "‹ بازگشت به رصد") { finish() }
        gap(root)
        root.addView(label("آرشیو سیگنال‌ها · گزارش قدیمی", 24f, ink, true))
        gap(root, 6)
        root.addView(label(
            "این آرشیو، نتیجه سیگنال‌ها را با واحد R نگه می‌دارد. مبلغ واقعی حساب تمرینی و حجم معامله در گزارش حساب نمایش داده می‌شوند.",
            13f,
            muted
        ))
        gap(root, 12)
        action(root, "حساب و پوزیشن‌های زنده · موجودی و سود / ضرر پولی", true) {
            startActivity(Intent(this, LiveAccountActivity::class.java))
        }
        gap(root, 8)
        action(root, "حساب بک‌تست · سرمایه، اکوئیتی و مارجین", true) {
            startActivity(Intent(this, AccountReportActivity::class.java))
        }
        gap(root, 12)

        val sources = card()
        sources.addView(label("منبع گزارش", 17f, teal, true))
        sourceTitle = label("در حال خواندن سوابق…", 14f, ink, true)
        sources.addView(sourceTitle)
        action(sources, "انتخاب سیگنال زنده یا اجرای بک‌تست") { chooseSource() }
        action(sources, "تازه‌سازی سوابق ذخیره‌شده") { refreshSources(false) }
        action(sources, "دریافت تمام سوابق از موتور") { syncEngine() }
        sources.addView(label("", 11f, muted))

        val filters = card()
        filters.addView(label("روز کاری و روش محاسبه", 17f, teal, true))
        gap(filters)
        // Without saved state the date field starts at today's date in Tehran, in ISO form as
        // LocalDate.toString produces it.
        dateInput = edit(filters, "تاریخ میلادی YYYY-MM-DD", savedInstanceState?.getString("date")
            ?: LocalDate.now(tehran).toString())
        allDates = CheckBox(this).apply {
            text = "نمایش همه روزها"
            setTextColor(ink)
            isChecked = savedInstanceState?.getBoolean("all_dates") ?: false
            setOnCheckedChangeListener { _, showAll -> dateInput.isEnabled = !showAll }
        }
        filters.addView(allDates)
        dateInput.isEnabled = !allDates.isChecked
        filters.addView(label(
            "روز کاری: ۰۰:۰۰ تا ۲۴:۰۰ به وقت تهران. سود و زیان بر اساس روز خروج نهایی است؛ تعداد ورودها بر اساس روز ورود. پوزیشن‌های باز و نامعلوم در روز ورودشان دیده می‌شوند.",
            11f,
            muted
        ))
        gap(filters)
        riskInput = edit(filters, "ریسک فرضی هر ورود، درصدی از سرمایه اولیه", savedInstanceState?.getString("risk")
            ?: "1", true)
        filters.addView(label("", 11f, gold))
        gap(filters)
        // Starts with only the all-strategies placeholder; updateStrategies swaps in the real list
        // once a source has loaded.
        strategyInput = spinner(filters, "استراتژی", strategyNames)
        // The order of these entries fixes the result codes: index 1 profitable, 2 losing, 3
        // breakeven, 4 open, 5 unknown, as tested in selectRows.
        resultInput = spinner(
            filters,
            "فیلتر فهرست و فایل خروجی",
            listOf(
                "همه",
                "سودده",
                "زیان‌ده",
                "سربه‌سر",
                "باز",
                "نتیجه نامعلوم"
            )
        )
        resultInput.setSelection(savedInstanceState?.getInt("result_filter") ?: 0)
        action(filters, "نمایش گزارش", true) { applyFilter() }
        state = label("در حال خواندن گزارش‌ها…", 13f, muted).also(root::addView)
        journalWarning = label("", 12f, gold).also {
            it.visibility = View.GONE
            root.addView(it)
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            visibility = View.GONE
        }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(14))) }
        gap(root)
        summaryBox = column().also(root::addView)
        action(root, "ذخیره تمام پوزیشن‌های این فیلتر به CSV", false) { askExport() }
        gap(root)
        positionsBox = column().also(root::addView)

        // The first load passes true so a backtest opened by path from the intent, or a freshly
        // opened backtest, can jump to its latest day.
        refreshSources(true)
    }

    /**
     * The strategy is saved by name rather than position because the strategy list is rebuilt
     * after loading and positions can shift.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("source_id", selected?.id)
        outState.putString("date", dateInput.text.toString())
        outState.putString("risk", riskInput.text.toString())
        outState.putBoolean("all_dates", allDates.isChecked)
        outState.putString("strategy", strategyNames.getOrNull(strategyInput.selectedItemPosition))
        outState.putInt("result_filter", resultInput.selectedItemPosition)
        super.onSaveInstanceState(outState)
    }

    /**
     * Cancelling with interruption lets checkInterrupted stop long loops, and shutdownNow releases
     * the worker thread along with the activity.
     */
    override fun onDestroy() {
        task?.cancel(true)
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * The busy flag is read and set on the main thread and cleared only in the finally block
     * through ui, so a second request during a job gets a toast and is ignored.
     */
    private fun work(message: String, job: () -> Unit) {
        if (busy) {
            Toast.makeText(this, "عملیات قبلی هنوز در حال اجراست", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        state.text = message
        state.setTextColor(muted)
        progress.visibility = View.VISIBLE
        task = io.submit {
            try {
                job()
            } catch (exception: Exception) {
                // Interruption from cancel shows a stopped message; any other failure shows its
                // message cut to 240 characters, or the exception class name when there is none.
                if (exception is InterruptedException || exception is InterruptedIOException) {
                    ui { state.text = "عملیات متوقف شد"; state.setTextColor(gold) }
                } else {
                    ui {
                    state.text = "گزارش خوانده نشد: ${exception.message?.take(240)
                        ?: exception.javaClass.simpleName}"
                    state.setTextColor(gold)
                }
                }
            } finally {
                ui {
                    busy = false
                    progress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Throws an IO-style interruption so the job unwinds through work's catch, which reports it as
     * stopped rather than as a read failure.
     */
    private fun checkInterrupted() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("متوقف شد")
        }
    }

    /**
     * A bare "direct" source gets the same label as one of the provider-specific ids; other direct
     * and engine sources fall back to a generic label followed by the raw string.
     */
    private fun sourceLabel(source: String) = when {
        source == "direct:trendo" -> "ترندو · سیگنال زنده مستقیم"
        source == "direct:nobitex" -> "نوبیتکس · سیگنال زنده مستقیم"
        source == "direct" || source == "direct:binance" -> "بایننس · سیگنال زنده مستقیم"
        source.startsWith("direct") -> "سیگنال زنده مستقیم · $source"
        source.startsWith("engine") -> "سیگنال زنده موتور · $source"
        else -> "سیگنال زنده · $source"
    }

    /**
     * Runs on the worker thread: the current live source comes first, then the journal's recorded
     * sources, then backtest CSV reports, newest file first.
     */
    private fun listChoices(): List<SourceChoice> {
        val preferences = getSharedPreferences("rasad", MODE_PRIVATE)
        val savedEngine = preferences.getString("url", "")?.trim().orEmpty()
        // When no feed mode is stored, the default depends on whether an engine address has been
        // saved.
        val monitoringMode = preferences.getString(
            "feed_mode",
            if (savedEngine.isBlank()) "direct" else "engine"
        )
        // A missing or unrecognized provider value falls to the last branch.
        val currentDirectSource = when (preferences.getString("direct_provider", "nobitex")) {
            "trendo" -> "direct:trendo"
            "binance" -> "direct"
            else -> "direct:nobitex"
        }
        // The engine source is used only when engine mode is on and an address exists; otherwise
        // the direct source for the saved provider is used.
        val currentSource = if (monitoringMode == "engine" && savedEngine.isNotBlank()) {
            PositionJournal.engineSource(savedEngine)
        } else {
            currentDirectSource
        }
        // distinct keeps the first occurrence, so the current source stays at the top even when
        // the journal also lists it.
        val allChoices = (listOf(currentSource) + journal.sources())
            .distinct()
            .map { SourceChoice("live:$it", sourceLabel(it), source = it) }
            .toMutableList()
        val archiveDirectory = File(filesDir, "offline-history")
        // A failing history index only costs the friendly names; backtest reports are still
        // listed, with their key taken from the notes instead.
        val historyNameById: Map<String, String> = try {
            HistoryStore.list(archiveDirectory).associate { it.id to it.name }
        } catch (exception: Exception) {
            emptyMap()
        }
        // listFiles returns null when the folder does not exist, which orEmpty turns into no
        // backtest choices.
        File(archiveDirectory, "reports").listFiles()
            ?.filter { it.extension == "csv" }
            ?.sortedWith(compareByDescending<File> { it.lastModified() })
            .orEmpty()
            .forEach { file ->
                checkInterrupted()
                // Metadata lives in a sidecar JSON file with the same base name, and an unreadable
                // or malformed file is treated as having none.
                val metadataFile = File(file.parentFile, "${file.nameWithoutExtension}.json")
                val metadata = try {
                    if (metadataFile.isFile) JSONObject(metadataFile.readText()) else null
                } catch (exception: Exception) {
                    null
                }
                // The label uses the first line of the notes, or the file name when the notes are
                // missing or blank.
                val notes = metadata?.optString("notes")
                    ?.substringBefore('\n')
                    ?.takeIf { it.isNotBlank() }
                    ?: file.nameWithoutExtension
                // The key is the history name looked up by history_id; failing that it is the
                // notes text before the first '·', so notes "alpha · run 3" give "alpha".
                val historyReference = metadata?.optString("history_id")?.let { historyNameById[it] }
                    ?: notes.substringBefore('·').trim()
                allChoices += SourceChoice(
                    "backtest:${file.name}",
                    "بک‌تست · $notes" + " · " + file.nameWithoutExtension,
                    file = file,
                    key = historyReference
                )
            }
        return allChoices
    }

    /**
     * The source is picked in order: the saved or previously selected id, then on first open the
     * file matching the intent's report_path, then the first choice.
     */
    private fun refreshSources(chooseLatestDate: Boolean) {
        val previousChoiceId = selected?.id
        val savedChoiceId = restored?.getString("source_id")
        val requestedPath = intent.getStringExtra("report_path")
        // The filter is read on the main thread before the job starts; invalid input has already
        // shown a toast, so the refresh is abandoned.
        val currentFilter = readFilterOrNull() ?: return
        // A restored strategy name wins over the spinner, except for the all-strategies
        // placeholder, which means no strategy.
        val savedStrategy = restored?.getString("strategy")
            ?.takeIf { it != "همه استراتژی‌ها" }
            ?: currentFilter.strategy
        val filter = currentFilter.copy(strategy = savedStrategy)
        work("در حال خواندن همه منابع و پوزیشن‌های ثبت‌شده…") {
            val allChoices = listChoices()
            val choice = allChoices.firstOrNull { it.id == (savedChoiceId ?: previousChoiceId) }
                ?: allChoices.firstOrNull { chooseLatestDate && it.file?.absolutePath == requestedPath }
                ?: allChoices.firstOrNull()
            val rows = load(choice)
            // Only a first, non-restored backtest opening jumps to its latest day.
            val latest = rows
                .takeIf { chooseLatestDate && restored == null && choice?.file != null }
                ?.maxOfOrNull { if (it.isClosed) it.finishedMs else it.triggerMs }
                ?.let { Instant.ofEpochMilli(it).atZone(tehran).toLocalDate() }
            val effectiveFilter = if (latest != null) {
                filter.copy(day = latest)
            } else {
                filter
            }
            // Summaries cover every strategy over the full rows; render narrows them to the chosen
            // strategy, so changing strategy alone needs no reload.
            val summaries = PositionAnalytics.summarize(rows.asSequence(), effectiveFilter.day, tehran, effectiveFilter.risk)
            val result = selectRows(rows, effectiveFilter)
            ui {
                choices = allChoices
                selected = choice
                records = rows
                sourceTitle.text = choice?.label ?: "هنوز هیچ پوزیشن یا بک‌تستی ذخیره نشده"
                // When the view jumped to a backtest's latest day, the date field is rewritten so
                // the visible input matches the filter actually applied.
                latest?.let { dateInput.setText(it.toString()) }
                // restored is cleared right after its strategy is used, so later refreshes follow
                // the current spinner instead of the old bundle.
                updateStrategies(rows, restored?.getString("strategy") ?: effectiveFilter.strategy)
                restored = null
                // The applied strategy is re-read from the rebuilt spinner: a name missing from
                // the new list leaves position 0, so applied falls back to all strategies.
                applied = effectiveFilter.copy(
                    strategy = strategyNames.getOrNull(strategyInput.selectedItemPosition)
                        ?.takeIf { strategyInput.selectedItemPosition > 0 }
                )
                filtered = result
                page = 0
                render(summaries)
            }
        }
    }

    /**
     * Ignored while a job runs, so the list cannot be opened while choices is about to be
     * replaced.
     */
    private fun chooseSource() {
        if (busy) return
        if (choices.isEmpty()) {
            Toast.makeText(this, "ابتدا سیگنال زنده ثبت کنید یا بک‌تست اجرا کنید", Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("انتخاب یک منبع مستقل")
            .setItems(choices.map { it.label }.toTypedArray()) { _, index -> changeSource(choices[index]) }
            .setNegativeButton("بستن", null)
            .show()
    }

    /**
     * Switching source resets the strategy to all; for a backtest the day moves to its latest
     * record day, or today if it has none, and live sources use today.
     */
    private fun changeSource(choice: SourceChoice) {
        val currentFilter = readFilterOrNull() ?: return
        work("در حال خواندن تمام پوزیشن‌های منبع انتخاب‌شده…") {
            val rows = load(choice)
            val latestDay = rows.maxOfOrNull { if (it.isClosed) it.finishedMs else it.triggerMs }
                ?.let { Instant.ofEpochMilli(it).atZone(tehran).toLocalDate() }
            val day = if (choice.file != null) latestDay ?: LocalDate.now(tehran) else LocalDate.now(tehran)
            // The new day is applied only when "all days" is off; otherwise the filter stays
            // day-less, although the date field still receives the day.
            val filter = currentFilter.copy(
                day = if (currentFilter.day != null) day else null,
                strategy = null
            )
            val summaries = PositionAnalytics.summarize(rows.asSequence(), filter.day, tehran, filter.risk)
            val result = selectRows(rows, filter)
            ui {
                selected = choice
                records = rows
                sourceTitle.text = choice.label
                dateInput.setText(day.toString())
                updateStrategies(rows, null)
                applied = filter
                filtered = result
                page = 0
                render(summaries)
            }
        }
    }

    /**
     * Rows with no trigger time or marked demo are dropped, and the rest are sorted newest trigger
     * first with id as tiebreaker so paging order is stable.
     */
    private fun load(choice: SourceChoice?): List<PositionRecord> {
        choice ?: return emptyList()
        return if (choice.file != null) {
            PositionAnalytics.readBacktest(choice.file, choice.key)
        } else {
            journal.records(choice.source)
        }.asSequence()
            .filter {
                checkInterrupted()
                it.triggerMs > 0 && !it.demo
            }
            .toList()
            .sortedWith(
            compareByDescending<PositionRecord> { it.triggerMs }
                .thenBy { it.id }
        )
    }

    /**
     * The placeholder always sits at index 0; PositionAnalytics.strategies come before names found
     * in the rows, and duplicates are removed.
     */
    private fun updateStrategies(rows: List<PositionRecord>, selectedStrategy: String?) {
        strategyNames = listOf("همه استراتژی‌ها") +
            (PositionAnalytics.strategies + rows.map { it.strategy }).distinct()
        strategyInput.adapter = adapter(strategyNames)
        // indexOf gives -1 for a null or unknown name, which coerceAtLeast turns into the
        // placeholder position.
        strategyInput.setSelection(strategyNames.indexOf(selectedStrategy).coerceAtLeast(0))
    }

    /**
     * Returns null after a toast on any bad input, which callers treat as a signal to abort before
     * starting a job.
     */
    private fun readFilterOrNull(): Filter? {
        return try {
            // Dates must be ISO YYYY-MM-DD after digit normalization; "۲۰۲۶-۰۱-۰۵" becomes
            // "2026-01-05" and parses.
            val day = if (allDates.isChecked) null else LocalDate.parse(normalized(dateInput.text.toString()))
            val risk = normalized(riskInput.text.toString()).toDouble().also {
                require(it > 0 && it <= 100) {
                    "درصد ریسک باید بیشتر از صفر و حداکثر ۱۰۰ باشد"
                }
            }
            // Position 0 is the all-strategies placeholder, so only a later position yields a
            // strategy name.
            val strategy = strategyInput.selectedItemPosition.takeIf { it > 0 }
                ?.let { strategyNames.getOrNull(it) }
            Filter(day, risk, strategy, resultInput.selectedItemPosition)
        } catch (exception: Exception) {
            Toast.makeText(
                this,
                if (exception is DateTimeParseException) {
                    "تاریخ میلادی معتبر مانند 2026-09-25 وارد کنید"
                } else exception.message ?: "مقدار نامعتبر است",
                Toast.LENGTH_LONG
            ).show()
            null
        }
    }

    private fun applyFilter() {
        val currentFilter = readFilterOrNull() ?: return
        // Captures the current list before the job so the background work uses one consistent
        // snapshot even if records changes afterward.
        val allRows = records
        work("در حال محاسبه آمار همه استراتژی‌ها…") {
            val summaries = PositionAnalytics.summarize(
                allRows.asSequence(),
                currentFilter.day,
                tehran,
                currentFilter.risk
            )
            val fullResult = selectRows(allRows, currentFilter)
            ui {
                applied = currentFilter
                filtered = fullResult
                page = 0
                render(summaries)
            }
        }
    }

    /**
     * Runs on the worker thread and checks for interruption on each row; day, strategy and result
     * conditions must all hold.
     */
    private fun selectRows(
        rows: List<PositionRecord>,
        currentFilter: Filter
    ): List<PositionRecord> {
        return rows.asSequence().filter {
            checkInterrupted()
            val rightDay = currentFilter.day == null || recordDay(it) == currentFilter.day
            val rightStrategy = currentFilter.strategy == null || it.strategy == currentFilter.strategy
            val rightResult = when (currentFilter.result) {
                // A closed row with a null result counts as zero, so it is neither profitable nor
                // losing.
                1 -> it.isClosed && (it.resultR ?: 0.0) > 0
                2 -> it.isClosed && (it.resultR ?: 0.0) < 0
                // Here a null result defaults to 1.0, so only a closed row with an exact 0.0
                // counts as breakeven.
                3 -> it.isClosed && (it.resultR ?: 1.0) == 0.0
                4 -> it.isOpen
                5 -> it.isUnknown
                else -> true
            }
            rightDay && rightStrategy && rightResult
        }.toList()
    }

    /**
     * Rebuilds the summary area from scratch on each call and finishes by redrawing the current
     * page of positions.
     */
    private fun render(summaries: List<StrategyDailyStats>) {
        val warning = FeedState.journalError
        // The journal warning comes from FeedState and is shown only while it is non-blank;
        // otherwise the view is hidden.
        journalWarning.text = if (warning.isNotBlank()) "ثبت بخشی از سابقه زنده انجام نشده: $warning" else ""
        journalWarning.visibility = if (warning.isNotBlank()) View.VISIBLE else View.GONE

        summaryBox.removeAllViews()
        summaryBox.addView(label(
            if (applied.day == null) {
                "عملکرد در تمام روزهای ثبت‌شده"
            } else {
                "عملکرد روز ${applied.day}"
            },
            21f,
            ink,
            true
        ))
        gap(summaryBox)
        summaryBox.addView(label(
            "",
            12f,
            muted
        ))
        gap(summaryBox)
        // Narrows the all-strategy summaries to the applied strategy at display time, one card per
        // remaining strategy.
        summaries.filter { applied.strategy == null || it.strategy == applied.strategy }.forEach { summary ->
            card(summaryBox).apply {
                addView(label(summary.strategy, 19f, teal, true))
                gap(this, 6)
                addView(label(
                    "ورودهای این بازه: ${summary.entered} · خروج با نتیجه معتبر: ${summary.closed}",
                    13f,
                    ink,
                    true
                ))
                outcomePanel(
                    this,
                    if (applied.day == null) "سود همه روزها" else "سود روز",
                    summary.profitPercent,
                    summary.grossProfitR,
                    summary.wins,
                    summary.winPercent,
                    loss = false
                )
                outcomePanel(
                    this,
                    if (applied.day == null) "ضرر همه روزها" else "ضرر روز",
                    summary.lossAmountPercent,
                    summary.grossLossR,
                    summary.losses,
                    summary.lossPercent,
                    loss = true
                )
                gap(this, 12)
                addView(label(
                    "بازده خالص فرضی: ${signed(summary.netPercent)}٪ · ${signed(summary.netR)}R",
                    17f,
                    color(summary.netR),
                    true
                ))
                addView(label(
                    "پوزیشن سربه‌سر: ${summary.breakeven}",
                    12f,
                    muted
                ))
                addView(label(
                    "ریسک ثابت هر ورود: ${number(applied.risk)}٪ از سرمایه اولیه\n" +
                            "باز: ${summary.open} · نتیجه نامعلوم: ${summary.unknown}",
                    11f,
                    muted
                ))
                if (summary.closed == 0) {
                    addView(label(
                        "در این بازه نتیجه بسته‌شده معتبری برای این روش ثبت نشده است.",
                        11f,
                        gold
                    ))
                }
            }
        }
        // Shows both totals, every loaded entry of the source and the rows matching the filter,
        // and replaces any earlier progress or error text.
        state.text = "${records.size} ورود ثبت‌شده در این منبع · ${filtered.size} پوزیشن مطابق فیلتر"
        state.setTextColor(teal)
        renderPage()
    }

    /**
     * Known status codes get descriptive text; other codes fall back to the raw code, prefixed
     * with an unknown-result note when the row is unknown.
     */
    private fun statusName(record: PositionRecord) = when (record.status) {
        "ACTIVE" -> "باز؛ هدف اول لمس نشده"
        "TP1" -> "هدف اول ثبت شده؛ نیمه دوم باز"
        "TP2" -> "بسته‌شده در هدف دوم"
        "STOP" -> "بسته‌شده با حد ضرر"
        "STOP_AFTER_TP1" -> "بسته‌شده با حد ضرر پس از هدف اول"
        "OPEN_AT_END" -> "در پایان بک‌تست باز مانده"
        "DATA_GAP" -> "نتیجه نامعلوم؛ پیوستگی داده قطع شده"
        else -> if (record.isUnknown) "نتیجه نامعلوم · ${record.status}" else record.status
    }

    private fun renderPage() {
        positionsBox.removeAllViews()
        // Rounds up to whole pages with at least one: 61 rows give (61 + 29) / 30 = 3 pages, and 0
        // rows still give 1.
        val totalPages = ((filtered.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        // Clamps a page left over from a longer list, so shrinking the filter never points past
        // the last page.
        page = page.coerceIn(0, totalPages - 1)
        positionsBox.addView(label("تمام پوزیشن‌ها · ${filtered.size}", 20f, ink, true))
        gap(positionsBox, 5)
        positionsBox.addView(label(
            "صفحه ${page + 1} از $totalPages · جدیدترین ورودها در ابتدا\n" +
                    "برای نتیجه بسته‌شده، روز خروج ملاک فهرست است؛ برای باز/نامعلوم روز ورود. " +
                    "ستاپی که وارد نشده پوزیشن محسوب نمی‌شود.",
            11f,
            muted
        ))
        gap(positionsBox)
        if (filtered.isEmpty()) {
            card(positionsBox).apply {
                addView(label("پوزیشنی مطابق این فیلتر ثبت نشده است.", 15f, gold, true))
                addView(label(
                    "تاریخ، منبع و فیلترها را بررسی کنید. برای دیدن کل سابقه همین منبع، «نمایش همه روزها» را فعال کنید.",
                    12f,
                    muted
                ))
            }
        }
        // Skips earlier pages and shows at most pageSize cards; on page 2, index 1, that is rows
        // 31 to 60.
        filtered.asSequence()
            .drop(page * pageSize)
            .take(pageSize)
            .forEach { row ->
                card(positionsBox).apply {
                    addView(label("${row.strategy} · ${row.key}", 16f, teal, true))
                    addView(label(
                        (if (row.side == "BUY") "خرید فرضی" else "فروش / سناریوی نزولی") + " · " + statusName(row),
                        13f,
                        color(row.resultR),
                        true
                    ))
                    addView(label(
                        "${time(row.triggerMs)}\n" +
                                "خروج نهایی: ${if (row.isClosed) time(row.finishedMs) else "ثبت نشده / قطعی نیست"}\n" +
                                "زمان‌ها به وقت تهران",
                        11f,
                        muted
                    ))
                    gap(this, 6)
                    addView(label(
                        "قیمت ورود برنامه‌ریزی‌شده: ${price(row.entry)}\n" +
                                "قیمت فعال‌شدن ورود: ${if (row.fillReference > 0) price(row.fillReference) else "در این سابقه ثبت نشده"}\n" +
                                "حد ضرر: ${price(row.stop)}\n" +
                                "هدف اول: ${price(row.tp1)} · هدف دوم: ${price(row.tp2)}",
                        13f,
                        ink
                    ))
                    if (row.isClosed) {
                        // The code asserts that a closed row always has a resultR.
                        val result = row.resultR!!
                        gap(this, 6)
                        addView(label(
                            "نتیجه نهایی: ${signed(result)}R\n" +
                                    "بازده فرضی سرمایه: ${signed(applied.risk * result)}٪",
                            16f,
                            color(result),
                            true
                        ))
                        addView(label(
                            "بازده قیمت این پوزیشن: " + (row.priceReturnPercent?.let { signed(it) + "٪" }
                                ?: "نامعلوم؛ قیمت ورود معتبر موجود نیست"),
                            12f,
                            muted
                        ))
                    } else {
                        gap(this, 5)
                        addView(label(
                            if (row.isOpen) {
                                "سود و زیان نهایی هنوز محاسبه نمی‌شود؛ این پوزیشن در درصد برد/باخت نیست."
                            } else {
                                "اطلاعات کافی برای نتیجه قطعی وجود ندارد؛ این پوزیشن سود یا زیان صفر محسوب نمی‌شود."
                            },
                            12f,
                            gold
                        ))
                    }
                    addView(label(row.id, 10f, muted))
                }
            }
        // Previous and next appear only where such a page exists, and the jump dialog only when
        // there are more than two pages.
        if (page > 0) action(positionsBox, "صفحه قبل") { goToPage(page - 1) }
        if (page + 1 < totalPages) action(positionsBox, "صفحه بعد") { goToPage(page + 1) }
        if (totalPages > 2) {
            action(positionsBox, "رفتن به شماره صفحه") { askPage(totalPages) }
        }
    }

    /**
     * The scroll is posted so it runs after the new cards are laid out and positionsBox has its
     * final position.
     */
    private fun goToPage(newPage: Int) {
        page = newPage
        renderPage()
        positionsBox.post {
            if (!isFinishing && !isDestroyed) reportScroll.smoothScrollTo(0, positionsBox.top)
        }
    }

    /**
     * The dialog takes a 1-based page number, and normalization accepts Persian digits; anything
     * outside 1 to totalPages is rejected with a toast.
     */
    private fun askPage(totalPages: Int) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText((page + 1).toString())
            setSelectAllOnFocus(true)
        }
        AlertDialog.Builder(this)
            .setTitle("شماره صفحه، از ۱ تا $totalPages")
            .setView(input)
            .setPositiveButton("نمایش") { _, _ ->
                val targetPage = normalized(input.text.toString()).toIntOrNull()
                if (targetPage == null || targetPage !in 1..totalPages) {
                    Toast.makeText(this, "شماره صفحه نامعتبر است", Toast.LENGTH_SHORT).show()
                } else {
                    goToPage(targetPage - 1)
                }
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    /**
     * Requires engine mode, a saved address and a stored token before doing anything; otherwise it
     * only explains the setup needed.
     */
    private fun syncEngine() {
        val preferences = getSharedPreferences("rasad", MODE_PRIVATE)
        val engineUrl = preferences.getString("url", "")?.trim().orEmpty()
        val monitoringMode = preferences.getString(
            "feed_mode",
            if (engineUrl.isBlank()) "direct" else "engine"
        )
        val token = TokenVault.read(this)
        if (monitoringMode != "engine" || engineUrl.isBlank() || token.isBlank()) {
            Toast.makeText(
                this,
                "در تنظیمات اصلی، اتصال به موتور و نشانی و کد اتصال آن را ذخیره کنید. سوابق زنده مستقیم همین گوشی خودکار ذخیره می‌شوند.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val currentFilter = readFilterOrNull() ?: return
        // A sync always resets to all strategies, because the rows that arrive may bring
        // strategies the spinner does not yet list.
        val filter = currentFilter.copy(strategy = null)
        work("در حال دریافت تمام سوابق موتور؛ برنامه را باز نگه دارید…") {
            // The inserted count comes back from the journal, and listChoices runs afterwards so a
            // source created by this sync appears in the list.
            val inserted = journal.syncEngine(engineUrl, token)
            checkInterrupted()
            val allChoices = listChoices()
            // If the engine's source is still missing after the sync, the job fails through work's
            // error path instead of showing another source.
            val currentEngineChoice = allChoices.firstOrNull {
                it.source == PositionJournal.engineSource(engineUrl)
            } ?: throw IOException("منبع موتور در فهرست گزارش‌ها پیدا نشد")
            val rows = load(currentEngineChoice)
            val summaries = PositionAnalytics.summarize(rows.asSequence(), filter.day, tehran, filter.risk)
            val result = selectRows(rows, filter)
            ui {
                choices = allChoices
                selected = currentEngineChoice
                sourceTitle.text = currentEngineChoice.label
                records = rows
                updateStrategies(rows, filter.strategy)
                applied = filter
                filtered = result
                page = 0
                render(summaries)
                // Replaces the state text that render just wrote, so the message reports how many
                // records the engine sync checked.
                state.text = "$inserted سابقه از موتور بررسی شد · ${filtered.size} پوزیشن مطابق فیلتر"
            }
        }
    }

    /**
     * Snapshots the filtered rows and filter before the system save picker opens; request code 803
     * ties the result back in onActivityResult.
     */
    private fun askExport() {
        if (busy) return
        val source = selected
        if (source == null) {
            Toast.makeText(this, "منبعی برای خروجی موجود نیست", Toast.LENGTH_SHORT).show()
            return
        }
        if (filtered.isEmpty()) {
            Toast.makeText(this, "پوزیشنی مطابق فیلتر برای خروجی موجود نیست", Toast.LENGTH_SHORT).show()
            return
        }
        val snapshot = ExportSnapshot(filtered.toList(), source, applied)
        exportSnapshot = snapshot
        // The suggested file name carries the filter day or "all-days" plus the current
        // milliseconds, so repeated exports get distinct names.
        val name = "Rasad-positions-${snapshot.filter.day ?: "all-days"}-${System.currentTimeMillis()}.csv"
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_TITLE, name),
            803
        )
    }

    /**
     * Handles only the 803 request with a success result; the snapshot is not stored in the saved
     * bundle, so without it nothing is written.
     */
    @Deprecated("Activity Result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 803 && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            val snapshot = exportSnapshot ?: return
            work("ذخیره تمام ${snapshot.rows.size} پوزیشن مطابق فیلتر…") {
                // A null stream from the content resolver becomes an IOException, which work
                // reports as a failed read.
                val stream = contentResolver.openOutputStream(uri)
                    ?: throw IOException("ذخیره فایل ممکن نیست")
                // use closes the writer and its stream even when interruption or an error stops
                // the loop partway through.
                stream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write("\uFEFF")
                    writer.write(
                        "source_label,source_id,filter_day,timezone,date_basis," +
                                "fixed_risk_percent_initial_capital,id,market,strategy,side,status," +
                                "entry_ms,entry_time_tehran,exit_ms,exit_time_tehran,planned_entry," +
                                "fill_reference,stop,tp1,tp2,result_r," +
                                "price_return_percent,hypothetical_capital_return_percent," +
                                "result_known\n"
                    )
                    // The values below must stay in the header's order, all 24 columns; exit and
                    // result fields are left empty for rows that are not closed.
                    snapshot.rows.forEach { row ->
                        checkInterrupted()
                        listOf(
                            snapshot.choice.label,
                            snapshot.choice.id,
                            snapshot.filter.day?.toString() ?: "ALL",
                            "Asia/Tehran",
                            if (row.isClosed) "EXIT_DAY" else "ENTRY_DAY",
                            snapshot.filter.risk.toString(),
                            row.id,
                            row.key,
                            row.strategy,
                            row.side,
                            row.status,
                            row.triggerMs.toString(),
                            time(row.triggerMs),
                            if (row.isClosed) row.finishedMs.toString() else "",
                            if (row.isClosed) time(row.finishedMs) else "",
                            row.entry.toString(),
                            if (row.fillReference > 0) row.fillReference.toString() else "",
                            row.stop.toString(),
                            row.tp1.toString(),
                            row.tp2.toString(),
                            if (row.isClosed) row.resultR.toString() else "",
                            if (row.isClosed) row.priceReturnPercent?.toString() ?: "" else "",
                            if (row.isClosed) ((row.resultR ?: 0.0) * snapshot.filter.risk).toString() else "",
                            row.isClosed.toString()
                        ).joinToString(",") { value ->
                            csvCell(value)
                        }.let { line ->
                            writer.write(line)
                            // newLine writes the platform line separator, which is "\n" on Android
                            // and matches the header line.
                            writer.newLine()
                        }
                    }
                }
                ui {
                    state.text = "${snapshot.rows.size} پوزیشن مطابق فیلتر به CSV ذخیره شد"
                    state.setTextColor(teal)
                }
            }
        }
    }

    /**
     * Every cell is quoted with inner quotes doubled; "-5" stays as it is, while "-abc",
     * "=SUM(A1)" or "+1" gain a leading apostrophe first.
     */
    private fun csvCell(value: String): String {
        // Cells starting with formula markers are prefixed; plain negative numbers stay unchanged.
        val safeValue = if (
            value.firstOrNull() in listOf('=', '+', '@') ||
            (value.startsWith('-') && value.toDoubleOrNull() == null)
        ) {
            "'$value"
        } else {
            value
        }
        return "\"${safeValue.replace("\"", "\"\"")}\""
    }
}
