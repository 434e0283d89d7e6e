/*
 * Builds and drives a form for creating a live paper account. newAccountInput adds a labelled
 * EditText to a parent layout and registers it in a shared field map under its preference key.
 * selectMarket fills the currency, contract size, volume bounds and mode from the market chosen in
 * the spinner. onConfirmClick reads every field back through readNumber, builds and validates
 * AccountSettings, saves the inputs, starts the account in background work and then refreshes the
 * activity state on the UI thread. Every key later read with getValue must first have been
 * registered by newAccountInput, or getValue throws.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private val muted = Color.rgb(148, 170, 188)
    private val ink = Color.rgb(236, 244, 248)

    private lateinit var dateInput: EditText
    private lateinit var allDates: CheckBox
    /**
     * selectedId, loaded, choices, page and signature are overwritten together once an account is
     * created, so the next render works from one consistent state.
     */
    private var selectedId: String? = null
    private var loaded: JSONObject? = null
    private var choices: List<JSONObject> = emptyList()
    private var page = 0
    private var signature: String? = null

    companion object {
        /**
         * The label is added before the field so it sits above it. The EditText is the returned
         * value. If a key is registered twice, the map keeps only the later field, while both
         * views stay in the parent.
         */
        private fun newAccountInput(activity: LiveAccountActivity, prefs: SharedPreferences, fields: LinkedHashMap<String, EditText>, parent: LinearLayout, key: String, title: String, default: String, persist: Boolean, numeric: Boolean) = activity.run {
            parent.addView(label(title, 12f, muted))
            EditText(activity).apply {
                // When persist is false the stored value is ignored and the default is always
                // shown. When it is true, getString falls back to the default if the key was never
                // saved.
                setText((if (persist) prefs.getString(key, default) else default))
                contentDescription = title; setTextColor(ink); setHintTextColor(muted)
                // Text direction is forced left-to-right, so numbers and symbols keep their order
                // whatever the layout direction is.
                isSingleLine = true; gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR
                inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT
                parent.addView(this, LinearLayout.LayoutParams(-1, -2))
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
            return market.optInt("timeframe_minutes", FeedState.snapshot?.optInt("timeframe_minutes", activity.getSharedPreferences("rasad", 0).getInt("timeframe_minutes", 1)) ?: 1)
        }

        private fun selectMarket(markets: List<JSONObject>, marketChoice: Spinner, knownCurrency: Ref.ObjectRef<String?>, currency: EditText, hint: TextView, activity: LiveAccountActivity, contract: EditText, contractHint: TextView, mode: Spinner, confirm: CheckBox, toggle: CheckBox, costs: TextView, fields: LinkedHashMap<String, EditText>, prefs: SharedPreferences) {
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
            // Index 0 means spot and index 1 means leveraged, which matches how onConfirmClick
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

        private fun onConfirmClick(confirm: CheckBox, currency: EditText, mode: Spinner, markets: List<JSONObject>, marketChoice: Spinner, prefs: SharedPreferences, dialog: AlertDialog, activity: LiveAccountActivity, error: TextView, content: ScrollView, fields: LinkedHashMap<String, EditText>, form: LinearLayout) {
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
                    readNumber(activity, fields, "fixed"), contractSize = readNumber(activity, fields, "contract"), minLot = readNumber(activity, fields, "min"), lotStep = readNumber(activity, fields, "step"), maxLot = readNumber(activity, fields, "max"),
                    leverage = if (isSpotSelected) 1.0 else readNumber(activity, fields, "leverage"), feePercent = readNumber(activity, fields, "fee"), slippagePercent = readNumber(activity, fields, "slippage"),
                    maxPositions = positionLimit.toInt(), marginCall = readNumber(activity, fields, "call"), stopOut = readNumber(activity, fields, "stopout"), longSwap = if (isSpotSelected) 0.0 else readNumber(activity, fields, "longswap"), shortSwap = if (isSpotSelected) 0.0 else readNumber(activity, fields, "shortswap"))
                // Validation runs before anything is saved or dismissed, so any exception it
                // throws lands in the catch below and the dialog stays open.
                newSettings.validate()
                // The market key and timeframe are captured before the dialog closes, so the
                // background work never reads the spinner.
                val marketKey = markets[marketChoice.selectedItemPosition].optString("key")
                val timeframe = selectedTimeframe(markets, marketChoice, activity)
                // Runs only after validation succeeds. Currency and contract are skipped because
                // selectMarket derives them from each market.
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
