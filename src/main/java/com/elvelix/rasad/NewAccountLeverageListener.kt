package com.elvelix.rasad

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.EditText

/** Enables the leverage field only for the second option and resets its value to match. */
class NewAccountLeverageListener(
    private val leverage: EditText,
    private val prefs: SharedPreferences,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 forces leverage 1. Other positions replace a leftover 1 with the saved
        // preference (default 100) but keep any other typed value.
        leverage.isEnabled = position == 1
        if (position == 0) leverage.setText("1")
        else if (leverage.text.toString() == "1") leverage.setText(prefs.getString("leverage", "100"))
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
