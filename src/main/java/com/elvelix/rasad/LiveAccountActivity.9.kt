/*
 * Shows a dialog form for starting a paper trading account on one live market taken from the
 * FeedState snapshot. Each input is registered by newAccountInput into a shared map keyed by field
 * name and backed by a preferences file. Choosing a market runs newAccountSelectMarket, which
 * receives the currency, contract, mode and notice views so it can refresh them. The positive
 * button hands every part of the form to startNewAccount.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class LiveAccountActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    private val gold = Color.rgb(243, 189, 104)

    /**
     * When true, newAccount returns at once and shows no dialog; the code shown here only reads
     * it.
     */
    private var busy = false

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
        val status = label("", 12f, muted)
        form.addView(status)
        form.addView(label("همه استراتژی\u200cها روی همین نماد و تایم\u200cفریم ثبت می\u200cشوند. با ساخت حساب جدید، حساب قبلی متوقف می\u200cشود و سوابق آن باقی می\u200cماند.", 12f, muted))
        gap(form)
        val errorLabel = label("", 13f, red); form.addView(errorLabel)
        // Currency last applied to the form, shared by every market selection.
        val knownCurrency = Ref.ObjectRef<String>()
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
                newAccountSelectMarket(markets, choice, knownCurrency, currencyOverride, marketNotice, this@LiveAccountActivity, contract, contractNotice, mode, confirmContract, advancedButton, status, values, preferences)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        mode.onItemSelectedListener = modeListener
        // Called directly so the notices, contract and currency match the preselected market
        // before the dialog first appears.
        newAccountSelectMarket(markets, choice, knownCurrency, currencyOverride, marketNotice, this, contract, contractNotice, mode, confirmContract, advancedButton, status, values, preferences)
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

}
