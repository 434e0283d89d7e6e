package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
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
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.Future

/**
 * Offline on-device strategy test. The scrollable interface collects history,
 * date range, strategies, timeframe, tick size, spread and cost settings before
 * the run button.
 */
class BacktestActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    private val panel = Color.rgb(17, 31, 47)
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    /**
     * LinkedHashMap keeps the checkboxes in insertion order, so strategies stay in the order they
     * appear on screen.
     */
    private val strategies = LinkedHashMap<String, CheckBox>()

    private lateinit var mainScroll: ScrollView
    private lateinit var root: LinearLayout
    private lateinit var datasets: Spinner
    private lateinit var availability: TextView
    private lateinit var startInput: EditText
    private lateinit var endInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var accountEnabled: CheckBox
    private lateinit var accountForm: AccountSettingsForm
    private lateinit var costInput: EditText
    private lateinit var timeframeInput: Spinner
    private lateinit var tickInput: EditText
    private lateinit var spreadInput: EditText
    private lateinit var resultBox: LinearLayout
    private lateinit var state: TextView
    private lateinit var progress: ProgressBar

    private var selected: HistoryMeta? = null
    private var busy = false
    private var task: Future<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = bg
        window.navigationBarColor = bg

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
            datasets = Spinner(this).apply { popupBackgroundDrawable = shape(panel) }
            section.addView(datasets)
            availability = label("هنوز تاریخچه‌ای روی گوشی ذخیره نشده است", 12f, muted)
            section.addView(availability)
            nameInput = edit(section, "نام نماد / آرشیو برای دریافت یا ورود CSV",
                FeedState.selected.substringAfter(':').ifBlank { "BTCUSDT" })
            section.addView(label(
                "CSV باید M1 و از قدیم به جدید باشد. فرمت متاتریدر (DATE/TIME) و timestamp,open,high,low,close پشتیبانی می‌شود.",
                11f, muted))
            action(section, "ورود فایل CSV / خروجی متاتریدر") { askImport() }
            action(section, "حذف آرشیو انتخاب‌شده") {
                // Deleting an archive is refused while an operation is running, so a running task
                // never loses its data under it.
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
            // The dates are in UTC to match the section title. The start defaults to one month
            // before today, and the end day is included.
            val today = LocalDate.now(ZoneOffset.UTC)
            startInput = edit(section, "از تاریخ YYYY-MM-DD", today.minusMonths(1).toString())
            endInput = edit(section, "تا تاریخ YYYY-MM-DD (شامل این روز)", today.toString())
            action(section, "یک ماه منتهی به پایان آرشیو") { preset(false) }
            action(section, "یک سال منتهی به پایان آرشیو") { preset(true) }
            section.addView(label(
                "برای دریافت جدید، تاریخ دلخواه را وارد کنید. یک سال M1 تا حدود ۵۲۵ هزار کندل است؛ دریافت اولیه ممکن است چند دقیقه یا بیشتر طول بکشد. برنامه را باز نگه دارید.",
                11f, muted))
            gap(section, 6)
            val provider = getSharedPreferences("rasad", MODE_PRIVATE)
                .getString("direct_provider", "nobitex")
            // Any provider value other than binance or trendo, including the default, is shown as
            // Nobitex.
            val providerLabel = when (provider) {
                "binance" -> "بایننس"
                "trendo" -> "ترندو"
                else -> "نوبیتکس"
            }
            section.addView(label(
                "منبع مستقیم انتخاب‌شده: $providerLabel. برای انتخاب صریح منبع، نماد را مانند trendo:XAUUSD، nobitex:PAXGIRT یا binance:BTCUSDT بنویسید. در نوبیتکس، IRT یعنی تومان و USDT یعنی تتر؛ تتر دلار نقدی نیست. منبع در زمان خطا خودکار عوض نمی‌شود.",
                11f, muted))
            action(section, "دریافت از صرافی انتخاب‌شده") { download(false) }
            action(section, "دریافت طلا / فارکس از موتور متاتریدر") { download(true) }
        }

        // Declared outside the card so the checkbox listener below can capture it. It is assigned
        // inside also, which runs its block exactly once, so it is set before first use.
        val legacyCosts: LinearLayout
        card().also { section ->
            section.addView(label("۳ · روش و فرض‌های شبیه‌سازی", 17f, teal, true))
            gap(section)
            for (name in listOf("SP2L", "Pro-BTB", "Micro-MAP")) {
                strategies[name] = CheckBox(this).apply {
                    text = name; setTextColor(ink); isChecked = true
                    section.addView(this)
                }
            }
            // Backtest settings live in their own preferences file, apart from the general "rasad"
            // preferences.
            val accountPrefs = getSharedPreferences("rasad_backtest_account", MODE_PRIVATE)
            section.addView(label("تایم‌فریم تحلیل استراتژی", 12f, muted))
            timeframeInput = Spinner(this).apply {
                popupBackgroundDrawable = shape(panel)
                adapter = object : ArrayAdapter<String>(
                    this@BacktestActivity,
                    android.R.layout.simple_spinner_item,
                    MarketTimeframe.supported.map(MarketTimeframe::label)
                ) {
                    // Both the closed spinner row and its dropdown rows are set to the light ink
                    // color so they stay readable on the dark panel.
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
                // The timeframe is looked up in the backtest preferences first, then in the shared
                // "rasad" preferences, and defaults to 1.
                val savedTimeframe = accountPrefs.getInt(
                    "timeframe_minutes",
                    getSharedPreferences("rasad", MODE_PRIVATE)
                        .getInt("timeframe_minutes", 1))
                // A saved value that is not in MarketTimeframe.supported gives indexOf -1, which
                // is clamped to 0 so the first entry is selected instead of an invalid position.
                setSelection(MarketTimeframe.supported.indexOf(savedTimeframe).coerceAtLeast(0))
                section.addView(this)
            }
            section.addView(label(
                "سیگنال از کندل بسته‌شده تایم‌فریم انتخابی ساخته می‌شود؛ بررسی ورود و خروج همچنان با کندل‌های M1 آرشیو است. برای تایم‌فریم‌های بزرگ، تاریخچه کافی قبل از شروع آزمون لازم است؛ مرجع روش BTB در ۴ساعته حداقل ۲۵ کندل روزانه بسته‌شده می‌خواهد. دریافت جدید ترندو کندل‌های بومی و تاریخچه آماده‌سازی را هم ذخیره می‌کند.",
                11f, muted))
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
            accountEnabled = CheckBox(this).apply {
                text = "بک‌تست با سرمایه، موجودی و مارجین حساب"
                setTextColor(teal)
                isChecked = accountPrefs.getBoolean("enabled", true)
                textSize = 15f
                section.addView(this)
            }
            legacyCosts = col().also(section::addView)
            costInput = edit(legacyCosts,
                "فقط مدل قدیمی: کارمزد + لغزش اضافی هر نتیجه، به واحد R",
                accountPrefs.getString("cost_r", "0") ?: "0", true)
            legacyCosts.addView(label(
                "حالت قدیمی فقط نتیجه برحسب R را محاسبه می‌کند؛ سرمایه، محدودیت پول، اکوئیتی و مارجین در آن شبیه‌سازی نمی‌شود. ۱R فاصله ورود تا حد ضرر است.",
                12f, gold))
            accountForm = AccountSettingsForm(this)
            section.addView(accountForm.view)
            // The listener keeps the account form and the legacy R-cost fields in step with the
            // checkbox. The direct call applies the saved checkbox state once at startup.
            accountEnabled.setOnCheckedChangeListener { _, _ -> updateMode(this, legacyCosts) }
            updateMode(this, legacyCosts)
            section.addView(label(
                "خروج هدف اول حدود ۵۰٪ حجم است و باقی در TP2 یا حد ضرر بسته می‌شود؛ در مدل حساب، گام و حداقل حجم نیز رعایت می‌شوند. استاپ ثابت است. در کندل مبهم، حد ضرر مقدم است؛ برای ورود میان‌ کندل، سود همان کندل منظور نمی‌شود.",
                12f, gold))
            action(section, "اجرای بک‌تست آفلاین", true, ::runTest)
        }

        state = label("آماده؛ برای بک‌تست اینترنت لازم نیست", 13f, teal).also(root::addView)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A max of 100 means progress values are percentages.
            max = 100
            visibility = View.GONE
            root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)))
        }
        action(root, "توقف عملیات روی گوشی") {
            // cancel(true) only asks the running task to stop, so the status says a stop was
            // requested rather than done. If no task was started, this does nothing.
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
        // refresh runs last because it fills views created above, such as datasets, availability
        // and resultBox.
        resultBox = col().also(root::addView)
        refresh()
    }

}
