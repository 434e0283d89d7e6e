/*
 * Builds a right-to-left Android form for a shared backtest account, reads and writes its inputs
 * through SharedPreferences, and turns them into a validated AccountSettings. Property
 * initializers and init blocks run in source order, so that order fixes both the on-screen order
 * of widgets and when each widget exists. The mode and sizing spinners call update() to show or
 * hide the leverage, margin and sizing sections. selectHistory() derives a symbol and currency
 * from the chosen archive, and the Trendo gold preset can then fill in sample values. read()
 * parses and checks every field, and persist() saves the raw text and both spinner positions.
 */
package com.elvelix.rasad

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

class AccountSettingsForm(private val context: Context) {
    /**
     * Each text field is stored as a String under its own key, and the two spinners are stored as
     * Int positions under "mode" and "sizing".
     */
    private val prefs = context.getSharedPreferences("rasad_backtest_account", Context.MODE_PRIVATE)
    internal val ink = Color.rgb(236, 244, 248); private val muted = Color.rgb(148, 170, 188); private val teal = Color.rgb(85, 226, 178); private val gold = Color.rgb(243, 189, 104); internal val panel = Color.rgb(17, 31, 47)
    /**
     * Maps each preference key to its input. Insertion order is kept, so persist() writes in form
     * order. getValue() throws for any key that was never registered through edit().
     */
    private val fields = linkedMapOf<String, EditText>()
    private var selectedSymbol = ""
    private var selectedSource = ""
    /**
     * When this is non-null, the currency comes from the symbol and takes precedence over whatever
     * is typed in the currency field in read().
     */
    private var knownCurrency: String? = null
    /**
     * This must be created before the init blocks below add children to it.
     */
    val view = column()
    /**
     * These three boxes are created empty and attached later: riskBox and fixedBox directly to
     * view, marginBox inside the advanced section.
     */
    private val fixedBox = column()
    private val riskBox = column()
    private val marginBox = column()
    init {
        text(view, "حساب شبیه‌سازی و سرمایه اولیه", teal, 17f).setTypeface(null, android.graphics.Typeface.BOLD)
        text(view, "یک حساب مشترک برای همه استراتژی‌های انتخاب‌شده استفاده می‌شود؛ هر ورود از پول و مارجین همین حساب استفاده می‌کند.")
    }
    /**
     * Stays hidden until selectHistory() detects an XAUUSD archive from a Trendo source.
     */
    private val trendoPreset = text(view, "اعمال نمونه طلای ترندو XAUUSD", teal, 14f).apply {
        setPadding(dp(12), dp(14), dp(12), dp(14)); gravity = Gravity.CENTER; visibility = View.GONE
        background = GradientDrawable().apply { setColor(panel); cornerRadius = dp(12).toFloat(); setStroke(dp(1), teal) }
        isFocusable = true; setOnClickListener { applyTrendoGoldPreset() }
    }
    /**
     * Starts empty and only receives text when the preset is applied.
     */
    private val trendoPresetHint = text(view, "", gold).apply { visibility = View.GONE }
    init {
        edit(view, "capital", "سرمایه اولیه / موجودی شروع حساب", "10000")
        edit(view, "currency", "واحد حساب؛ دقیقاً همان واحد قیمت کندل‌ها", "", numeric = false)
    }
    private val unitHint = text(view, "با انتخاب آرشیو، واحد قیمت بررسی می‌شود.")
    private val unitConfirm = CheckBox(context).apply { text = "تأیید می‌کنم واحد حساب با واحد قیمت این فایل برابر است"; setTextColor(gold); textSize = 12f }.also { view.addView(it) }
    /**
     * Position 0 is spot and 1 is leveraged, and update() and read() both rely on that order. The
     * position is restored from the "mode" preference.
     */
    private val mode = choice(view, "نوع حساب", "mode", listOf("نقدی بدون اهرم (Spot)", "قرارداد خطی اهرمی (شبیه‌سازی)"))
    private val modeHint = text(view, "", gold)
    init {
        edit(view, "leverage", "اهرم؛ مثال ۱۰ یعنی ۱:۱۰", "1")
    }
    /**
     * Position 0 sizes by risk percent and 1 by fixed lots.
     */
    private val sizing = choice(view, "تعیین حجم هر ورود", "sizing", listOf("ریسک درصدی از اکوئیتی فعلی", "حجم ثابت به لات"))
    init {
        view.addView(riskBox)
        edit(riskBox, "risk", "ریسک هر ورود، درصد اکوئیتی فعلی", "1")
        text(riskBox, "حجم با فاصله ورود تا حد ضرر تعیین می‌شود. پرش قیمت، هزینه‌ها و چند پوزیشن هم‌زمان می‌توانند زیان واقعی شبیه‌سازی را از این درصد بیشتر کنند.")
        view.addView(fixedBox)
        edit(fixedBox, "fixed", "حجم ثابت هر ورود، به لات", "1")
        edit(view, "contract", "اندازه قرارداد؛ تعداد واحد دارایی در هر لات", "1")
        text(view, "برای رمزارز، قرارداد ۱ یعنی هر لات یک واحد رمزارز است. برای فارکس و طلا مشخصات قرارداد نماد بروکر خود را وارد کنید؛ تبدیل خودکار ارز حساب انجام نمی‌شود.")
        edit(view, "fee", "کارمزد هر سمت معامله، درصد ارزش خرید / فروش", "0.1")
        edit(view, "slippage", "لغزش نامطلوب هر اجرا، به واحد قیمت کندل", "0")
        edit(view, "positions", "حداکثر پوزیشن باز هم‌زمان در حساب", "10")
        // The toggle state is not saved, so this section is hidden every time the form is built.
        // Its min, step, max and margin fields are still parsed by read().
        val advanced = column().apply { visibility = View.GONE }
        val toggle = CheckBox(context).apply { text = "نمایش تنظیمات پیشرفته حجم و مارجین"; setTextColor(teal); textSize = 13f }
        view.addView(toggle); view.addView(advanced)
        toggle.setOnCheckedChangeListener { _, checked -> advanced.visibility = if (checked) View.VISIBLE else View.GONE }
        edit(advanced, "min", "حداقل حجم مجاز، لات", "0.001")
        edit(advanced, "step", "گام تغییر حجم، لات", "0.001")
        edit(advanced, "max", "حداکثر حجم مجاز هر پوزیشن، لات", "1000000")
        text(advanced, ""); advanced.addView(marginBox)
        edit(marginBox, "call", "هشدار مارجین؛ سطح مارجین بر حسب درصد", "100")
        edit(marginBox, "stopout", "بستن اجباری (Stop out)؛ سطح مارجین بر حسب درصد", "50")
        edit(marginBox, "longswap", "تأمین مالی خرید: مبلغ هر لات در هر روز؛ منفی = هزینه", "0")
        edit(marginBox, "shortswap", "تأمین مالی فروش: مبلغ هر لات در هر روز؛ منفی = هزینه", "0")
        text(marginBox, "مبلغ روزانه بر حسب واحد حساب به‌ازای هر لاتِ باقی‌مانده، در عبور از نیمه‌شب تهران اعمال می‌شود؛ تعطیلات هم یک روز حساب می‌شوند. تقویم سواپ سه‌برابر، نرخ متغیر صرافی و قواعد اختصاصی بروکر شبیه‌سازی نمی‌شوند.")
        text(view, "کندل M1 ترتیب دقیق معاملات را ندارد؛ اجرای سفارش، اسپرد، لغزش و مارجین با فرض‌های همین صفحه شبیه‌سازی می‌شوند.", gold)
        // The listeners are attached only after every field exists, because update() looks up
        // "leverage" through getValue().
        mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = update()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        sizing.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = update()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Sets visibility for the restored spinner positions before any selection callback
        // arrives.
        update()
    }
    /**
     * Converts dp to pixels and rounds. For example, at density 2.625, dp(12) gives 31.5, which
     * rounds to 32.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).roundToInt()
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    private fun text(parent: LinearLayout, value: String, color: Int = muted, size: Float = 12f) = TextView(context).apply { text = value; textSize = size; setTextColor(color); gravity = Gravity.RIGHT; setLineSpacing(dp(3).toFloat(), 1f) }.also { parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) }) }
    /**
     * Adds a label and a single-line LTR EditText whose starting text is the saved value or the
     * default. The signed flag is what allows negative swap amounts to be typed.
     */
    private fun edit(parent: LinearLayout, key: String, title: String, default: String, numeric: Boolean = true) = text(parent, title).let {
        EditText(context).apply { setText(prefs.getString(key, default)); setTextColor(ink); setHintTextColor(muted); textSize = 15f; isSingleLine = true; gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR; inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT }.also { parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); fields[key] = it }
    }
    /**
     * The saved index is clamped to the list, so a stale value of 5 with two items becomes 1. The
     * selection is set before any listener is attached.
     */
    private fun choice(parent: LinearLayout, title: String, key: String, values: List<String>) = text(parent, title).let {
        Spinner(context).apply {
            setPopupBackgroundDrawable(GradientDrawable().apply { setColor(panel) })
            adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup) = (super.getView(position, convertView, parent) as TextView).apply { setTextColor(ink) }
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = (super.getDropDownView(position, convertView, parent) as TextView).apply { setTextColor(ink); setBackgroundColor(panel) }
            }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            this.setSelection(prefs.getInt(key, 0).coerceIn(values.indices)); parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }
    /**
     * In spot mode, leverage is locked to "1" and the margin and swap box is hidden. Because of
     * this, persist() then saves "1" as the leverage.
     */
    private fun update() {
        val spot = mode.selectedItemPosition == 0
        fields.getValue("leverage").isEnabled = !spot
        if (spot) fields.getValue("leverage").setText("1")
        marginBox.visibility = if (spot) View.GONE else View.VISIBLE
        modeHint.text = if (spot) "نقدی: فقط با پول موجود خرید انجام می‌شود. فروش برای خروج از دارایی خریداری‌شده است؛ سیگنال فروشِ جدید، پوزیشن فروش استقراضی ایجاد نمی‌کند. مارجین و سطح مارجین کاربرد ندارند." else "اهرم‌دار: خرید و فروش در یک مدل قرارداد خطی با وثیقه حساب شبیه‌سازی می‌شوند. این گزینه به معنی پشتیبانی نوبیتکس از همین قرارداد یا قواعد مارجین نیست."
        fixedBox.visibility = if (sizing.selectedItemPosition == 1) View.VISIBLE else View.GONE
        riskBox.visibility = if (sizing.selectedItemPosition == 0) View.VISIBLE else View.GONE
    }
    fun selectHistory(meta: HistoryMeta?) {
        // The name is split on spaces and '·', and any "VENUE:" prefix is removed. For example,
        // "BINANCE:BTCUSDT · M1" yields the pieces "BTCUSDT", "", "", "M1". The first piece of
        // 2–20 uppercase letters or digits that is not a venue name wins, here "BTCUSDT". If
        // nothing matches, the result is an empty string.
        selectedSymbol = (meta?.name ?: "").split(' ', '·').map { it.trim().substringAfter(':').uppercase(Locale.US) }.firstOrNull { it.matches(Regex("[A-Z0-9]{2,20}")) && it !in setOf("BINANCE", "NOBITEX", "TRENDO") }.orEmpty()
        selectedSource = meta?.source.orEmpty()
        // This is the same test that applyTrendoGoldPreset() repeats before acting.
        val trendo = selectedSymbol == "XAUUSD" && (selectedSource.contains("ترندو") || selectedSource.contains("trendo", true))
        trendoPreset.visibility = if (trendo) View.VISIBLE else View.GONE
        trendoPresetHint.visibility = if (trendo) View.VISIBLE else View.GONE
        // Suffixes are checked first. For example, "BTCUSDT" gives USDT and "XAUUSD" takes the USD
        // branch. After that, a six-letter forex or metal pair takes its last three letters, so
        // "EURJPY" gives "JPY". Anything else, including an empty symbol, gives null, which means
        // the user must type the currency.
        knownCurrency = if (!selectedSymbol.matches(Regex("[A-Z0-9]{2,20}"))) null else when { selectedSymbol.endsWith("USDT") -> "USDT"; selectedSymbol.endsWith("IRT") -> "تومان"; selectedSymbol.endsWith("USDC") -> "USDC"; selectedSymbol.endsWith("USD") -> "USD"; selectedSymbol.endsWith("BTC") -> "BTC"; selectedSymbol.endsWith("ETH") -> "ETH"; selectedSymbol.length == 6 && setOf("EUR", "GBP", "USD", "AUD", "NZD", "CAD", "CHF", "JPY", "XAU", "XAG").contains(selectedSymbol.take(3)) && setOf("USD", "EUR", "GBP", "JPY", "CHF", "CAD", "AUD", "NZD").contains(selectedSymbol.takeLast(3)) -> selectedSymbol.takeLast(3); else -> null }
        val known = knownCurrency
        fields.getValue("currency").isEnabled = known == null
        if (known != null) fields.getValue("currency").setText(known)
        // The confirmation is cleared on every archive change, so a manually entered unit must be
        // confirmed again for each archive.
        unitConfirm.visibility = if (known == null) View.VISIBLE else View.GONE; unitConfirm.isChecked = false
        unitHint.text = when { meta == null -> "ابتدا آرشیو قیمت را انتخاب کنید."; known == "تومان" -> "واحد قیمت این آرشیو تومان است. IRT نوبیتکس در کندل‌ها تومان است؛ سرمایه را به ریال وارد نکنید."; known != null -> "واحد بر اساس نام نماد: " + known; else -> "" }
    }
    /**
     * Fills in leveraged fixed-lot sample values and sets visibility directly. It does nothing
     * unless the current selection is still Trendo XAUUSD. Exposure is 0.1 lot × 100 contract = 10
     * units, so a 1.0 price move is 10 in account currency.
     */
    private fun applyTrendoGoldPreset() {
        val trendo = selectedSymbol == "XAUUSD" && (selectedSource.contains("ترندو") || selectedSource.contains("trendo", true))
        if (!trendo) return
        mode.setSelection(1); sizing.setSelection(1)
        fields.getValue("capital").setText("1000"); fields.getValue("currency").setText("USD")
        fields.getValue("fixed").setText("0.1"); fields.getValue("contract").setText("100"); fields.getValue("leverage").setText("100")
        fixedBox.visibility = View.VISIBLE; riskBox.visibility = View.GONE; fields.getValue("leverage").isEnabled = true
        modeHint.text = ""
        trendoPresetHint.text = "نمونه اعمال شد: ۰٫۱ لات × ۱۰۰ اونس = ۱۰ اونس؛ حرکت ۱ دلار قیمت، پیش از هزینه‌ها ۱۰ دلار سود یا زیان می‌دهد. سرمایه و اهرم ۱:۱۰۰ مقادیر نمونه و قابل تغییرند. کارمزد ترندو مبنای لات دارد؛ درصد کارمزد این فرم به‌تنهایی معادل آن نیست. هزینه، حداقل حجم و قواعد مارجین را مطابق حساب خود وارد کنید."
    }
    // Persian/Arabic digits and separators to ASCII; thousands separators are dropped
    private fun normalize(raw: String) = raw.map { char -> when (char) { in '۰'..'۹' -> '0' + (char - '۰'); in '٠'..'٩' -> '0' + (char - '٠'); '\u066B' -> '.'; '\u2212' -> '-'; '\u066C', ',' -> null; else -> char } }.filterNotNull().joinToString("").trim()
    /**
     * Normalizes the digits, then requires a finite double. For example, "۱٬۲۳۴٫۵" parses as
     * 1234.5. Empty, unparsable, NaN or infinite input throws an IllegalArgumentException naming
     * the field in Persian.
     */
    private fun number(key: String) = normalize(fields.getValue(key).text.toString()).toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("مقدار «${when (key) { "leverage" -> "اهرم"; "slippage" -> "لغزش"; "contract" -> "اندازه قرارداد"; "fee" -> "کارمزد"; "risk" -> "ریسک هر ورود"; "fixed" -> "حجم ثابت"; "capital" -> "سرمایه اولیه"; "positions" -> "تعداد پوزیشن"; else -> "تنظیم پیشرفته $key" }}» معتبر نیست")
    /**
     * Checks the currency and its confirmation before any number, and throws on the first failure.
     * Fields that do not apply to the current mode are not parsed and receive fixed values
     * instead.
     */
    fun read(): AccountSettings {
        val spot = mode.selectedItemPosition == 0
        val currency = knownCurrency ?: fields.getValue("currency").text.toString().trim()
        if (currency.isBlank() || currency.length > 24 || '\n' in currency) throw IllegalArgumentException("واحد حساب را برابر واحد قیمت فایل وارد کنید")
        if (knownCurrency == null && !unitConfirm.isChecked) throw IllegalArgumentException("برابر بودن واحد حساب و واحد قیمت فایل را تأیید کنید")
        val capital = number("capital")
        val leverage = if (spot) 1.0 else number("leverage")
        // The inactive sizing value is 1.0, so the combined size and risk check below passes
        // without reading the hidden field.
        val fixed = if (sizing.selectedItemPosition == 1) number("fixed") else 1.0
        val risk = if (sizing.selectedItemPosition == 0) number("risk") else 1.0
        val contract = number("contract"); val fee = number("fee"); val slip = number("slippage")
        // These are always parsed, even while the advanced section is collapsed.
        val min = number("min"); val max = number("max"); val step = number("step"); val count = number("positions")
        // Spot uses 100 and 50, which satisfy the margin-level check without reading the hidden
        // margin fields.
        val call = if (spot) 100.0 else number("call"); val stopOut = if (spot) 50.0 else number("stopout")
        if (!(capital > 0.0)) throw IllegalArgumentException("سرمایه اولیه باید بیشتر از صفر باشد")
        if (!(leverage >= 1.0 && leverage <= 10000.0)) throw IllegalArgumentException("اهرم باید بین ۱ و ۱۰۰۰۰ باشد")
        if (!(fixed > 0.0 && risk > 0.0 && risk <= 100.0)) throw IllegalArgumentException("حجم باید مثبت و درصد ریسک بیشتر از صفر و حداکثر ۱۰۰ باشد")
        if (!(contract > 0.0 && min > 0.0 && step > 0.0 && max >= min)) throw IllegalArgumentException("اندازه قرارداد، حداقل حجم و گام باید مثبت باشند؛ حداکثر حجم نباید کمتر از حداقل باشد")
        if (!(fee >= 0.0 && fee < 100.0 && slip >= 0.0)) throw IllegalArgumentException("کارمزد باید از صفر تا کمتر از ۱۰۰ درصد و لغزش نامنفی باشد")
        // The count must be a whole number from 1 to 1000. For example, 2.5 % 1.0 = 0.5 fails,
        // while 10.0 passes and becomes 10.
        if (!(count >= 1.0 && count <= 1000.0 && count % 1.0 == 0.0)) throw IllegalArgumentException("تعداد پوزیشن هم‌زمان باید عدد صحیح بین ۱ و ۱۰۰۰ باشد")
        // Stop-out may equal the warning level but not exceed it. For example, call 100 with
        // stop-out 50 passes, and call 40 with stop-out 50 fails.
        if (!(call >= 0.0 && stopOut >= 0.0 && stopOut <= call)) throw IllegalArgumentException("سطح هشدار مارجین و استاپ‌اوت باید نامنفی باشند؛ استاپ‌اوت حداکثر برابر هشدار مارجین باشد")
        // Swap amounts are parsed only in leveraged mode and are zero for spot.
        val settings = AccountSettings(if (spot) AccountMode.SPOT else AccountMode.LEVERAGED, capital, currency,
            if (sizing.selectedItemPosition == 0) AccountSizing.RISK_PERCENT else AccountSizing.FIXED_LOTS, fixed, risk,
            contract, min, step, max, leverage, fee, slip, if (spot) 0.0 else number("longswap"), if (spot) 0.0 else number("shortswap"), count.toInt(), call, stopOut)
        // The returned settings have passed both this form's checks and
        // AccountSettings.validate().
        settings.validate(); return settings
    }
    /**
     * Saves the raw field text without normalizing or validating it, so invalid input is shown
     * again on the next build. SharedPreferences.apply() writes asynchronously.
     */
    fun persist() { val editor = prefs.edit(); fields.forEach { (key, field) -> editor.putString(key, field.text.toString()) }; editor.putInt("mode", mode.selectedItemPosition).putInt("sizing", sizing.selectedItemPosition).apply() }
}
