/*
 * A single Android activity that builds its whole screen in code, with no layout XML, and lays
 * every column out right-to-left. Fields hold the palette, which page and mode are shown, what is
 * selected, and references to the views that later updates fill in. A main-thread handler drives a
 * two-second refresh loop, and a single-thread executor runs background work one task at a time.
 * Small builder helpers convert dp to pixels, make rounded backgrounds, labels, spacers, cards,
 * buttons and styled spinners; each helper adds the view it builds to the parent it is given.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    internal val panel = Color.rgb(17, 31, 47)
    internal val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    private val gold = Color.rgb(243, 189, 104)
    private val box = Color.rgb(10, 23, 39)
    private val line = Color.rgb(25, 48, 78)

    /**
     * Runnables posted here run on the UI thread, so the tick can touch views directly.
     * Bound to the main looper, so tick and everything it calls run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread means submitted jobs run one after another, in the order they were
     * submitted.
     * A single thread runs jobs in the order they were queued, so a later refresh always finishes
     * after an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Built on first access with the application context, which lives longer than this activity.
     */
    private val store by lazy { LivePaperStore(applicationContext) }

    /**
     * The zone is attached because an Instant carries no calendar fields until it has one, and
     * this pattern needs date and time fields.
     * The US locale keeps ASCII digits in timestamps, whatever the device locale.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
        .withZone(LivePaperReportMath.zone)
    /**
     * Reset to 0 whenever a different account or intent is loaded.
     * Zero-based page index kept between renders; renderRows clamps it into 0..pages-1 on every
     * call, so a value left over from a longer list is pulled back into range.
     */
    private var page = 0
    private var method: String? = null
    private var startIfEmpty = false
    /**
     * Whether the summary card shows its sizing and fee details; flipped by the card's own button.
     */
    private var accountDetails = false
    /**
     * When true, filtered reads and sorts events by time_ms; otherwise it reads positions by
     * created_ms.
     * When true, rows are drawn as financial events and the signal jump and highlight are skipped.
     */
    private var eventsMode = false
    /**
     * When true, newAccount returns at once and shows no dialog; the code shown here only reads
     * it.
     */
    private var busy = false
    private var resumed = false
    private var setupPending = false
    private var setupShown = false
    /**
     * selectedId, loaded, choices, page and signature are overwritten together once an account is
     * created, so the next render works from one consistent state.
     */
    private var selectedId = ""
    /**
     * Matched against each row's signal_id or id; it is honoured only when eventsMode is false,
     * and is reset to empty at the end of every renderRows call.
     */
    private var signalId = ""
    /**
     * Starts as null and is set to an empty string just before a forced refresh when the user
     * applies the filter.
     * Signature of the last drawn daily report and rows; null until the first draw, so the first
     * non-forced call always draws.
     * Every navigation handler below clears this before calling render(true).
     */
    private var signature: String? = null
    private var accountId = ""

    private lateinit var root: LinearLayout
    private lateinit var sourceTitle: TextView
    private lateinit var summaryBox: LinearLayout
    private lateinit var rowsBox: LinearLayout
    private lateinit var dailyBox: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var state: TextView
    private lateinit var pauseButton: TextView
    /**
     * The last CSV written to the cache. It is read when the picker returns, and it is replaced
     * (and the old file deleted) on the next export.
     */
    private var exportFile: File? = null
    /**
     * Latest status object; `renderAccount` reads its "account", "positions" and "events" entries.
     */
    private var loaded: JSONObject? = null
    /**
     * Holds strategy names, not views, so the open or closed state outlives
     * dailyBox.removeAllViews.
     */
    private val expandedDaily = mutableSetOf<String>()
    private var choices = emptyList<JSONObject>()
    private lateinit var viewInput: Spinner
    private lateinit var strategyInput: Spinner
    private lateinit var dateInput: EditText
    private lateinit var allDates: CheckBox
    /**
     * Changed only on the UI thread. For example, with two jobs queued, the first to finish brings
     * this to 1 and busy stays true.
     */
    private var pendingJobs = 0
    /**
     * Uses the same zone as the formatter, so the starting day matches the dates it prints.
     */
    private var day: LocalDate? = LocalDate.now(LivePaperReportMath.zone)

    // Refreshes every two seconds while the activity is resumed.
    // Periodic quiet refresh while the screen is in the foreground.
    private val tick = object : Runnable {
        // The chain ends once the screen is paused. A quiet refresh is dropped while a job is
        // running, but the next tick is still scheduled.
        override fun run() {
            // The next run is scheduled only inside this check, so the loop ends on the first tick
            // after resumed turns false.
            if (resumed) {
                refresh(false)
                handler.postDelayed(this, 2_000)
            }
        }
    }

    /**
     * Multiplies by screen density and rounds; for example 14 dp at density 2.75 is 38.5, which
     * rounds to 39 px.
     */
    private fun dp(value: Int) = (resources.displayMetrics.density * value).roundToInt()

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    private fun label(
        value: String,
        size: Float = 14f,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.RIGHT
        setLineSpacing(dp(3).toFloat(), 1f)
        // Keeps the current font family and only switches it to bold.
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    private fun gap(parent: LinearLayout, height: Int = 8) {
        // A spacer one pixel wide whose height is given in dp.
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun card(parent: LinearLayout) = column().apply {
        background = shape(panel)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        // The card fills the parent's width and is already attached when returned.
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
    }

    private fun button(
        parent: LinearLayout,
        value: String,
        primary: Boolean = false,
        block: () -> Unit,
    ) = label(
        value = value,
        size = 14f,
        color = if (primary) bg else ink,
        bold = true,
    ).apply {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(12), dp(10), dp(12))
        // A primary button draws its text in the page background colour on teal, so the text reads
        // dark on a light fill.
        background = shape(if (primary) teal else Color.rgb(31, 48, 65))
        isClickable = true
        isFocusable = true
        setOnClickListener { block() }
        parent.addView(
            this,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) },
        )
    }

    /**
     * The overrides read straight from the captured list; getItem gives null when the position is
     * out of range.
     */
    private fun adapter(values: List<String>) =
        object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            override fun getCount() = values.size

            override fun getItem(position: Int) = values.getOrNull(position)

            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The closed spinner's row is styled again on every call, since a recycled
                // convertView may come back with other settings.
                return (super.getView(position, convertView, parent) as TextView).apply {
                    text = values.getOrElse(position) { "" }
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    minHeight = (resources.displayMetrics.density * 46).roundToInt()
                    setPadding(
                        (resources.displayMetrics.density * 14).roundToInt(),
                        (resources.displayMetrics.density * 10).roundToInt(),
                        (resources.displayMetrics.density * 14).roundToInt(),
                        (resources.displayMetrics.density * 10).roundToInt(),
                    )
                    setTextColor(ink)
                    textSize = 15f
                    background = GradientDrawable().apply {
                        setColor(panel)
                    }
                }
            }
        }.apply {
            // Open dropdown rows use the platform layout, because getView's styling covers only
            // the closed spinner.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun spinner(
        parent: LinearLayout,
        value: String,
        values: List<String>,
    ) = Spinner(this).apply {
        // The caption is added before the spinner, so it sits above the control in the parent.
        parent.addView(label(value, 12f, muted))
        adapter = adapter(values)
        setPopupBackgroundDrawable(shape(panel))
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

/*
 * Builds, entirely in code, a scrolling report screen for a simulated trading account. The screen
 * has an account card with a collapsible action list, a status line and a summary area, a
 * collapsible filter panel (date, all-days, strategy and list type), daily and row sections, and a
 * CSV export button. Each launch setting is read from the saved Bundle when one exists, and
 * otherwise from the launching Intent. onCreate ends with applyFilter and then a forced refresh.
 */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        window.statusBarColor = bg; window.navigationBarColor = bg
        // When there is no saved Bundle or no key, the value falls back to the Intent extra. A
        // missing extra becomes "" through orEmpty, so the lateinit field is always set.
        selectedId = saved?.getString("account_id") ?: intent.getStringExtra("account_id").orEmpty()
        signalId = saved?.getString("signal_id") ?: intent.getStringExtra("signal_id").orEmpty()
        // Once a saved Bundle exists, getBoolean returns false for a missing key instead of null,
        // so the Intent extra is never consulted after a restore. The same applies to
        // setupPending.
        startIfEmpty = saved?.getBoolean("start_if_empty") ?: intent.getBooleanExtra("start_if_empty", false)
        setupPending = saved?.getBoolean("setup_pending") ?: intent.getBooleanExtra("open_setup", false)
        // A fresh launch starts at page 0, and a restore with no "page" key also gives 0.
        page = saved?.getInt("page") ?: 0
        // The export file is kept only as a path string and rebuilt into a File here.
        exportFile = saved?.getString("export")?.let(::File)
        root = column().apply { setPadding(dp(16), dp(16), dp(16), dp(32)) }
        scroll = ScrollView(this).apply { setBackgroundColor(bg); isFillViewport = true; addView(root) }
        setContentView(scroll)
        button(root, "‹ بازگشت به بازار") { finish() }
        gap(root, 14)
        root.addView(label("گزارش معاملات فرضی", 25f, ink, true))
        gap(root)
        root.addView(label("خرید و فروش با قیمت زنده شبیه‌سازی می‌شود؛ سفارشی به صرافی ارسال نمی‌شود.", 13f, muted))
        gap(root, 12)

        val account = card(root)
        sourceTitle = label("در حال خواندن حساب…", 15f, teal, true); account.addView(sourceTitle)
        button(account, "تنظیم سرمایه و لات / حساب جدید", true, ::newAccount)
        // Starts hidden, and the button below toggles it between GONE and VISIBLE.
        val accountActions = column().apply { visibility = View.GONE; account.addView(this) }
        button(accountActions, "حساب‌های قبلی", block = ::chooseAccount)
        pauseButton = button(accountActions, "توقف حساب فعال", block = ::pauseAccount)
        button(accountActions, "گزارش بک‌تست") { startActivity(Intent(this, AccountReportActivity::class.java)) }
        button(accountActions, "آرشیو سیگنال‌ها (گزارش قدیمی R)") { startActivity(Intent(this, ReportsActivity::class.java)) }
        button(account, "مدیریت حساب و گزارش‌های دیگر") {
            accountActions.visibility = if (accountActions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        state = label("", 13f, muted); root.addView(state)
        gap(root)
        summaryBox = column(); root.addView(summaryBox)

        val filters = card(root)
        val filterOptions = column().apply { visibility = View.GONE }
        button(filters, "روز گزارش و فیلتر استراتژی") {
            filterOptions.visibility = if (filterOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        filters.addView(filterOptions)
        gap(filterOptions)
        filterOptions.addView(label("تاریخ میلادی YYYY-MM-DD · روز کاری به وقت تهران", 12f, muted))
        dateInput = EditText(this).apply {
            // Defaults to today's date in LivePaperReportMath.zone. LocalDate.toString gives the
            // YYYY-MM-DD form described by the label above.
            setText(saved?.getString("date") ?: LocalDate.now(LivePaperReportMath.zone).toString()); setTextColor(ink)
            isSingleLine = true; gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR
            inputType = InputType.TYPE_CLASS_DATETIME
        }
        filterOptions.addView(dateInput)
        allDates = CheckBox(this).apply {
            text = "تمام روزهای این حساب"; setTextColor(ink)
            // On a fresh launch, the box is checked when a signal id was passed. For example, a
            // non-blank signal_id opens the report across all days.
            isChecked = saved?.getBoolean("all") ?: signalId.isNotBlank()
            setOnCheckedChangeListener { _, on -> dateInput.isEnabled = !on }
        }
        // The listener was attached after isChecked was set, so it did not run for the initial
        // value. This line syncs the date field once.
        filterOptions.addView(allDates); dateInput.isEnabled = !allDates.isChecked
        // Position 0 is the "all" entry, so every spinner index is one more than its index in
        // LivePaperReportMath.strategies.
        strategyInput = spinner(filterOptions, "استراتژی", listOf("همه استراتژی‌ها") + LivePaperReportMath.strategies)
        strategyInput.setSelection(saved?.getInt("strategy") ?: 0)
        viewInput = spinner(filterOptions, "فهرست", listOf(
            "تمام پوزیشن‌ها و درخواست‌های ورود",
            "رویدادهای مالی و خروج جزئی"
        ))
        viewInput.setSelection(saved?.getInt("events") ?: 0)
        button(filterOptions, "نمایش گزارش") {
            // Only when applyFilter returns true does the screen return to the first page, clear
            // the signature, refresh and collapse the panel. Otherwise nothing changes.
            if (applyFilter()) { page = 0; signature = ""; refresh(force = true); filterOptions.visibility = View.GONE }
        }
        // Both boxes are created here but added to root only further down, below the two jump
        // buttons that scroll to them.
        dailyBox = column(); rowsBox = column()
        button(root, "دیدن خرید و فروش‌های ثبت‌شده") {
            // post defers the scroll until after layout, when rowsBox.top has its measured value.
            // The same holds for dailyBox below.
            scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
        }
        button(root, "سود و ضرر جداگانهٔ استراتژی‌ها") {
            scroll.post { scroll.smoothScrollTo(0, dailyBox.top) }
        }
        gap(root, 12)
        root.addView(dailyBox)
        root.addView(rowsBox)
        button(root, "خروجی CSV تمام ردیف‌های گزارش", block = ::export)
        gap(root, 14)
        // The initial applyFilter result is ignored, so the forced refresh runs either way.
        applyFilter(); refresh(force = true)
    }

/*
 * Shows the saved report of one paper-trading account and lets the user switch accounts, pause the
 * active one or be sent into setup. Store reads and the controller stop run one at a time on a
 * background executor, and their results are posted back to the main thread through ui. runWork
 * counts jobs in flight, and busy stays true until every queued job has finished. The setup dialog
 * waits for busy to clear. While the screen is resumed, a 2-second tick reloads the report
 * quietly.
 */
    override fun onResume() {
        super.onResume()
        resumed = true
        // Posting right away gives an immediate refresh on resume.
        handler.post(tick)
    }

    override fun onPause() {
        resumed = false
        // Removing the pending tick stops a second chain from starting on the next resume, which
        // would double the refresh rate.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Interrupts any running job. Results it posts later are dropped by ui's finishing and
        // destroyed check.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("start_if_empty", startIfEmpty)
        out.putBoolean("setup_pending", setupPending)
        out.putString("account_id", selectedId)
        out.putString("signal_id", signalId)
        out.putInt("page", page)
        out.putString("date", dateInput.text.toString())
        out.putBoolean("all", allDates.isChecked)
        out.putInt("strategy", strategyInput.selectedItemPosition)
        out.putInt("events", viewInput.selectedItemPosition)
        // Stored as null when no export file exists.
        out.putString("export", exportFile?.absolutePath)
        super.onSaveInstanceState(out)
    }

    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        setIntent(next)
        startIfEmpty = next.getBooleanExtra("start_if_empty", false)
        setupPending = next.getBooleanExtra("open_setup", false)
        // Cleared so that a new intent asking for setup can open it again.
        setupShown = false
        selectedId = next.getStringExtra("account_id") ?: ""
        signalId = next.getStringExtra("signal_id") ?: ""
        // Opening a specific signal resets the filters so it is visible.
        if (signalId.isNotBlank()) {
            allDates.isChecked = true
            viewInput.setSelection(0)
            strategyInput.setSelection(0)
        }
        // If the date is invalid, a toast is shown and the previous day, method and eventsMode
        // stay in effect.
        applyFilter()
        page = 0
        signature = ""
        refresh(true)
    }

    /**
     * When skipIfBusy is set and a job is pending, the work is silently dropped. A failure shows
     * its message in red, or a fixed fallback text if there is none.
     */
    private fun runWork(message: String = "", skipIfBusy: Boolean = false, work: () -> Unit) {
        if (skipIfBusy && busy) return
        pendingJobs++
        busy = true
        if (message.isNotBlank()) {
            state.text = message
            state.setTextColor(muted)
        }
        executor.execute {
            try {
                work()
            } catch (e: Exception) {
                ui {
                    state.text = e.message ?: "خواندن یا ذخیره حساب ناموفق بود"
                    state.setTextColor(red)
                }
            } finally {
                // The count drops on the UI thread after work's own ui posts, so setup is checked
                // only after the job's results are applied.
                ui {
                    pendingJobs--
                    busy = pendingJobs > 0
                    maybeOpenSetup()
                }
            }
        }
    }

    /**
     * Runs once no job is pending, so the dialog never opens in the middle of a load. setupShown
     * keeps it from reopening until the next intent.
     */
    private fun maybeOpenSetup() {
        if (setupPending && !busy && !setupShown) {
            setupPending = false
            setupShown = true
            newAccount()
        }
    }

    private fun ui(block: () -> Unit) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                block()
            }
        }
    }

    private fun refresh(force: Boolean) {
        // Captured before the job starts, so a selection made while it is queued does not change
        // which account this job reads.
        val requested = selectedId
        runWork(if (force) "در حال خواندن گزارش ذخیره‌شده…" else "", !force) {
            val accounts = store.accountList()
            // Fall back to the current account, then to the first saved one.
            val id = requested.ifBlank { store.current()?.optString("id").orEmpty().ifBlank { accounts.firstOrNull()?.optString("id").orEmpty() } }
            val report = if (id.isNotBlank()) store.report(id) else null
            ui {
                choices = accounts
                selectedId = id
                loaded = report
                render(force)
                // Asks for setup only when there is no report, the feed is not in demo mode, and
                // at least one market has a positive bid and is fresh and not demo. If the market
                // is not ready, startIfEmpty stays set and a later refresh tries again.
                if (startIfEmpty && report == null && !FeedState.demo && LivePaperReportMath.objects(FeedState.snapshot?.optJSONArray("markets")).any { (it.optJSONObject("quote")?.optDouble("bid", 0.0) ?: 0.0) > 0.0 && it.optBoolean("fresh") && !it.optBoolean("demo") }) {
                    startIfEmpty = false
                    setupPending = true
                } else if (report != null) {
                    startIfEmpty = false
                }
            }
        }
    }

    private fun applyFilter(): Boolean {
        return try {
            day = if (allDates.isChecked) null else LocalDate.parse(normalize(dateInput.text.toString()))
            // Position 0 gives index -1, so method is null. Position 2 selects strategies[1].
            method = LivePaperReportMath.strategies.getOrNull(strategyInput.selectedItemPosition - 1)
            eventsMode = viewInput.selectedItemPosition == 1
            true
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "تاریخ را به شکل 2026-09-26 وارد کنید",
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    private fun chooseAccount() {
        // Ignored while a job is pending, so the list cannot be stale.
        if (busy) return
        if (choices.isEmpty()) {
            Toast.makeText(this, "هنوز حسابی ایجاد نشده است", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = choices.map { accountName(it) }
        AlertDialog.Builder(this)
            .setTitle("حساب‌های ذخیره‌شده")
            .setItems(labels.toTypedArray()) { _, which ->
                selectedId = choices[which].optString("id")
                // Clearing the signal drops the focus set by an intent.
                signalId = ""
                page = 0
                signature = ""
                refresh(true)
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    private fun pauseAccount() {
        val report = loaded ?: return
        val account = report.optJSONObject("account") ?: return
        // Only an ACTIVE account can be paused. Any other state returns without a dialog.
        if (account.optString("state") != "ACTIVE") return
        AlertDialog.Builder(this)
            .setTitle("توقف حساب تمرینی")
            .setMessage("ورود تازه متوقف می‌شود. پوزیشن باز با آخرین قیمت معتبر نگه داشته می‌شود و نتیجه ادامه آن نامشخص خواهد بود؛ سود یا ضرر خروج ساخته نمی‌شود. برای ادامه، حساب جدید بسازید.")
            .setNegativeButton("انصراف", null)
            .setPositiveButton("توقف و حفظ سوابق") { _, _ ->
                runWork("در حال توقف…") {
                    LivePaperController.stop(applicationContext)
                    // selectedId is read on the worker thread when the job runs, after the stop
                    // has finished.
                    val report = store.report(selectedId)
                    ui {
                        loaded = report
                        signature = ""
                        render(true)
                    }
                }
            }
            .show()
    }

    private fun render(force: Boolean) {
        try {
            renderAccount(force)
        } catch (e: Exception) {
            summaryBox.removeAllViews()
            dailyBox.removeAllViews()
            rowsBox.removeAllViews()
            signature = ""
            state.text = "خواندن گزارش کامل نشد: ${e.message ?: "داده حساب معتبر نیست"}"
            state.setTextColor(red)
        }
    }

/*
 * Renders a live paper-trading account screen from a JSON status object held in `loaded`.
 * `renderAccount` is the entry point: with no account it clears the screen and shows a setup hint.
 * Otherwise it sets the pause button and a status line, then rebuilds the summary card on every
 * call. The daily report and row lists are redrawn only when a signature string changes or the
 * caller forces it. `renderSummary` builds the summary card and calls itself again when its
 * details toggle is pressed.
 */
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
        val rowVersion = positions.fold(1L) { value, row ->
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
                31L * part + row.optString(key).hashCode()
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
        card.addView(label("آخرین ارتباط معتبر: ${time(account.optLong("last_received_ms"))}", 12f, muted))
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

/*
 * Builds a Persian-language report screen for a live paper-trading account. renderDaily rebuilds
 * the daily profit and loss box from precomputed rows, and filtered picks positions or events for
 * a list. Both read the shared method filter (a strategy name, or null for all) and day (a date,
 * or null for all days). eventsMode chooses which list filtered reads. expandedDaily records which
 * strategy cards have their details open, so a rebuild keeps them open.
 */
    private fun metric(parent: LinearLayout, title: String, value: String, color: Int = ink) {
        parent.addView(label(title, 12f, muted))
        parent.addView(label(value, 23f, color, true))
        gap(parent, 10)
    }
    /**
     * Clears and refills dailyBox each call, so it can be called again after method or day
     * changes.
     */
    private fun renderDaily(account: JSONObject, rows: List<LivePaperReportMath.Daily>) {
        dailyBox.removeAllViews()
        val settings = account.getJSONObject("settings")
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

/*
 * Fills rowsBox with one page of account rows, drawn either as financial events or as positions
 * and entry requests depending on eventsMode, and then adds page navigation controls below them.
 * renderRows narrows the two input lists through filtered and splits the result into pages of 30
 * rows. It uses the shared page field, which keeps its value between calls. A pending signalId
 * moves the list to the page holding that signal, highlights its card and scrolls to it, and is
 * cleared after one render. Navigation handlers change page, clear signature and call
 * render(true), then scroll back to the top of the list.
 */
    /**
     * rowsBox and scroll are lateinit and read here, so both must be assigned before the first
     * call; getJSONObject throws JSONException if the account has no settings object.
     */
    private fun renderRows(
        account: JSONObject,
        positions: List<JSONObject>,
        events: List<JSONObject>
    ) {
        // Clearing first means each call rebuilds the whole list, so repeated renders never stack
        // duplicate cards.
        rowsBox.removeAllViews()
        val all = filtered(positions, events)
        val unit = account.getJSONObject("settings").optString("currency")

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

/*
 * Exports a loaded account snapshot as a full CSV file, in one of three layouts: positions,
 * financial events or per-strategy results. export asks which layout to write and builds the file
 * in the cache directory as background work through runWork. It then opens a create-document
 * picker with request code 710, and onActivityResult copies the cached file to the place the user
 * chose. exportFile links these two steps, so the picker result is only useful after export has
 * stored the file. Every cell goes through csv for quoting.
 */
    /**
     * Returns without showing anything when no report has been loaded yet.
     */
    private fun export() {
        val report = loaded ?: return
        val activity = this
        AlertDialog.Builder(this).setTitle("خروجی تمام ردیف‌های مطابق فیلتر").setItems(
            arrayOf("پوزیشن‌ها و درخواست‌های ورود", "رویدادهای مالی", "نتایج هر استراتژی")
        ) { _, type ->
            val selectedDay = day
            // The day and strategy filters are copied when the item is tapped, so the background
            // work uses the filters that were chosen at that moment.
            val selectedMethod = method
            activity.runWork("در حال آماده‌سازی خروجی کامل…") {
                val account = report.getJSONObject("account")
                val fullPositions = LivePaperReportMath.objects(report.optJSONArray("positions"))
                val fullEvents = LivePaperReportMath.objects(report.optJSONArray("events"))
                // The millisecond timestamp gives each export its own file name, which is also
                // offered as the default title in the picker.
                val file = File(activity.cacheDir, "Rasad-live-account-${System.currentTimeMillis()}.csv")
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192).use { writer ->
                    // UTF-8 byte order mark so spreadsheet apps detect the encoding
                    writer.write("\uFEFF")
                    // Writes one row: each value is quoted by csv, values are joined by commas,
                    // then a newline is added.
                    fun line(values: List<String>) {
                        writer.write(values.joinToString(",") { activity.csv(it) })
                        writer.newLine()
                    }

                    val commonColumns = listOf("account_id", "market_key", "timeframe_minutes", "currency", "initial_capital", "contract_size", "leverage")
                    val common = account.getJSONObject("settings").let {
                        // These account values open every data row, in the same order as
                        // commonColumns; timeframe_minutes falls back to 1 when it is missing.
                        listOf(account.optString("id"), account.optString("market_key"), account.optInt("timeframe_minutes", 1).toString(), it.optString("currency"), it.optString("initial_capital"), it.optString("contract_size"), it.optString("leverage"))
                    }
                    // type is the index of the tapped item: 0 means positions, 1 means events, 2
                    // means strategy results.
                    if (type == 2) {
                        line(commonColumns + listOf("day_tehran", "strategy", "entries", "closed", "wins", "losses", "rejected", "closed_profit", "closed_loss", "closed_profit_percent", "closed_loss_percent", "cash_profit", "cash_loss", "cash_net", "cash_profit_percent", "cash_loss_percent", "cash_net_percent"))
                        val capital = LivePaperReportMath.amount(account.getJSONObject("settings"), "initial_capital")
                        val summaries = LivePaperReportMath.summarize(fullPositions, fullEvents, selectedDay).filter { selectedMethod == null || it.strategy == selectedMethod }
                        summaries.forEach {
                            // Percent columns divide by the initial capital; for example, a net of
                            // 250 with a capital of 10000 gives 2.5. When no day is selected, the
                            // day column reads ALL.
                            line(common + listOf(selectedDay?.toString() ?: "ALL", it.strategy, it.entries.toString(), it.closed.toString(), it.wins.toString(), it.losses.toString(), it.rejected.toString(), it.closedProfit.toString(), it.closedLoss.toString(), (it.closedProfit / capital * 100).toString(), (it.closedLoss / capital * 100).toString(), it.cashProfit.toString(), it.cashLoss.toString(), it.net.toString(), (it.cashProfit / capital * 100).toString(), (it.cashLoss / capital * 100).toString(), (it.net / capital * 100).toString()))
                        }
                    } else {
                        val baseColumns = if (type == 0) listOf("id", "signal_id", "strategy", "side", "status", "created_ms", "trigger_ms", "finished_ms", "entry", "stop", "tp1", "tp2", "lots", "remaining_lots", "fill_reference", "exit_reference", "gross_pnl", "fees", "financing", "net_pnl", "floating_pnl", "valuation_ms", "rejection") else listOf("time_ms", "position_id", "strategy", "type", "side", "lots", "price", "gross_pnl", "fee", "financing", "net_cash", "cash_change", "reason")
                        // Only event rows carry a snapshot of the account after the event; its
                        // fields get the after_ prefix in the header.
                        val snapshotColumns = if (type == 1) listOf("balance", "equity", "used_margin", "free_margin", "margin_level", "floating_pnl", "cash", "open_positions") else emptyList()
                        line(commonColumns + baseColumns + snapshotColumns.map { "after_$it" })
                        // Positions are matched to the day with positionMatches, and events by
                        // their time_ms; the strategy filter applies to both.
                        val rows = (if (type == 0) fullPositions else fullEvents).filter {
                            (selectedMethod == null || it.optString("strategy") == selectedMethod) && if (type == 0) LivePaperReportMath.positionMatches(it, selectedDay) else LivePaperReportMath.matches(it.optLong("time_ms"), selectedDay)
                        }
                        // JSON nulls and missing keys become empty cells, and so does a missing
                        // snapshot object, so every row keeps the header's column count.
                        rows.forEach { row ->
                            line(common + baseColumns.map { column -> if (row.isNull(column)) "" else row.opt(column)?.toString().orEmpty() } + snapshotColumns.map { column -> row.optJSONObject("snapshot")?.takeIf { !it.isNull(column) }?.opt(column)?.toString().orEmpty() })
                        }
                    }
                }
                activity.ui {
                    // The previous file is deleted only when it sits directly in cacheDir.
                    exportFile?.takeIf { it.parentFile == activity.cacheDir }?.delete()
                    exportFile = file
                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        setType("text/csv")
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_TITLE, file.name)
                    }, 710)
                }
            }
        }.setNegativeButton("انصراف", null).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 710 && resultCode == RESULT_OK) {
            val destination = data?.data ?: return
            val file = exportFile ?: return
            runWork("در حال ذخیره CSV…") {
                // When the content resolver returns no stream, error throws with a message that
                // the destination could not be opened, and the success text is not shown.
                contentResolver.openOutputStream(destination)?.use { output -> FileInputStream(file).use { it.copyTo(output) } } ?: error("فایل مقصد باز نشد")
                ui {
                    state.text = "خروجی کامل CSV ذخیره شد"
                    state.setTextColor(teal)
                }
            }
        }
    }

    // Quotes a CSV cell; values that a spreadsheet could read as a formula get an apostrophe prefix
    private fun csv(raw: String): String {
        // Prefixes an apostrophe to text starting with =, @, tab or carriage return. A leading +
        // or - is prefixed only when the text is not a number, so "-5" stays as it is but "-abc"
        // becomes "'-abc".
        val safe = if ((raw.startsWith("=") || raw.startsWith("@") || raw.startsWith("\t") || raw.startsWith("\r")) || ((raw.startsWith("+") || raw.startsWith("-")) && raw.toDoubleOrNull() == null)) "'$raw" else raw
        // Doubles inner quotes and wraps the cell in quotes, so a"b is written as "a""b".
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    /**
     * Maps a source key to its Persian display name; any other key is returned unchanged.
     */
    private fun sourceName(key: String) = when (key) {
        "trendo" -> "ترندو"
        "binance" -> "بایننس"
        "mt5" -> "متاتریدر ۵"
        "nobitex" -> "نوبیتکس"
        else -> key
    }

/*
 * Turns account JSON objects into Persian display strings and colors for an Activity. accountName
 * builds a three-line summary from an account's settings, market key, timeframe, state and
 * creation time. num, signed, number and money share one number format. num drops trailing zeros
 * and shows a dash for missing or non-finite values. status, eventName and reason map code strings
 * to Persian labels; unknown codes pass through unchanged. Times are rendered in
 * LivePaperReportMath.zone.
 */
    private fun accountName(account: JSONObject): String {
        // A missing settings object becomes empty, so optDouble yields NaN (shown as a dash by
        // num) and optString yields an empty string.
        val settings = account.optJSONObject("settings") ?: JSONObject()
        val key = account.optString("market_key")
        // The key is split at its first colon, so "X:Y" gives source X and label Y. With no colon,
        // both halves are the whole key.
        val symbol = key.substringAfter(':')
        val src = sourceName(key.substringBefore(':'))
        val tf = timeframe(account.optInt("timeframe_minutes", 1))
        // Any mode other than exactly "SPOT", including a missing one, is labelled leveraged.
        val mode = if (settings.optString("mode") == "SPOT") "نقدی" else "اهرم‌دار"
        // A non-ACTIVE state wins over awaiting_quote.
        val state = when {
            account.optString("state") != "ACTIVE" -> "متوقف"
            account.optBoolean("awaiting_quote") -> "منتظر قیمت"
            else -> "فعال"
        }
        return "$symbol · $src · $tf\n${num(settings.optDouble("initial_capital"))} ${settings.optString("currency")} · $mode · $state" +
                "\nایجاد: ${time(account.optLong("created_ms"))}"
    }

    private fun num(value: Double, digits: Int = 2) =
            if (!value.isFinite()) "—" else {
                // Values within 1e-10 of zero are forced to 0.0 so they never print as a negative
                // zero. Trailing zeros and then the dot are stripped, e.g. "100.00" becomes "100"
                // and "1,234.50" becomes "1,234.5".
                String.format(Locale.US, "%,.${digits}f", if (abs(value) < 1e-10) 0.0 else value)
                        .trimEnd('0').trimEnd('.').ifBlank { "0" }
            }

    /**
     * Only positive values get a plus sign; negatives already carry their own minus.
     */
    private fun signed(value: Double) = if (value > 0) "+${num(value)}" else num(value)
    /**
     * Shows a dash whenever LivePaperReportMath.finite returns null for the key.
     */
    private fun number(row: JSONObject, key: String, digits: Int = 2) =
            LivePaperReportMath.finite(row, key)?.let { num(it, digits) } ?: "—"
    private fun money(row: JSONObject, key: String, unit: String) =
            "${number(row, key)} $unit"
    /**
     * Zero and NaN both fall to the neutral ink color, since NaN fails both comparisons.
     */
    private fun tint(value: Double) = when {
        value > 0 -> teal
        value < 0 -> red
        else -> ink
    }

    /**
     * Zero or negative times, including a missing created_ms read as 0, show a dash.
     */
    private fun time(ms: Long) =
            if (ms > 0) formatter.format(Instant.ofEpochMilli(ms)) else "—"

    /**
     * Only 60 and 240 get hour labels; any other count, such as 1440, is shown in minutes.
     */
    private fun timeframe(minutes: Int) = when (minutes) {
        60 -> "۱ ساعت"
        240 -> "۴ ساعت"
        else -> "$minutes دقیقه"
    }

    // Maps Persian and Arabic digits and separators to ASCII and drops grouping commas.
    private fun normalize(value: String) = value.map {
        // Each digit maps by its offset from its zero, so '۵' becomes '5'; e.g. "۱٬۲۳۴٫۵" becomes
        // "1234.5".
        when (it) {
            in '۰'..'۹' -> '0' + (it - '۰')
            in '٠'..'٩' -> '0' + (it - '٠')
            '٫' -> '.'
            '−' -> '-'
            '٬', ',' -> null
            else -> it
        }
    }.filterNotNull().joinToString("").trim()

    private fun status(value: String) = when (value) {
        "ACTIVE" -> "پوزیشن باز"
        "WAITING" -> "در انتظار قیمت ورود"
        "TP2" -> "بسته‌شده در هدف دوم"
        "TP1" -> "خروج جزئی در هدف اول"
        "STOP_AFTER_TP1" -> "حد ضرر پس از خروج جزئی"
        "STOP" -> "بسته‌شده با حد ضرر"
        "STOP_OUT" -> "خروج اجباری مارجین"
        "REJECTED" -> "ورود ردشده"
        "CANCELLED" -> "ورود لغو شده"
        "EXPIRED" -> "مهلت ورود تمام شده"
        "MISSED" -> "ورود از دست رفته"
        "DATA_GAP", "DATA_GAP_OPEN" -> "نتیجه نامشخص به علت وقفه داده"
        else -> value
    }

    /**
     * Codes not listed here go through status, so position outcomes such as DATA_GAP still get a
     * label.
     */
    private fun eventName(value: String) = when (value) {
        "ENTRY" -> "معامله فرضی انجام شد"
        "REJECTED" -> "رد ورود"
        "TP1" -> "خروج جزئی"
        "TP2" -> "خروج در هدف دوم"
        "STOP_AFTER_TP1" -> "حد ضرر پس از خروج جزئی"
        "STOP" -> "حد ضرر"
        "STOP_OUT" -> "خروج اجباری"
        "MARGIN_CALL" -> "هشدار مارجین"
        "FINANCING" -> "هزینه / اعتبار نگهداری"
        "ACCOUNT_FROZEN" -> "توقف حساب"
        "ACCOUNT_DATA_GAP" -> "وقفه داده؛ انتظار اتصال بدون پوزیشن باز"
        else -> status(value)
    }

    /**
     * Several codes share one message, e.g. USER_PAUSED and USER_STOP.
     */
    private fun reason(value: String) = when (value) {
        "SPREAD_OR_ENTRY_DRIFT" -> "اسپرد یا فاصله قیمت از ورود مجاز بیشتر است"
        "FEED_DISCONNECTED", "DATA_GAP" -> "وقفه در دریافت قیمت؛ نتیجه بعد از وقفه معلوم نیست"
        "QUOTE_RECEIVE_GAP" -> "وقفه در دریافت قیمت؛ نتیجه بعد از وقفه معلوم نیست"
        "PROCESS_RESTART" -> "برنامه دوباره آغاز شده و پیوستگی قیمت تأیید نشده است"
        "PROCESSING_DELAY" -> "قیمت با تأخیر برای محاسبه حساب رسیده است"
        "DEMO_DATA" -> "قیمت دریافتی نمونه آموزشی است"
        "SIGNAL_NOT_OBSERVED_WHILE_WAITING" -> "سیگنال در زمان معتبرِ انتظار برای ورود دریافت نشد"
        "TIMEFRAME_CHANGED" -> "تایم‌فریم بازار تغییر کرده است"
        "SOURCE_CHANGED" -> "منبع یا نماد بازار تغییر کرده است"
        "MARKET_CHANGED" -> "منبع یا نماد بازار تغییر کرده است"
        "MARKET_NOT_WATCHED" -> "نماد حساب دیگر در فهرست رصد نیست"
        "MAX_POSITIONS" -> "حداکثر تعداد پوزیشن باز"
        "INSUFFICIENT_CASH" -> "وجه نقد کافی نیست"
        "INSUFFICIENT_MARGIN" -> "مارجین آزاد کافی نیست"
        "VOLUME_ABOVE_MAX" -> "حجم بیشتر از حداکثر مجاز"
        "VOLUME_BELOW_MIN" -> "حجم کمتر از حداقل مجاز"
        "STOP_OUT_AT_ENTRY" -> "سطح مارجین ورود کمتر از حد مجاز است"
        "USER_PAUSED" -> "توقف به درخواست شما"
        "USER_STOP" -> "توقف به درخواست شما"
        "NEW_ACCOUNT_CREATED" -> "حساب جدیدی ایجاد شده است"
        "SPOT_SHORT_NOT_ALLOWED" -> "در حساب نقدی، فروش استقراضی انجام نمی‌شود"
        "INVALID_FILL" -> "قیمت اجرای ورود معتبر نیست"
        "INVALID_SLIPPAGE" -> "لغزش قیمت معتبر نیست"
        "QUOTE_TIME_REVERSED" -> "ترتیب زمانی قیمت منبع معتبر نیست"
        "STORAGE_ERROR" -> "ذخیره سوابق ناموفق بود؛ حساب متوقف شد"
        else -> value
    }

/*
 * Shows a dialog form for starting a paper trading account on one live market taken from the
 * FeedState snapshot. Each input is registered by newAccountInput into a shared map keyed by field
 * name and backed by a preferences file. Choosing a market runs newAccountSelectMarket, which
 * receives the currency, contract, mode and notice views so it can refresh them. The positive
 * button hands every part of the form to startNewAccount.
 */
    // Builds the form for a new paper account; without a real live market it only offers a way back to the market screen.
    private fun newAccount() {
        if (busy) return
        // Keeps only markets whose "key" is non-blank and that are not flagged demo, so sample
        // feeds are never offered.
        val markets = LivePaperReportMath.objects(FeedState.snapshot?.optJSONArray("markets")).filter { !it.optString("key").isBlank() && !it.optBoolean("demo") }
        // If no usable market is left, or the feed as a whole is in demo mode, an alert appears
        // instead of the form. Its positive button finishes this activity, and its negative button
        // only closes the alert.
        if (markets.isEmpty() || FeedState.demo) {
            AlertDialog.Builder(this).setTitle("قیمت زنده لازم است")
                .setMessage("در صفحه بازار، منبع و نماد را متصل کنید؛ سپس سرمایه و لات را تعیین کنید.")
                .setPositiveButton("بازگشت به بازار") { _, _ -> finish() }.setNegativeButton("بستن", null).show()
            return
        }
        // This preferences file is passed to every input and to startNewAccount, so they share one
        // store for form values.
        val preferences = getSharedPreferences("rasad_live_account_form", MODE_PRIVATE)
        val form = column().apply { setPadding(dp(18), dp(12), dp(18), dp(20)); setBackgroundColor(bg) }
        // Each entry uses the symbol, or the key if the symbol is blank, followed by the source
        // name taken from the key's text before ':'. For example, key "src:BTC" with a blank
        // symbol becomes "src:BTC · " plus sourceName("src").
        val choice = spinner(
            form,
            "نماد و منبع",
            markets.map { "${it.optString("symbol").ifBlank { it.optString("key") }} · ${sourceName(it.optString("key").substringBefore(':'))}"}
        )
        // Preselects the feed's current market. indexOfFirst returns -1 when nothing matches, and
        // that is raised to 0, so the first market is chosen instead.
        choice.setSelection(markets.indexOfFirst { it.optString("key") == FeedState.selected }.coerceAtLeast(0))
        val marketNotice = label("", 13f, teal, bold = true)
        form.addView(marketNotice)
        gap(form)
        // A linked map keeps fields in insertion order, and the same instance reaches both
        // newAccountSelectMarket and startNewAccount.
        val values = linkedMapOf<String, EditText>()
        newAccountInput(this, preferences, values, form, "capital", "سرمایه اولیه دلخواه", "1000")
        // The currency field is kept apart because each market selection receives it alongside
        // knownCurrency.
        val currencyOverride = newAccountInput(this, preferences, values, form, "currency", "واحد حساب", "", false, false)
        newAccountInput(this, preferences, values, form, "fixed", "حجم هر معامله، لات", "0.1")
        val mode = spinner(
            form,
            "نوع حساب",
            listOf("نقدی (Spot)، خرید با پول موجود", "اهرم\u200cدار، خرید و فروش")
        )
        // Kept so the mode listener can enable the field and rewrite its value.
        val leverage = newAccountInput(this, preferences, values, form, "leverage", "اهرم انتخابی؛ ۱۰۰ یعنی ۱:۱۰۰", "100")
        // Hidden until advancedButton is checked. Its fields still sit in values, so hiding them
        // does not drop them.
        val advanced = column().apply { visibility = View.GONE }
        val advancedButton = CheckBox(this).apply {
            text = "اندازه قرارداد، هزینه\u200cها و تنظیمات پیشرفته"
            setTextColor(teal)
        }
        form.addView(advancedButton)
        form.addView(advanced)
        advancedButton.setOnCheckedChangeListener { _, checked -> advanced.visibility = if (checked) View.VISIBLE else View.GONE }
        // The contract field, contractNotice and confirmContract are all handed to the
        // market-selection code, which keeps them consistent with the chosen market.
        val contract = newAccountInput(this, preferences, values, advanced, "contract", "تعداد واحد دارایی در هر لات", "", false)
        val contractNotice = label("", 12f, gold); advanced.addView(contractNotice)
        val confirmContract = CheckBox(this).apply {
            text = "واحد حساب و اندازه قرارداد مطابق نماد است"
            setTextColor(gold); textSize = 12f
        }
        advanced.addView(confirmContract)
        newAccountInput(this, preferences, values, advanced, "fee", "کارمزد فرضی هر سمت، درصد ارزش معامله", "0.1")
        newAccountInput(this, preferences, values, advanced, "slippage", "لغزش قیمت هر اجرا", "0")
        newAccountInput(this, preferences, values, advanced, "positions", "حداکثر پوزیشن باز هم\u200cزمان", "10")
        newAccountInput(this, preferences, values, advanced, "min", "حداقل لات", "0.001")
        newAccountInput(this, preferences, values, advanced, "step", "گام لات", "0.001")
        newAccountInput(this, preferences, values, advanced, "max", "حداکثر لات هر پوزیشن", "1000000")
        newAccountInput(this, preferences, values, advanced, "call", "هشدار سطح مارجین، درصد", "100")
        newAccountInput(this, preferences, values, advanced, "stopout", "استاپ\u200cاوت، درصد", "50")
        newAccountInput(this, preferences, values, advanced, "longswap", "نگهداری خرید به ازای لات / روز؛ منفی یعنی هزینه", "0")
        newAccountInput(this, preferences, values, advanced, "shortswap", "نگهداری فروش به ازای لات / روز؛ منفی یعنی هزینه", "0")
        advanced.addView(label("اسپرد از قیمت دریافتی محاسبه می\u200cشود. کارمزد، اهرم و نگهداری مطابق تنظیمات این فرم هستند؛ از حساب واقعی شما خوانده نمی\u200cشوند. نگهداری در نیمه\u200cشب تهران ثبت می\u200cشود.", 12f, muted))
        val costs = label("", 12f, muted)
        form.addView(costs)
        form.addView(label("همه استراتژی\u200cها روی همین نماد و تایم\u200cفریم ثبت می\u200cشوند. با ساخت حساب جدید، حساب قبلی متوقف می\u200cشود و سوابق آن باقی می\u200cماند.", 12f, muted))
        gap(form)
        val errorLabel = label("", 13f, red); form.addView(errorLabel)
        // Currency last applied to the form, shared by every market selection.
        val knownCurrency = Ref.ObjectRef<String?>()
        // In spot mode, position 0, leverage is disabled and forced to "1". In leveraged mode,
        // position 1, a blank value or "1" becomes "100", while a custom value such as 50 is left
        // as it is.
        val modeListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                leverage.isEnabled = position == 1
                if (position != 1) leverage.setText("1")
                else if (leverage.text.toString().trim().let { it.isBlank() || it == "1" }) leverage.setText("100")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Every market selection reruns newAccountSelectMarket with the whole set of form views,
        // preferences and values.
        choice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                newAccountSelectMarket(markets, choice, knownCurrency, currencyOverride, marketNotice, this@LiveAccountActivity, contract, contractNotice, mode, confirmContract, advancedButton, costs, values, preferences)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        mode.onItemSelectedListener = modeListener
        // Called directly so the notices, contract and currency match the preselected market
        // before the dialog first appears.
        newAccountSelectMarket(markets, choice, knownCurrency, currencyOverride, marketNotice, this, contract, contractNotice, mode, confirmContract, advancedButton, costs, values, preferences)
        val scroll = ScrollView(this).apply { addView(form) }
        // Both buttons are built with null listeners. The positive one gets its real listener in
        // setOnShowListener, because its button only exists once the dialog is shown.
        val dialog = AlertDialog.Builder(this).setTitle("شروع حساب فرضی").setView(scroll)
            .setNegativeButton("انصراف", null).setPositiveButton("شروع ثبت خرید و فروش", null).create()
        dialog.setOnShowListener {
            // Replacing the click listener keeps AlertDialog from dismissing on its own, so
            // closing is left to startNewAccount, which receives the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                startNewAccount(confirmContract, currencyOverride, mode, markets, choice, preferences, dialog, this@LiveAccountActivity, errorLabel, scroll, values, form, view)
            }
        }
        dialog.show()
    }

/*
 * Builds and drives a form for creating a live paper account. newAccountInput adds a labelled
 * EditText to a parent layout and registers it in a shared field map under its preference key.
 * newAccountSelectMarket fills the currency, contract size, volume bounds and mode from the market chosen in
 * the spinner. startNewAccount reads every field back through readNumber, builds and validates
 * AccountSettings, saves the inputs, starts the account in background work and then refreshes the
 * activity state on the UI thread. Every key later read with getValue must first have been
 * registered by newAccountInput, or getValue throws.
 */
    companion object {
        /**
         * The label is added before the field so it sits above it. The EditText is the returned
         * value. If a key is registered twice, the map keeps only the later field, while both
         * views stay in the parent.
         */
        private fun newAccountInput(activity: LiveAccountActivity, prefs: SharedPreferences, fields: LinkedHashMap<String, EditText>, parent: LinearLayout, key: String, title: String, default: String, persist: Boolean = true, numeric: Boolean = true) = activity.run {
            parent.addView(label(title, 12f, muted))
            EditText(activity).apply {
                // When persist is false the stored value is ignored and the default is always
                // shown. When it is true, getString falls back to the default if the key was never
                // saved.
                setText(if (persist) prefs.getString(key, default) else default)
                contentDescription = title; setTextColor(ink); setHintTextColor(muted)
                // Text direction is forced left-to-right, so numbers and symbols keep their order
                // whatever the layout direction is.
                isSingleLine = true; gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR
                inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT
                parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }.also { fields[key] = it }
        }

        /**
         * Fallback chain: the market's timeframe_minutes, then the snapshot's, then the value
         * saved in the "rasad" preferences, then 1. For example, a market without the key and a
         * null snapshot give the saved value, or 1. The spinner position must be a valid index
         * into markets.
         */
        private fun selectedTimeframe(markets: List<JSONObject>, marketChoice: Spinner, activity: LiveAccountActivity): Int {
            val market = markets[marketChoice.selectedItemPosition]
            return market.optInt("timeframe_minutes", FeedState.snapshot?.optInt("timeframe_minutes", activity.getSharedPreferences("rasad", Context.MODE_PRIVATE).getInt("timeframe_minutes", 1)) ?: 1)
        }

        internal fun newAccountSelectMarket(markets: List<JSONObject>, marketChoice: Spinner, knownCurrency: Ref.ObjectRef<String?>, currency: EditText, hint: TextView, activity: LiveAccountActivity, contract: EditText, contractHint: TextView, mode: Spinner, confirm: CheckBox, toggle: CheckBox, costs: TextView, fields: LinkedHashMap<String, EditText>, prefs: SharedPreferences) {
            val market = markets[marketChoice.selectedItemPosition]
            // Takes the uppercased symbol, or else the text after the first colon of the key. For
            // example, "binance:btcusdt" gives "BTCUSDT". A key without a colon is used whole.
            val code = market.optString("symbol").ifBlank { market.optString("key").substringAfter(':') }.uppercase(Locale.US)
            // Uses currency_profit, then quote_unit, then a suffix of the code. "ETHUSDC" gives
            // "USDC", and any unmatched suffix gives an empty quote.
            val quote = market.optString("currency_profit").ifBlank { market.optString("quote_unit") }.ifBlank { if (code.endsWith("USDT")) "USDT" else if (code.endsWith("USDC")) "USDC" else if (code.endsWith("IRT")) "\u062a\u0648\u0645\u0627\u0646" else if (code.endsWith("USD")) "USD" else "" }
            knownCurrency.element = quote.takeIf { it.isNotBlank() }
            // The currency field can only be edited when no quote was found, so the user has to
            // type the unit themselves.
            currency.setText(knownCurrency.element ?: ""); currency.isEnabled = knownCurrency.element == null
            hint.text = "\u062a\u0627\u06cc\u0645\u200c\u0641\u0631\u06cc\u0645: ${activity.timeframe(selectedTimeframe(markets, marketChoice, activity))}"
            // Only a finite, positive contract_size counts; anything else becomes null.
            val contractSize = LivePaperReportMath.finite(market, "contract_size")?.takeIf { it > 0.0 }
            val isSpot = market.optString("key").startsWith("nobitex:") || market.optString("key").startsWith("binance:")
            // Spot markets default to one unit per lot. Other markets without a contract size are
            // left blank, so the user must fill the field in.
            contract.setText(contractSize?.toString() ?: if (isSpot) "1" else "")
            contractHint.text = if (contractSize != null) "\u0627\u0646\u062f\u0627\u0632\u0647 \u0642\u0631\u0627\u0631\u062f\u0627\u062f \u0627\u0632 \u0645\u0634\u062e\u0635\u0627\u062a \u0646\u0645\u0627\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u062f\u0647 \u0627\u0633\u062a." else if (isSpot) "\u0647\u0631 \u0644\u0627\u062a \u0628\u0631\u0627\u0628\u0631 \u06cc\u06a9 \u0648\u0627\u062d\u062f \u0647\u0645\u06cc\u0646 \u0631\u0645\u0632\u0627\u0631\u0632 \u0627\u0633\u062a." else "\u0627\u0646\u062f\u0627\u0632\u0647 \u0642\u0631\u0627\u0631\u062f\u0627\u062f \u0631\u0627 \u0627\u0632 \u0645\u0634\u062e\u0635\u0627\u062a \u0646\u0645\u0627\u062f \u0628\u0631\u0648\u06a9\u0631 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f."
            // Each volume field takes the market's positive value if there is one, else the saved
            // preference, else 1000000 for max and 0.001 for min and step.
            listOf("volume_min" to "min", "volume_step" to "step", "volume_max" to "max").forEach { (key, field) ->
                fields.getValue(field).setText(LivePaperReportMath.finite(market, key)?.takeIf { it > 0.0 }?.toString() ?: prefs.getString(field, if (field == "max") "1000000" else "0.001"))
            }
            // Index 0 means spot and index 1 means leveraged, which matches how startNewAccount
            // reads the mode spinner.
            mode.setSelection(if (isSpot) 0 else 1)
            // The confirmation is cleared on every selection, so an earlier approval never carries
            // over to a different market.
            confirm.isChecked = false
            // Ask for explicit confirmation when the account unit or contract size could not be taken from the market.
            confirm.visibility = if (knownCurrency.element == null || (contractSize == null && !isSpot)) View.VISIBLE else View.GONE
            if (confirm.visibility == View.VISIBLE) toggle.isChecked = true
            // Reads the fee field's current text, so "fee" must already be registered when this
            // runs.
            costs.text = "\u06a9\u0627\u0631\u0645\u0632\u062f \u0627\u0648\u0644\u06cc\u0647\u0654 \u0641\u0631\u0645: ${fields.getValue("fee").text}\u066a \u0628\u0631\u0627\u06cc \u0647\u0631 \u0633\u0645\u062a\u061b \u0642\u0627\u0628\u0644 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u06cc\u0634\u0631\u0641\u062a\u0647."
        }

        private fun startNewAccount(confirm: CheckBox, currency: EditText, mode: Spinner, markets: List<JSONObject>, marketChoice: Spinner, prefs: SharedPreferences, dialog: AlertDialog, activity: LiveAccountActivity, error: TextView, content: ScrollView, fields: LinkedHashMap<String, EditText>, form: LinearLayout, view: View) {
            try {
                // While the confirmation box is visible, submitting without ticking it fails
                // before any field is parsed.
                if (confirm.visibility == View.VISIBLE && !confirm.isChecked) throw IllegalArgumentException("\u0648\u0627\u062d\u062f \u062d\u0633\u0627\u0628 \u0648 \u0627\u0646\u062f\u0627\u0632\u0647 \u0642\u0631\u0627\u0631\u062f\u0627\u062f \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f")
                val accountCurrency = currency.text.toString().trim()
                // The currency must be 1 to 24 characters with no newline.
                require(accountCurrency.isNotBlank() && accountCurrency.length <= 24 && !accountCurrency.contains('\n')) { "\u0648\u0627\u062d\u062f \u062d\u0633\u0627\u0628 \u0631\u0627 \u0628\u0631\u0627\u0628\u0631 \u0648\u0627\u062d\u062f \u0642\u06cc\u0645\u062a \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f" }
                val isSpotSelected = mode.selectedItemPosition == 0
                val positionLimit = readNumber(activity, fields, "positions")
                // The position limit must be a whole number from 1 to 1000. For example, 2.5 fails
                // the remainder check, and 1000 passes.
                require(positionLimit % 1.0 == 0.0 && positionLimit in 1.0..1000.0) { "\u062a\u0639\u062f\u0627\u062f \u067e\u0648\u0632\u06cc\u0634\u0646 \u0628\u0627\u06cc\u062f \u0639\u062f\u062f \u0635\u062d\u06cc\u062d \u0628\u06cc\u0646 \u06f1 \u0648 \u06f1\u06f0\u06f0\u06f0 \u0628\u0627\u0634\u062f" }
                val selectedMode = if (isSpotSelected) AccountMode.SPOT else AccountMode.LEVERAGED
                // In spot mode leverage is fixed at 1.0 and both swaps at 0.0. Those fields are
                // never read, so even invalid text in them cannot throw.
                val newSettings = AccountSettings(selectedMode, readNumber(activity, fields, "capital"), accountCurrency,
                    AccountSizing.FIXED_LOTS,
                    readNumber(activity, fields, "fixed"), contractSize = readNumber(activity, fields, "contract"), minLots = readNumber(activity, fields, "min"), lotStep = readNumber(activity, fields, "step"), maxLots = readNumber(activity, fields, "max"),
                    leverage = if (isSpotSelected) 1.0 else readNumber(activity, fields, "leverage"), feePercent = readNumber(activity, fields, "fee"), slippage = readNumber(activity, fields, "slippage"),
                    maxPositions = positionLimit.toInt(), marginCallPercent = readNumber(activity, fields, "call"), stopOutPercent = readNumber(activity, fields, "stopout"), longSwapPerLotPerDay = if (isSpotSelected) 0.0 else readNumber(activity, fields, "longswap"), shortSwapPerLotPerDay = if (isSpotSelected) 0.0 else readNumber(activity, fields, "shortswap"))
                // Validation runs before anything is saved or dismissed, so any exception it
                // throws lands in the catch below and the dialog stays open.
                newSettings.validate()
                // The market key and timeframe are captured before the dialog closes, so the
                // background work never reads the spinner.
                val marketKey = markets[marketChoice.selectedItemPosition].optString("key")
                val timeframe = selectedTimeframe(markets, marketChoice, activity)
                // Runs only after validation succeeds. Currency and contract are skipped because
                // newAccountSelectMarket derives them from each market.
                prefs.edit().apply { fields.forEach { (key, input) -> if (key != "currency" && key != "contract") putString(key, input.text.toString()) } }.apply()
                dialog.dismiss()
                // The account is created and reloaded inside the work block. The activity fields
                // are assigned only inside ui.
                activity.runWork("\u062f\u0631 \u062d\u0627\u0644 \u0627\u06cc\u062c\u0627\u062f \u062d\u0633\u0627\u0628\u2026") {
                    val id = LivePaperController.start(activity.applicationContext, marketKey, timeframe, newSettings)
                    val selected = activity.store.report(id)
                    val updatedAccounts = activity.store.accountList()
                    activity.ui {
                        activity.selectedId = id; activity.loaded = selected; activity.choices = updatedAccounts; activity.page = 0; activity.signature = ""
                        activity.allDates.isChecked = false
                        // The date filter is reset to today in LivePaperReportMath.zone with "all
                        // dates" unchecked, before applyFilter and render run.
                        activity.dateInput.setText(LocalDate.now(LivePaperReportMath.zone).toString())
                        activity.applyFilter(); activity.render(true)
                    }
                }
            } catch (e: Exception) { error.text = e.message ?: "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u062d\u0633\u0627\u0628 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a"; content.post { scrollToForm(content, form) } }
        }

        /**
         * The text is normalized, then parsed. NaN, infinite values and unparsable text all throw,
         * and the message names the field by the title newAccountInput stored in
         * contentDescription.
         */
        private fun readNumber(activity: LiveAccountActivity, fields: LinkedHashMap<String, EditText>, key: String): Double {
            return activity.normalize(fields.getValue(key).text.toString()).toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: throw IllegalArgumentException("\u0645\u0642\u062f\u0627\u0631 \u00ab${fields.getValue(key).contentDescription}\u00bb \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a")
        }

        /**
         * Scrolls to a y offset equal to the form's height, which is the form's bottom edge.
         */
        private fun scrollToForm(content: ScrollView, form: LinearLayout) {
            content.smoothScrollTo(0, form.height)
        }
    }
}
