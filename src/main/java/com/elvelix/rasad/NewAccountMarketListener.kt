/*
 * Forwards market-spinner selections to LiveAccountActivity.newAccountSelectMarket. It holds every
 * form view, the market list, preferences and a mutable currency reference shared with its
 * creator, so the handler can refresh the new-account form. The listener keeps no state of its
 * own.
 */
package com.elvelix.rasad

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Refreshes the new-account form when a market is selected. */
class NewAccountMarketListener(
    private val markets: List<JSONObject>,
    private val marketChoice: Spinner,
    private val knownCurrency: Ref.ObjectRef<String?>,
    private val currency: EditText,
    private val hint: TextView,
    private val activity: LiveAccountActivity,
    private val contract: EditText,
    private val contractHint: TextView,
    private val mode: Spinner,
    private val confirm: CheckBox,
    private val toggle: CheckBox,
    private val costs: TextView,
    private val fields: LinkedHashMap<String, EditText>,
    private val prefs: SharedPreferences,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position and id are dropped. Only the spinner itself is handed over, along with the form
        // state.
        LiveAccountActivity.newAccountSelectMarket(markets, marketChoice, knownCurrency, currency, hint, activity,
            contract, contractHint, mode, confirm, toggle, costs, fields, prefs)
    }

    /**
     * Clearing the selection leaves the form unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
