/*
 * Builds a right-to-left Android screen, entirely in code, for running strategy backtests on
 * candle archives stored on the device. onCreate assembles input cards, and refresh fills the
 * archive spinner from HistoryStore and keeps the chosen entry in `selected`. Imports, downloads
 * and backtests all go through work, which runs them on one background executor guarded by the
 * busy flag; results come back through ui, which only runs while the activity is alive. runTest
 * turns the inputs into BtSettings and then either runs AccountBacktestEngine and shows an account
 * report, or runs BacktestEngine, saves a JSON summary beside its CSV and shows a paged report.
 * Picked documents come back to onActivityResult under request code 701 (CSV import) or 702
 * (report export), and onPause saves the settings.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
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
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt
import kotlin.text.toDoubleOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline on-device strategy test. The scrollable interface collects history,
 * date range, strategies, timeframe, tick size, spread and cost settings before
 * the run button.
 */
class BacktestActivity : Activity() {
    /**
     * Chooses between the account simulation and the legacy R-only mode; read by runTest and
     * updateMode and saved in onPause.
     */
    private lateinit var accountEnabled: CheckBox
    private lateinit var accountForm: AccountSettingsForm
    /**
     * Set on the UI thread by work and cleared in the worker's finally block through ui; work, the
     * delete action, askImport and showSaved check it so that only one job runs at a time.
     */
    private var busy = false
    /**
     * Archive entry chosen in the spinner; null while the list is empty or the placeholder row is
     * selected. runTest, preset and the delete action read it.
     */
    private var selected: HistoryMeta? = null
    /**
     * Last R-mode report on screen. runPlainTest and showSaved set it, account runs set it to
     * null, renderReport does nothing while it is null, and showSignalChart uses its historyId.
     */
    private var report: BtReport? = null
    /**
     * CSV that the 702 create-document result copies out; it is assigned just before the picker is
     * launched.
     */
    private var exportFile: File? = null
    /**
     * Future of the job last submitted. cancel(true) from the stop button or onDestroy interrupts
     * the worker thread, which the long-running loops check.
     */
    private var task: Future<*>? = null
    private lateinit var availability: TextView
    private lateinit var state: TextView
    private lateinit var nameInput: EditText
    private lateinit var spreadInput: EditText
    private lateinit var costInput: EditText
    private lateinit var tickInput: EditText
    private lateinit var startInput: EditText
    private lateinit var endInput: EditText
    /**
     * Its adapter and listener are replaced on every refresh.
     */
    private lateinit var datasets: Spinner
    /**
     * The position indexes MarketTimeframe.supported, which uses the same order as the adapter
     * labels.
     */
    private lateinit var timeframeInput: Spinner
    private lateinit var progress: ProgressBar
    private lateinit var mainScroll: ScrollView
    private lateinit var resultBox: LinearLayout
    private lateinit var root: LinearLayout
    /**
     * Offset in minutes between the CSV file's clock and UTC. askImport validates it to -840..840
     * and offers the last accepted value as the next default.
     */
    private var csvOffset = 0
    /**
     * This is reset to 0 whenever report is replaced.
     * reportPage is zero-based. The heading shows it plus one.
     */
    private var reportPage = 0

    /**
     * Palette shared by label, shape and action; panel and ink are the only colors here that are
     * not private.
     */
    private val bg = Color.rgb(9, 18, 31)
    val panel = Color.rgb(17, 31, 47)
    val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(255, 93, 108)
    private val gold = Color.rgb(243, 189, 104)
    /**
     * A single thread, so jobs could only run one after another anyway; the busy flag also stops a
     * second submit while one is pending.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Insertion order is kept, so strategies come back in the order they were added.
     * LinkedHashMap keeps the checkboxes in insertion order, so strategies stay in the order they
     * appear on screen.
     */
    private val strategies = LinkedHashMap<String, CheckBox>()
    /**
     * Matches spinner positions while non-empty. When it is empty the spinner shows one
     * placeholder row, and getOrNull(0) gives null for it.
     */
    private var items: List<HistoryMeta> = emptyList()
    /**
     * Parses yyyy-MM-dd after normalized has turned Persian and Arabic-Indic digits into ASCII.
     */
    private val dateFmt: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * The UTC zone makes times render the same on every device, and lets the formatter handle an
     * Instant, which has no zone of its own.
     * A zone is required to format an Instant with date fields.
     * UTC keeps the dialog title independent of the device time zone.
     */
    private val dateTimeFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    /**
     * The archive folder sits in the app's private filesDir, and mkdirs runs on each call so
     * callers can write without checking. Report folders sit inside it.
     */
    private fun getArchive() = File(filesDir, "offline-history").apply { mkdirs() }
    private fun getReports() = File(getArchive(), "reports").apply { mkdirs() }
    private fun getAccountReports() = File(getArchive(), "account-reports").apply { mkdirs() }

    /**
     * Posts to the main thread and drops the block once the activity is finishing or destroyed, so
     * worker callbacks do not touch views of a dead screen.
     */
    private fun ui(block: () -> Unit) = runOnUiThread {
        if (!isFinishing && !isDestroyed) block()
    }

    /**
     * Converts dp to pixels. For example, density 2.75 and 14 dp give 38.5, which roundToInt turns
     * into 39.
     */
    private fun dp(value: Int) = (resources.displayMetrics.density * value).roundToInt()

    /**
     * Vertical container with RTL direction; every card, dialog body and result box starts from
     * it.
     */
    private fun col() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Rounded background with a 14 dp radius, used for cards, buttons and spinner popups.
     */
    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Right-aligned text view with extra line spacing; action also uses it as the base of every
     * button.
     */
    private fun label(value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Spacer that is 1 px wide and `value` dp tall, added to the end of parent.
     */
    private fun gap(parent: LinearLayout, value: Int = 10) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(value)))
    }

    /**
     * Builds a padded rounded panel, appends it to root with a 12 dp bottom margin and returns it
     * for the caller to fill.
     */
    private fun card(): LinearLayout {
        val content = col().apply {
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = shape(panel)
        }
        // Appends to root, so root must be set before any card is built.
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        return content
    }

    /**
     * Buttons are styled TextViews. A primary button gets a teal fill with background-colored
     * text, the others a dark fill with ink text, and a click runs block on the main thread.
     */
    private fun action(parent: LinearLayout, title: String, primary: Boolean = false, block: () -> Unit) {
        val button = label(title, 14f, if (primary) bg else ink, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(9), dp(12), dp(9), dp(12))
            background = shape(if (primary) teal else Color.rgb(31, 48, 65))
            setOnClickListener { block() }
            isFocusable = true
        }
        parent.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) })
    }

    /**
     * Adds a muted caption, the input and a 5 dp gap to parent, then returns the input so its text
     * can be read later.
     */
    private fun edit(parent: LinearLayout, caption: String, value: String, number: Boolean = false): EditText {
        parent.addView(label(caption, 12f, muted))
        val input = EditText(this).apply {
            setText(value)
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 15f
            isSingleLine = true
            gravity = Gravity.LEFT
            // LTR text direction keeps digits, dates and symbols in reading order inside the RTL
            // layout.
            textDirection = View.TEXT_DIRECTION_LTR
            inputType = if (number) {
                // The signed and decimal flags let negative offsets and fractional prices be
                // typed.
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }
        parent.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        gap(parent, 5)
        return input
    }

    /**
     * Order matters: root has to exist before any card, and accountForm has to exist before the
     * closing refresh, because the spinner listener calls accountForm.selectHistory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        // The scroll view wraps root so the long form and the results scroll together.
        mainScroll = ScrollView(this)
        root = col().apply {
            setBackgroundColor(bg)
            setPadding(dp(16), dp(15), dp(16), dp(20))
        }
        mainScroll.addView(root)
        setContentView(mainScroll)

        action(root, "‹ بازگشت به رصد") { finish() }
        gap(root)
        root.addView(label("آزمایش استراتژی با گذشته بازار", 23f, ink, true))
        gap(root, 6)
        root.addView(label(
            "بک‌تست کاملاً روی گوشی اجرا می‌شود. بعد از ذخیره کندل‌ها، در حالت پرواز هم کار می‌کند. هیچ سفارش خرید یا فروشی ارسال نمی‌شود.",
            13f, muted))
        gap(root, 14)

        card().also { section ->
            section.addView(label("۱ · آرشیو کندل‌های یک‌دقیقه", 17f, teal, true))
            gap(section)
            // Empty at first; refresh fills it from the archive folder.
            datasets = Spinner(this).apply { setPopupBackgroundDrawable(shape(panel)) }
            section.addView(datasets)
            availability = label("هنوز تاریخچه‌ای روی گوشی ذخیره نشده است", 12f, muted)
            section.addView(availability)
            // Default symbol is the part of FeedState.selected after the first colon, or the whole
            // string when it has no colon; blank falls back to BTCUSDT.
            nameInput = edit(section, "نام نماد / آرشیو برای دریافت یا ورود CSV",
                FeedState.selected.substringAfter(':').ifBlank { "BTCUSDT" })
            section.addView(label(
                "CSV باید M1 و از قدیم به جدید باشد. فرمت متاتریدر (DATE/TIME) و timestamp,open,high,low,close پشتیبانی می‌شود.",
                11f, muted))
            action(section, "ورود فایل CSV / خروجی متاتریدر") { askImport() }
            // Ignored while busy and when nothing is selected. The delete and the refresh run on
            // the UI thread after confirmation, and any exception goes to error.
            action(section, "حذف آرشیو انتخاب‌شده") {
                if (busy) return@action
                selected?.let { item ->
                    AlertDialog.Builder(this)
                        .setMessage("آرشیو ${item.name} از گوشی حذف شود؟")
                        .setPositiveButton("حذف") { _, _ ->
                            try { HistoryStore.delete(item); refresh() } catch (e: Exception) { error(e) }
                        }
                        .setNegativeButton("بستن", null)
                        .show()
                }
            }
        }

        card().also { section ->
            section.addView(label("۲ · بازه زمانی (میلادی، UTC)", 17f, teal, true))
            gap(section)
            // Uses today's date in UTC so the default range agrees with the UTC midnights that
            // dates() builds.
            val today = LocalDate.now(ZoneOffset.UTC)
            startInput = edit(section, "از تاریخ YYYY-MM-DD", today.minusMonths(1).toString())
            endInput = edit(section, "تا تاریخ YYYY-MM-DD (شامل این روز)", today.toString())
            action(section, "یک ماه منتهی به پایان آرشیو") { preset(false) }
            action(section, "یک سال منتهی به پایان آرشیو") { preset(true) }
            section.addView(label(
                "برای دریافت جدید، تاریخ دلخواه را وارد کنید. یک سال M1 تا حدود ۵۲۵ هزار کندل است؛ دریافت اولیه ممکن است چند دقیقه یا بیشتر طول بکشد. برنامه را باز نگه دارید.",
                11f, muted))
            gap(section, 6)
            // Only drives the label below; a stored value outside the two named cases shows the
            // default provider's label.
            val provider = getSharedPreferences("rasad", MODE_PRIVATE)
                .getString("direct_provider", "nobitex")
            val providerLabel = when (provider) {
                "binance" -> "بایننس"
                "trendo" -> "ترندو"
                else -> "نوبیتکس"
            }
            section.addView(label(
                "منبع مستقیم انتخاب‌شده: $providerLabel. برای انتخاب صریح منبع، نماد را مانند trendo:XAUUSD، nobitex:PAXGIRT یا binance:BTCUSDT بنویسید. در نوبیتکس، IRT یعنی تومان و USDT یعنی تتر؛ تتر دلار نقدی نیست. منبع در زمان خطا خودکار عوض نمی‌شود.",
                11f, muted))
            // download(false) reads the provider from the symbol prefix or preferences;
            // download(true) goes through the engine URL.
            action(section, "دریافت از صرافی انتخاب‌شده") { download(false) }
            action(section, "دریافت طلا / فارکس از موتور متاتریدر") { download(true) }
        }

        // Declared outside the card block so the checkbox listener and updateMode can capture it
        // after it is assigned inside.
        val legacyCosts: LinearLayout
        card().also { section ->
            section.addView(label("۳ · روش و فرض‌های شبیه‌سازی", 17f, teal, true))
            gap(section)
            // Three strategy checkboxes, all checked at start. Each name becomes the map key and,
            // when checked, an element of the strategy set in BtSettings.
            for (name in listOf("SP2L", "Pro-BTB", "Micro-MAP")) {
                strategies[name] = CheckBox(this).apply {
                    text = name; setTextColor(ink); isChecked = true
                    section.addView(this)
                }
            }
            // Backtest settings live in their own preferences file and are written in onPause.
            val accountPrefs = getSharedPreferences("rasad_backtest_account", MODE_PRIVATE)
            section.addView(label("تایم‌فریم تحلیل استراتژی", 12f, muted))
            timeframeInput = Spinner(this).apply {
                setPopupBackgroundDrawable(shape(panel))
                // This anonymous adapter subclass recolors both the collapsed view and the
                // dropdown rows to ink so they stay readable on the dark popup.
                adapter = object : ArrayAdapter<String>(
                    this@BacktestActivity,
                    android.R.layout.simple_spinner_item,
                    MarketTimeframe.supported.map(MarketTimeframe::label)
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getView(position, convertView, parent).also {
                            (it as? TextView)?.setTextColor(ink)
                        }

                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getDropDownView(position, convertView, parent).also {
                            (it as? TextView)?.setTextColor(ink)
                        }
                }.apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
                // The saved timeframe comes from the backtest preferences first, then the same key
                // in the main preferences, then 1 minute.
                val savedTimeframe = accountPrefs.getInt(
                    "timeframe_minutes",
                    getSharedPreferences("rasad", MODE_PRIVATE)
                        .getInt("timeframe_minutes", 1))
                // indexOf returns -1 for a value not in supported; coerceAtLeast(0) then selects
                // the first entry.
                setSelection(MarketTimeframe.supported.indexOf(savedTimeframe).coerceAtLeast(0))
                section.addView(this)
            }
            section.addView(label(
                "سیگنال از کندل بسته‌شده تایم‌فریم انتخابی ساخته می‌شود؛ بررسی ورود و خروج همچنان با کندل‌های M1 آرشیو است. برای تایم‌فریم‌های بزرگ، تاریخچه کافی قبل از شروع آزمون لازم است؛ مرجع روش BTB در ۴ساعته حداقل ۲۵ کندل روزانه بسته‌شده می‌خواهد. دریافت جدید ترندو کندل‌های بومی و تاریخچه آماده‌سازی را هم ذخیره می‌کند.",
                11f, muted))
            // The default tick depends on whether the symbol field starts with EUR when the screen
            // is built, and only applies when no tick was saved; the elvis covers a null from
            // getString.
            tickInput = edit(section,
                "حداقل تغییر قیمت (Tick size)",
                accountPrefs.getString("tick", if (nameInput.text.toString().startsWith("EUR")) "0.00001" else "0.01") ?: "0.01",
                true)
            spreadInput = edit(section,
                "اسپرد ثابت، بر حسب قیمت (صفر = بدون اسپرد)",
                accountPrefs.getString("spread", "0") ?: "0", true)
            section.addView(label(
                "منبع OHLC مبنای Bid فرض می‌شود؛ Ask = Bid + اسپرد. کندل رمزارز قیمت معامله است و فقط تقریب Bid است. فرض صفر بودن هزینه‌ها می‌تواند نتیجه را خوش‌بینانه کند.",
                11f, muted))
            gap(section, 8)
            // Account mode is on unless it was saved as off.
            accountEnabled = CheckBox(this).apply {
                text = "بک‌تست با سرمایه، موجودی و مارجین حساب"
                setTextColor(teal)
                isChecked = accountPrefs.getBoolean("enabled", true)
                textSize = 15f
                section.addView(this)
            }
            // Holds the legacy cost field and its note; updateMode shows this group only in legacy
            // mode.
            legacyCosts = col().also(section::addView)
            costInput = edit(legacyCosts,
                "فقط مدل قدیمی: کارمزد + لغزش اضافی هر نتیجه، به واحد R",
                accountPrefs.getString("cost_r", "0") ?: "0", true)
            legacyCosts.addView(label(
                "حالت قدیمی فقط نتیجه برحسب R را محاسبه می‌کند؛ سرمایه، محدودیت پول، اکوئیتی و مارجین در آن شبیه‌سازی نمی‌شود. ۱R فاصله ورود تا حد ضرر است.",
                12f, gold))
            // Created after the other inputs; refresh and the spinner listener call into it later.
            accountForm = AccountSettingsForm(this)
            section.addView(accountForm.view)
            // Any toggle swaps the visible group. The direct call after it applies the restored
            // checkbox state once at startup.
            accountEnabled.setOnCheckedChangeListener { _, _ -> updateMode(legacyCosts) }
            updateMode(legacyCosts)
            section.addView(label(
                "خروج هدف اول حدود ۵۰٪ حجم است و باقی در TP2 یا حد ضرر بسته می‌شود؛ در مدل حساب، گام و حداقل حجم نیز رعایت می‌شوند. استاپ ثابت است. در کندل مبهم، حد ضرر مقدم است؛ برای ورود میان‌ کندل، سود همان کندل منظور نمی‌شود.",
                12f, gold))
            // Runs runTest on the UI thread; validation happens there before any background work
            // is queued.
            action(section, "اجرای بک‌تست آفلاین", true, ::runTest)
        }

        state = label("آماده؛ برای بک‌تست اینترنت لازم نیست", 13f, teal).also(root::addView)
        // Hidden until work shows it; max is 100 so updateProgress percentages map straight onto
        // it.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            root.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(16)))
        }
        // cancel(true) interrupts the worker; the job then throws an interrupt-type exception and
        // error shows the stopped message. It does nothing when no task exists or the task has
        // finished.
        action(root, "توقف عملیات روی گوشی") {
            task?.cancel(true)
            state.text = "درخواست توقف ثبت شد…"
        }
        action(root, "حساب‌ها و بک‌تست‌های سرمایه‌ای ذخیره‌شده", true) {
            startActivity(Intent(this, AccountReportActivity::class.java))
        }
        action(root, "گزارش‌های قدیمی بک‌تست برحسب R") { showSaved() }
        action(root, "حساب و پوزیشن‌های زنده") {
            startActivity(Intent(this, LiveAccountActivity::class.java))
        }
        action(root, "گزارش سیگنال‌های قدیمی برحسب R") {
            startActivity(Intent(this, ReportsActivity::class.java))
        }
        gap(root)
        // Both render methods clear and refill it.
        resultBox = col().also(root::addView)
        // At this point selected is still null, so refresh gets no id and selects nothing itself.
        refresh()
    }

    /**
     * Exactly one of the account form and the legacy cost group is visible at any time.
     */
    private fun updateMode(legacyCosts: LinearLayout) {
        accountForm.view.visibility = if (accountEnabled.isChecked) View.VISIBLE else View.GONE
        legacyCosts.visibility = if (accountEnabled.isChecked) View.GONE else View.VISIBLE
    }


    /**
     * The isInitialized guard skips saving when onCreate has not built the form. The timeframe is
     * stored as its minutes value rather than its spinner position.
     */
    override fun onPause() {
        if (::accountForm.isInitialized) {
            accountForm.persist()
            getSharedPreferences("rasad_backtest_account", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", accountEnabled.isChecked)
                .putString("tick", tickInput.text.toString())
                .putString("spread", spreadInput.text.toString())
                .putString("cost_r", costInput.text.toString())
                .putInt("timeframe_minutes", MarketTimeframe.supported[timeframeInput.selectedItemPosition])
                .apply()
        }
        super.onPause()
    }

    /**
     * cancel, then shutdownNow, interrupt any running job; ui drops callbacks that arrive after
     * destruction.
     */
    override fun onDestroy() { task?.cancel(true); executor.shutdownNow(); super.onDestroy() }

    // Converts Persian and Arabic-Indic digits (and the Arabic decimal separator) to ASCII.
    private fun normalized(value: String) = value.map { ch ->
        when (ch) {
            in '\u06f0'..'\u06f9' -> ('0'.code + ch.code - '\u06f0'.code).toChar()
            in '\u0660'..'\u0669' -> ('0'.code + ch.code - '\u0660'.code).toChar()
            '\u066b' -> '.'
            else -> ch
        }
    }.joinToString("").trim()

    /**
     * Start is UTC midnight of the start date, and end is UTC midnight after the end date, so the
     * end day is included and the range is half-open. The same date in both fields gives exactly
     * 86,400,000 ms. A parse failure or start not before end throws, and callers catch it.
     */
    private fun dates(): Pair<Long, Long> {
        val start = LocalDate.parse(normalized(startInput.text.toString()), dateFmt).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        val end = LocalDate.parse(normalized(endInput.text.toString()), dateFmt).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        require(start < end) { "تاریخ شروع باید قبل از پایان باشد" }
        return start to end
    }

    /**
     * End is the UTC date of the selected archive's last candle, or today when nothing is
     * selected. Start is one month or one year before it, and because dates() includes the end
     * day, the range reaches the archive's last day.
     */
    private fun preset(year: Boolean) {
        val end = selected?.let { Instant.ofEpochMilli(it.lastMs).atOffset(ZoneOffset.UTC).toLocalDate() }
            ?: LocalDate.now(ZoneOffset.UTC)
        endInput.setText(end.toString())
        startInput.setText((if (year) end.minusYears(1) else end.minusMonths(1)).toString())
    }

    /**
     * Reloads the list, rebuilds the adapter and reattaches the listener. Reselecting by id keeps
     * the same archive chosen across reloads; when the id is missing or null, no setSelection call
     * is made.
     */
    private fun refresh(selectId: String? = selected?.id) {
        items = HistoryStore.list(getArchive())
        // A single placeholder label keeps the spinner from being empty when no archive exists.
        val labels = if (items.isEmpty()) listOf("آرشیوی موجود نیست") else items.map {
            "${it.name} · ${it.count} کندل"
        }
        datasets.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {}.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        datasets.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The placeholder position has no entry in items, so selected becomes null.
                selected = items.getOrNull(position)
                // The account form is told about every selection change, including a change to
                // null.
                accountForm.selectHistory(selected)
                // Size is bytes divided by 1,048,576 with one decimal in US locale; 5,242,880
                // bytes shows as 5.0 MB.
                availability.text = selected?.let {
                    "${it.count} کندل M1 · ${"%.1f".format(Locale.US, it.file.length() / 1048576.0)} MB\n" +
                        "${dateTimeFmt.format(Instant.ofEpochMilli(it.firstMs))} ← ${dateTimeFmt.format(Instant.ofEpochMilli(it.lastMs))} UTC\n" +
                        "${it.source}\nفاصله‌های داده: ${it.gaps} · کندل باز حذف‌شده: ${it.ignoredOpen} · اختلاف ساعت فایل: ${it.offsetMinutes} دقیقه"
                } ?: "ابتدا یک فایل وارد کنید یا تاریخچه را دریافت کنید."
            }
        }
        // indexOfFirst gives -1 when selectId is null or no longer listed, and the selection is
        // then left as it is.
        val index = items.indexOfFirst { it.id == selectId }
        if (index >= 0) datasets.setSelection(index)
    }

    /**
     * Runs job on the executor thread, so any view access inside it has to go through ui. A second
     * call while busy only shows a toast, and the progress bar starts indeterminate until
     * updateProgress is called.
     */
    private fun work(message: String, job: () -> Unit) {
        if (busy) {
            Toast.makeText(this, "عملیات قبلی هنوز در حال اجراست", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        state.text = message
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        task = executor.submit {
            // Exceptions thrown by job, including interrupts raised as exceptions, are shown on
            // the UI thread. Clearing busy and hiding the bar happen in finally, whether the job
            // succeeds or fails.
            try { job() } catch (e: Exception) { ui { if (!isFinishing && !isDestroyed) error(e) } }
            finally { ui { busy = false; if (!isDestroyed) progress.visibility = View.GONE } }
        }
    }
    /**
     * Shows the stopped message for interrupt-type exceptions or when the calling thread's
     * interrupt flag is set. Other errors show the message cut to 240 characters, or the class
     * name when the message is null, and the gold color stays until something sets another.
     */
    private fun error(e: Exception) {
        state.text = if (e is InterruptedException || e is InterruptedIOException || Thread.currentThread().isInterrupted)
            "عملیات متوقف شد؛ آرشیوهای قبلی محفوظ‌اند"
        else "انجام نشد: ${e.message?.take(240) ?: e.javaClass.simpleName}"; state.setTextColor(gold)
    }

    /**
     * Safe to call from the worker: it posts to the UI thread, makes the bar determinate and
     * clamps the value to 0..100.
     */
    private fun updateProgress(value: Int, message: String) = ui {
        if (!isDestroyed) { progress.isIndeterminate = false; progress.progress = value.coerceIn(0, 100); state.text = message }
    }

    // The CSV import prompt, the handling of file-picker results, and the history download flow.
    private fun askImport() {
        // No dialog while a job runs; the offset is asked for before the file picker opens.
        if (busy) return
        val body = col().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }
        body.addView(label("اگر زمان فایل UTC است، صفر بگذارید. برای زمان سرور بروکر مثلاً UTC+2 عدد ۱۲۰ و برای UTC+3 عدد ۱۸۰ بنویسید. اگر فایل از تغییر ساعت تابستانی عبور می‌کند، ابتدا زمان‌ها را به UTC تبدیل کنید.", 13f))
        // Prefilled with the last accepted offset.
        val offset = edit(body, "اختلاف زمان فایل با UTC، به دقیقه", csvOffset.toString(), true)
        AlertDialog.Builder(this).setTitle("زمان فایل CSV").setView(body).setPositiveButton("انتخاب فایل") { _, _ ->
            val minutes = normalized(offset.text.toString()).toIntOrNull()
            // -840..840 minutes is ±14 hours. Invalid input shows an error and the picker is not
            // launched.
            if (minutes == null || minutes !in -840..840) return@setPositiveButton error(IllegalArgumentException("اختلاف ساعت نامعتبر است"))
            csvOffset = minutes
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 701)
        }.setNegativeButton("بستن", null).show()
    }

    /**
     * Ignores results with no data URI or a result other than OK. Code 701 imports a CSV and 702
     * writes the report export.
     */
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        val uri = data?.data ?: return
        if (result != Activity.RESULT_OK) return
        when (code) {
            701 -> {
                // The archive name is read when the result arrives, and blank becomes CSV.
                val name = nameInput.text.toString().trim().ifBlank { "CSV" }
                // The offset is copied on the UI thread so the background job uses the value
                // accepted in the dialog.
                val dstOffset = csvOffset
                work("در حال بررسی و ذخیره کندل‌ها…") {
                    // A null stream from openInputStream becomes an IOException. use closes the
                    // stream, and the callback reports the running count of valid candles while
                    // the bar stays at 0.
                    val saved = contentResolver.openInputStream(uri)?.use { HistoryStore.importCsv(getArchive(), it, name, "CSV واردشده؛ اختلاف ساعت $dstOffset دقیقه", dstOffset) {
                        updateProgress(0, "$it کندل معتبر خوانده شد…")
                    } } ?: throw IOException("بازکردن فایل ممکن نیست")
                    // After the import, the date fields are set to the archive's first and last
                    // UTC days so the default range covers the whole file.
                    ui { refresh(saved.id); startInput.setText(Instant.ofEpochMilli(saved.firstMs).atOffset(ZoneOffset.UTC).toLocalDate().toString()); endInput.setText(Instant.ofEpochMilli(saved.lastMs).atOffset(ZoneOffset.UTC).toLocalDate().toString()); state.text = "${saved.count} کندل ذخیره شد؛ اکنون بک‌تست کاملاً آفلاین قابل اجراست"; state.setTextColor(teal) }
                }
            }

            702 -> {
                // Without a pending export file the result is dropped.
                val source = exportFile ?: return
                work("در حال ذخیره گزارش…") {
                    // Copies the stored report CSV byte for byte into the document the user
                    // created; a null stream becomes an IOException.
                    contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { input -> input.copyTo(out) } } ?: throw IOException("ذخیره گزارش ممکن نیست")
                    ui { state.text = "گزارش کامل CSV ذخیره شد" }
                }
            }
        }
    }

    /**
     * Checks the symbol and date range before any network call; engine picks the engine path over
     * a direct provider.
     */
    private fun download(engine: Boolean) {
        val coveredRange = try { dates() } catch (e: Exception) { return error(IllegalArgumentException(
            "تاریخ میلادی معتبر وارد کنید: ${e.message}"
        )) }
        val (start, requestedEnd) = coveredRange
        // End is capped at now, rounded down to a whole minute; now = 125,000 ms gives 120,000.
        val end = minOf(requestedEnd, System.currentTimeMillis() / 60_000L * 60_000L)
        val raw = nameInput.text.toString().trim()
        if (raw.isBlank()) return error(IllegalArgumentException("نماد را وارد کنید"))

        // Checks run in this order: start in the future, empty range after capping, then longer
        // than 370 days (31,968,000,000 ms).
        if (start >= System.currentTimeMillis()) return error(IllegalArgumentException("برای آینده تاریخچه‌ای موجود نیست"))
        if (start >= end) return error(IllegalArgumentException("بازه دریافت باید شامل کندل بسته‌شده گذشته باشد"))
        if (end - start > 370L * 24 * 60 * 60_000) return error(IllegalArgumentException("هر دریافت را به حداکثر ۳۷۰ روز محدود کنید"))

        if (!engine) {
            // Symbol is the part after the colon, uppercased; without a colon it is the whole
            // input.
            val symbol = raw.substringAfter(':').uppercase(Locale.US)
            // An explicit prefix wins over the saved provider preference, and prefixes are
            // lowercased before comparison.
            val provider = if (raw.contains(':')) raw.substringBefore(':').lowercase(Locale.US) else getSharedPreferences("rasad", Context.MODE_PRIVATE).getString("direct_provider", "nobitex") ?: "nobitex"
            // Only the three provider keys in the set are accepted here; others are rejected
            // before a job starts.
            if (provider !in setOf("nobitex", "binance", "trendo")) return error(IllegalArgumentException("برای دریافت مستقیم از پیشوند trendo:، nobitex: یا binance: استفاده کنید؛ برای متاتریدر دکمه دریافت از موتور را بزنید"))
            val providerFa = if (provider == "nobitex") "نوبیتکس" else if (provider == "trendo") "ترندو" else "بایننس"
            work("دریافت تاریخچه واقعی $symbol از $providerFa؛ برنامه را باز نگه دارید…") {
                // Each downloader gets the same progress callback, which reports the candle time
                // reached.
                val saved = when (provider) {
                    "nobitex" -> NobitexHistory.download(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                    "trendo" -> TrendoHistory.download(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                    else -> HistoryStore.downloadCrypto(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                }; ui { refresh(saved.id); state.text = "${saved.count} کندل ذخیره شد. بازه واقعی را بالای صفحه بررسی کنید؛ برای بک‌تست اینترنت لازم نیست."; state.setTextColor(teal) }
            }
            return
        }

        // Engine path: the base URL has trailing slashes trimmed so the API paths joined below get
        // exactly one slash.
        val sp = getSharedPreferences("rasad", Context.MODE_PRIVATE)
        val base = sp.getString("url", "")?.trim()?.trimEnd('/').orEmpty()
        val token = TokenVault.read(this)
        // Both the base URL and the TokenVault token have to be non-blank.
        if (base.isBlank() || token.isBlank()) return error(IllegalArgumentException("ابتدا نشانی و کد اتصال موتور را در تنظیمات اصلی ذخیره کنید"))
        // An explicit allowed prefix is kept as typed. Otherwise FeedState.selected is reused when
        // its prefix is allowed and its symbol equals the input exactly, and in any other case
        // mt5: is prepended. XAUUSD with no matching selection becomes mt5:XAUUSD, and foo:bar
        // becomes mt5:foo:bar.
        val symbol = if (raw.contains(':') && raw.substringBefore(':').lowercase(Locale.ROOT) in setOf("mt5", "binance")) "${raw.substringBefore(':').lowercase(Locale.ROOT)}:${raw.substringAfter(':')}"
        else FeedState.selected.takeIf { it.substringBefore(':') in setOf("mt5", "binance") && it.substringAfter(':') == raw } ?: "mt5:$raw"
        work("دریافت آرشیو از موتور؛ متاتریدر باید تاریخچه را ارائه دهد…") { downloadFromEngine(symbol, start, end, base, token) }
    }

    /**
     * Percent of the range covered by time, computed in Long before toInt. With start 0, end 1000
     * and time 250 it gives 25. The bar is clamped, but the message shows the raw value.
     */
    private fun downloadProgress(start: Long, end: Long, source: String, symbol: String, time: Long) {
        val progress = ((time - start) * 100 / (end - start)).toInt()
        updateProgress(progress, "دریافت از $source · $symbol · $progress٪")
    }

    // Asks the engine to prepare the history, polls the job until it completes, then imports the candles into the archive.
    private fun downloadFromEngine(key: String, start: Long, end: Long, base: String, token: String) {
        // The JSON body names the key and the millisecond range; request sends it as a POST
        // because a body is given.
        val body = JSONObject().put("key", key).put("start_ms", start).put("end_ms", end)
        val job = JSONObject(request("$base/api/history/download", token, body.toString()))
        val id = job.getString("job_id")
        // Polls once a second until the job reports complete.
        var complete = false
        while (!complete) {
            // Checking the interrupt flag here raises an InterruptedIOException, which error shows
            // as a stop; an interrupt during sleep raises InterruptedException instead.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("متوقف شد")
            val status = JSONObject(request("$base/api/history/jobs?id=${URLEncoder.encode(id, "UTF-8")}", token))
            // complete ends the loop, error throws with the server's text or a default, and any
            // other status keeps polling.
            when (status.optString("status")) {
                "complete" -> complete = true
                "error" -> throw IOException(status.optString("error", "دریافت تاریخچه ناموفق بود"))
            }
            // Progress is reported on every poll, including the last one.
            updateProgress(status.optInt("progress", 0), "دریافت موتور · ${status.optInt("progress", 0)}٪")
            if (!complete) Thread.sleep(1000L)
        }
        // The candles come from a separate GET that streams straight into importCsv, rather than
        // through request, which would read the whole body into a String.
        val connection = URL("$base/api/history/candles?key=${URLEncoder.encode(key, "UTF-8")}&start_ms=$start&end_ms=$end").openConnection() as HttpURLConnection
        val meta = try {
            // Redirects are not followed, so a redirect status fails the 200 check below instead
            // of being fetched.
            connection.connectTimeout = 20_000; connection.readTimeout = 60_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Only 200 is accepted here, while request accepts any 2xx.
            if (connection.responseCode != 200) throw IOException("خواندن آرشیو موتور HTTP ${connection.responseCode}")
            // Imported without an offset or progress callback; the archive name is the symbol
            // after the colon.
            connection.inputStream.use { HistoryStore.importCsv(getArchive(), it, "${key.substringAfter(':')} · M1", "موتور $key، زمان UTC") }
        } finally { connection.disconnect() }
        // refresh selects the new archive by id.
        ui {
            refresh(meta.id)
            state.text = "${meta.count} کندل از موتور روی گوشی ذخیره شد. حالا قطع اینترنت مانع بک‌تست نمی‌شود."
            state.setTextColor(teal)
        }
    }

    /**
     * GET unless body is given, in which case it POSTs JSON. A non-2xx status throws with the code
     * and up to 160 characters of the error body. The response is read whole as text, and
     * disconnect runs in finally.
     */
    private fun request(address: String, token: String, body: String? = null): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000; connection.readTimeout = 60_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes as UTF-8, which matches the JSON content type.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) throw IOException("موتور HTTP ${connection.responseCode}: ${connection.errorStream?.bufferedReader()?.use { it.readText().take(160) }.orEmpty()}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    /**
     * Every parse and rule check sits in one try, so any bad field shows through error and no job
     * is queued.
     */
    private fun runTest() {
        val meta = selected ?: return error(IllegalArgumentException("ابتدا آرشیو کندل را انتخاب کنید"))
        val settings = try {
            val (start, end) = dates()
            val selectedStrategies = strategies.filterValues { it.isChecked }.keys.toSet()
            require(selectedStrategies.isNotEmpty()) { "حداقل یک روش را انتخاب کنید" }
            val minStep = normalized(tickInput.text.toString()).toDouble()
            val spreadPrice = normalized(spreadInput.text.toString()).toDouble()
            // In account mode the hidden legacy cost field is ignored and commission is 0.
            val commission = if (accountEnabled.isChecked) 0.0 else normalized(costInput.text.toString()).toDouble()
            // Tick has to be above 0, spread and cost at least 0, and all three finite; NaN
            // already fails the comparisons, and infinity fails isFinite.
            require(minStep > 0 && spreadPrice >= 0 && commission >= 0 && listOf(minStep, spreadPrice, commission).all(Double::isFinite)) { "مقادیر قیمت و هزینه معتبر نیستند" }
            // The range has to overlap the archive. With an archive spanning 100..200, start 150
            // and end 300 pass, while start 250 fails.
            require(end > meta.firstMs && start <= meta.lastMs) { "بازه انتخابی با آرشیو هم‌پوشانی ندارد" }
            val timeframe = MarketTimeframe.supported[timeframeInput.selectedItemPosition]
            BtSettings(selectedStrategies, minStep, spreadPrice, commission, start, end, timeframe)
        } catch (error: Exception) { return error(error) }
        if (accountEnabled.isChecked) {
            // An invalid account setup is shown through error before anything runs.
            val setup = try { accountForm.read() } catch (error: Exception) { return error(error) }
            // Saved before the run so the form survives even if the job fails.
            accountForm.persist()
            // Milliseconds plus six UUID characters keep names apart when two runs start in the
            // same millisecond.
            val outputFile = File(getAccountReports(), "account-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}")
            work("شبیه‌سازی حساب، حجم ورود و مارجین با سرمایه ${number(setup.initialCapital)} ${setup.currency}…") {
                // The callback reports the time processed; its share of the range becomes the
                // percent, and the message clamps it to 0..100.
                val result = AccountBacktestEngine.run(meta, settings, setup, outputFile) { done ->
                    val progress = ((done - settings.startMs) * 100 / (settings.endMs - settings.startMs)).toInt()
                    updateProgress(progress, "بک‌تست حساب · ${progress.coerceIn(0, 100)}٪")
                }
                ui {
                    // Clearing report detaches the R-mode report so paging and charts no longer
                    // point at it.
                    report = null; renderAccountReport(result)
                    state.text = if (result.complete) "بک‌تست حساب ذخیره شد؛ تمام ارقام شبیه‌سازی هستند" else "گزارش ناقص ذخیره شد؛ ارزش حساب فقط تا آخرین داده معتبر است"
                    state.setTextColor(if (result.complete) teal else gold)
                    // The scroll is posted so it runs after layout, when resultBox.top reflects
                    // the new content.
                    mainScroll.post { mainScroll.smoothScrollTo(0, resultBox.top) }
                }
            }
            return
        }
        // saveReport later writes the JSON summary beside this CSV with the same base name.
        val outputFile = File(getReports(), "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.csv")
        work("اجرای آفلاین؛ فقط کندل‌های بسته‌شده و گذشته هر لحظه استفاده می‌شوند…") {
            runPlainTest(meta, settings, outputFile)
        }
    }

    /**
     * Runs on the worker thread: the engine writes signal rows to output, the notes get the tested
     * range and archive coverage prefixed, the summary is saved, and the UI shows page 0.
     */
    private fun runPlainTest(meta: HistoryMeta, settings: BtSettings, output: File) { val r = BacktestEngine.run(meta, settings, output) { p -> val pct = ((p - settings.startMs) * 100 / (settings.endMs - settings.startMs)).toInt(); updateProgress(pct, "بک‌تست آفلاین · ${pct.coerceIn(0, 100)}٪") }
        val note = "${meta.name} · ${dateTimeFmt.format(Instant.ofEpochMilli(settings.startMs))} تا ${dateTimeFmt.format(Instant.ofEpochMilli(settings.endMs))} UTC\n" +
            "پوشش آرشیو: ${dateTimeFmt.format(Instant.ofEpochMilli(meta.firstMs))} تا ${dateTimeFmt.format(Instant.ofEpochMilli(meta.lastMs))}\n${r.notes}"; val full = r.copy(notes = note); saveReport(full); ui { report = full; reportPage = 0; renderReport(); state.text = "بک‌تست آفلاین تمام شد؛ نتایج شبیه‌سازی‌اند"; state.setTextColor(teal) } }
    /**
     * Key names here must match the ones showSaved reads; warmup, ambiguous and history_id differ
     * from the property names, and a null profit factor is stored as JSON null.
     */
    private fun saveReport(r: BtReport) { val o = JSONObject().put("signals", r.signals).put("entered", r.entered).put("completed", r.completed).put("wins", r.wins).put("losses", r.losses).put("netR", r.netR).put("profitFactor", r.profitFactor ?: JSONObject.NULL).put("maxDrawdownR", r.maxDrawdownR).put("gaps", r.gaps).put("bars", r.bars).put("unresolved", r.unresolved).put("notes", r.notes).put("warmup", r.warmupBars).put("ambiguous", r.ambiguousCases).put("history_id", r.historyId); File(r.output.parentFile, "${r.output.nameWithoutExtension}.json").writeText(o.toString()) }
    /**
     * Lists only JSON summaries, newest first by modification time; nothing happens while busy,
     * and an empty folder only shows a toast.
     */
    private fun showSaved() { if (busy) return; val files = getReports().listFiles()?.filter { it.extension == "json" }?.sortedWith(Comparator { a, b -> b.lastModified().compareTo(a.lastModified()) }) ?: emptyList(); if (files.isEmpty()) { Toast.makeText(this, "هنوز گزارشی ذخیره نشده", Toast.LENGTH_SHORT).show(); return }
        // Each entry's title is the first line of its notes, or the file name when the JSON cannot
        // be read.
        val names = files.map { try { JSONObject(it.readText()).optString("notes").substringBefore('\n') } catch (_: Exception) { it.name } }
        // The trades CSV path is rebuilt from the JSON base name, following the pairing made in
        // runTest and saveReport.
        AlertDialog.Builder(this).setTitle("گزارش‌های آفلاین ذخیره‌شده").setItems(names.toTypedArray()) { _, which -> try { val j = JSONObject(files[which].readText()); val tradesFile = File(files[which].parentFile, "${files[which].nameWithoutExtension}.csv")
            // optInt and optString default to 0 and an empty string for summaries without those
            // keys; missing required keys throw and go to error.
            report = BtReport(j.getInt("signals"), j.getInt("entered"), j.getInt("completed"), j.getInt("wins"), j.getInt("losses"), j.getDouble("netR"), if (!j.isNull("profitFactor")) j.getDouble("profitFactor") else null, j.getDouble("maxDrawdownR"), j.getInt("gaps"), j.getLong("bars"), j.getInt("unresolved"), tradesFile, j.getString("notes"), j.optInt("warmup"), j.optInt("ambiguous"), j.optString("history_id")); reportPage = 0; renderReport() } catch (e: Exception) { error(e) } }
            .setNegativeButton("بستن", null).show() }
    /**
     * Two decimals in US locale, so the output uses ASCII digits and a period.
     */
    private fun number(n: Double) = String.format(Locale.US, "%.2f", n)
    /**
     * Replaces the result box with the final account snapshot and totals, using the run's currency
     * throughout.
     */
    private fun renderAccountReport(r: AccountReport) { resultBox.removeAllViews(); val s = r.finalSnapshot; val currency = r.settings.currency
        resultBox.addView(label("حساب بک‌تست · ${if (r.complete) "نتیجه پایان بازه" else "آخرین وضعیت قابل محاسبه"}", 21f, teal, true)); gap(resultBox)
        resultBox.addView(label("سرمایه اولیه: ${number(r.settings.initialCapital)} $currency\nتایم‌فریم استراتژی: ${MarketTimeframe.label(r.timeframeMinutes)}\n${if (r.settings.mode == AccountMode.SPOT) "خرید نقدی بدون اهرم" else "قرارداد خطی شبیه‌سازی‌شده · اهرم ۱:${number(r.settings.leverage)}"}\nآخرین زمان ارزش‌گذاری: ${dateTimeFmt.format(Instant.ofEpochMilli(s.timeMs))} UTC", 13f, muted))
        // An incomplete run gets an extra warning before the figures.
        if (!r.complete) { gap(resultBox); resultBox.addView(label("به‌علت داده ناقص، نتیجه نهایی حساب قابل تأیید نیست. پوزیشن‌ها با قیمت ساختگی بسته نشده‌اند؛ ارقام زیر آخرین وضعیت قابل محاسبه‌اند.", 14f, gold, true)) }
        renderAccountReportMetric("موجودی · Balance", "${number(s.balance)} $currency")
        renderAccountReportMetric("اکوئیتی · Equity", "${number(s.equity)} $currency", teal)
        // A plus sign is added only above zero, while zero counts as teal.
        renderAccountReportMetric("سود / زیان شناور", "${if (s.floatingPnl > 0) "+" else ""}${number(s.floatingPnl)} $currency", if (s.floatingPnl >= 0) teal else Color.rgb(250, 113, 128))
        renderAccountReportMetric("مارجین مصرف‌شده · Margin", "${number(s.usedMargin)} $currency")
        renderAccountReportMetric(if (r.settings.mode == AccountMode.SPOT) "وجه آزاد برای خرید نقدی · Free cash" else "مارجین آزاد · Free margin", "${number(s.freeMargin)} $currency")
        // A null margin level shows a mode-specific explanation instead of a number.
        renderAccountReportMetric("سطح مارجین · Margin level", s.marginLevel?.let { "${number(it)}٪" } ?: if (r.settings.mode == AccountMode.SPOT) "کاربرد ندارد؛ حساب نقدی" else "تعریف نمی‌شود؛ مارجین مصرفی صفر است")
        if (r.settings.mode == AccountMode.SPOT) resultBox.addView(label("در حساب نقدی، موجودی حساب شامل بهای دارایی نگهداری‌شده است. خرید تازه از وجه نقد آزاد انجام می‌شود؛ مارجین مصرفی صفر و سطح مارجین بدون کاربرد است.", 12f, muted))
        gap(resultBox); resultBox.addView(label("${r.entered} ورود · ${r.completed} پوزیشن بسته‌شده · ${s.openPositions} پوزیشن باز\n${r.rejected} ورود ردشده · ${r.marginCalls} هشدار مارجین · ${r.stopOuts} بستن اجباری\nخالص تغییر موجودی: ${number(r.realizedNet)} $currency\nتغییر اکوئیتی نسبت به سرمایه اولیه: ${number(r.returnPercent)}٪\nبیشترین افت اکوئیتی: ${number(r.maxDrawdownPercent)}٪", 15f, ink, true))
        // The full account breakdown opens in AccountReportActivity with the summary file's path.
        gap(resultBox); resultBox.addView(label(r.notes, 12f, gold)); action(resultBox, "تمام پوزیشن‌ها، سود و ضرر روزانه و خروجی حساب", true) { startActivity(Intent(this, AccountReportActivity::class.java).putExtra("report_path", r.summaryFile.absolutePath)) } }

    // Adds a titled metric card to the result box.
    private fun renderAccountReportMetric(title:String, value:String, color:Int=ink){val box=col().apply{background=shape(panel); setPadding(dp(12),dp(10),dp(12),dp(10))}
        resultBox.addView(box,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=dp(8)})
        box.addView(label(title,12f,muted)); box.addView(label(value,20f,color,true))
    }

    /**
     * Maps engine status codes to labels; unknown codes are shown as they are.
     */
    private fun statusName(s:String)=when(s){"TP1"->"هدف اول";"TP2"->"هدف دوم";"STOP"->"حد ضرر";"EXPIRED"->"مهلت ورود تمام شد";"CANCELLED"->"ساختار باطل شد";"OPEN_AT_END"->"باز در پایان؛ خارج از آمار سود";"STOP_AFTER_TP1"->"حد ضرر پس از هدف اول";"WAITING_AT_END"->"منتظر ورود در پایان";"DATA_GAP"->"فاصله داده؛ نتیجه نامعلوم";"MISSED"->"پرش قیمت؛ ورود انجام نشد";else->s}
    /**
     * Rebuilds the result box for the current page of report; nothing happens without a report.
     */
    private fun renderReport(){val r=report?:return; resultBox.removeAllViews(); resultBox.addView(label("گزارش شبیه‌سازی",22f,teal,true)); gap(resultBox)
        resultBox.addView(label(r.notes,12f,muted)); gap(resultBox)
        resultBox.addView(label("${r.bars} کندل · ${r.signals} ستاپ · ${r.entered} ورود فرضی\n${r.completed} نتیجه بسته‌شده · ${r.wins} مثبت · ${r.losses} منفی\nخالص: ${number(r.netR)}R · نرخ نتیجه مثبت: ${number(r.winRate)}٪\nبیشترین افت تجمعی: ${number(r.maxDrawdownR)}R\nضریب سود: ${r.profitFactor?.let{number(it)}?:"تعریف‌نشده (زیان بسته‌شده صفر)"}\nفاصله‌های زمانی: ${r.gaps} · ورودهای بی‌نتیجه: ${r.unresolved}",16f,ink,true))
        gap(resultBox); resultBox.addView(label("ابهام‌های کندلی با محاسبه محافظه‌کارانه: ${r.ambiguousCases}\nکندل‌های M1 پیوسته قبل از شروع: ${r.warmupBars}\nآماده‌سازی به تایم‌فریم وابسته است؛ تا جمع‌شدن کندل‌های بسته‌شده کافی، روش مربوطه سیگنال نمی‌دهد.",12f,gold))
        gap(resultBox); resultBox.addView(label("افت سرمایه بر اساس نتایج بسته‌شده و R ثابت است؛ افت شناور داخل معامله و درصد واقعی حساب نیست. سیگنال‌های باز، داده‌گمشده و بدون ورود در نرخ برد منظور نمی‌شوند. داده کندلی ترتیب دقیق تیک‌ها را نشان نمی‌دهد؛ نتیجه تأیید سودآوری زنده نیست.",12f,gold))
        // exportFile is set before the picker opens so the 702 result knows which CSV to copy.
        action(resultBox,"ذخیره تمام جزئیات به CSV"){exportFile=r.output; startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE,"Rasad-backtest-${r.output.name}"),702)}
        action(resultBox,"سود و زیان روزانه هر استراتژی / تمام پوزیشن‌ها",true){startActivity(Intent(this, ReportsActivity::class.java).putExtra("report_path", r.output.absolutePath))}
        gap(resultBox); resultBox.addView(label("جزئیات سیگنال‌ها · صفحه ${reportPage+1}",17f,ink,true))
        // Reads one page of CSV rows for the zero-based reportPage.
        val rows=BacktestEngine.readPage(r.output,reportPage)
        if(rows.isEmpty()) resultBox.addView(label("سیگنالی در این صفحه نیست؛ نبود سیگنال به معنی ساخته‌شدن داده نمونه نیست.",13f,muted))
        // Rows with fewer than 13 fields are skipped. Fields used: 0 time in ms, 1 strategy, 2
        // side, 4–7 entry, stop, TP1 and TP2, 8 status and 11 result in R.
        rows.forEach{c->if(c.size>=13){col().apply{background=shape(panel); setPadding(dp(12),dp(10),dp(12),dp(10)); resultBox.addView(this,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=dp(9)})
            addView(label("${c[1]} · ${if(c[2]=="BUY") "خرید مشروط" else "فروش / سناریوی نزولی"}",15f,teal,true))
            addView(label("${dateTimeFmt.format(Instant.ofEpochMilli(c[0].toLong()))} UTC · ${statusName(c[8])}",12f,gold))
            // A result that does not parse as a number shows the not-computed text instead of an R
            // value.
            addView(label("ورود: ${c[4]}   حد ضرر: ${c[5]}\nTP1: ${c[6]}   TP2: ${c[7]}\nنتیجه: ${c[11].toDoubleOrNull()?.let{number(it)+"R"}?:"محاسبه نشده"}",13f,ink))
            action(this,"نمایش کندل‌های اطراف سیگنال"){showSignalChart(c)}
        }}}
        // Pages hold 30 signals each.
        if(reportPage>0)action(resultBox,"صفحه قبل"){reportPage--;renderReport()}; if((reportPage+1)*30 < r.signals)action(resultBox,"صفحه بعد"){reportPage++;renderReport()}
    }

    // Finds the stored history entry for the current report, loads its bars in the
    // background, and then draws the candle chart and its levels in a dialog.
    private fun showSignalChart(row: List<String>) {
        // The chart needs the archive the report was built from, found by historyId among the
        // listed items.
        val meta = items.firstOrNull{it.id==report?.historyId} ?: return error(IllegalArgumentException("آرشیو اصلی این گزارش دیگر روی گوشی موجود نیست"))
        val t = row[0].toLong()
        work("خواندن کندل‌های ذخیره‌شده…") {
            // Loads from 90 minutes before to 30 minutes after the signal, a two-hour window
            // capped at 120 bars.
            val bars = HistoryStore.preview(meta, t-90*60*1000, t+30*60*1000, 120)
            ui {
                // This local root shadows the screen's root field, so the chart goes into the
                // dialog body.
                val root = col(); root.setPadding(dp(12),dp(12),dp(12),dp(12)); root.setBackgroundColor(panel)
                root.addView(label("نمودار اجرای M1 آرشیو · تاریخی، بدون اتصال؛ تایم‌فریم تحلیل در گزارش نوشته شده است",12f,muted))
                val chart = CandleChart(this)
                // The bars are converted to a JSONArray of t, o, h, l and c objects for the
                // chart's bars property.
                chart.bars = JSONArray().also{a->bars.forEach{a.put(JSONObject().put("t",it.t).put("o",it.o).put("h",it.h).put("l",it.l).put("c",it.c))}}
                // The level prices come from row fields 4–7.
                chart.levels = JSONObject().put("entry",row[4].toDouble()).put("stop",row[5].toDouble()).put("tp1",row[6].toDouble()).put("tp2",row[7].toDouble())
                root.addView(chart,LinearLayout.LayoutParams(MATCH_PARENT,dp(250)))
                AlertDialog.Builder(this).setTitle("${row[1]} · ${dateTimeFmt.format(Instant.ofEpochMilli(t))}").setView(root)
                    .setPositiveButton("بستن",null).show()
                // Reached only after the dialog has been shown.
                state.text="نمودار تاریخی خوانده شد"
            }
        }
    }
}
