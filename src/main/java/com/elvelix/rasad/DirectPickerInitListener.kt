/*
 * Handles the quote-unit spinner: once start-up is over, a new unit clears the chosen entry and
 * the search text and refilters the catalogue, while events during start-up are ignored.
 */
package com.elvelix.rasad

import android.view.View
import android.widget.AdapterView

internal class DirectPickerInitListener(
    private val picker: MainActivity.DirectPicker
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (picker.initializing) return
        picker.selected = null
        picker.search.setText("", false)
        picker.rebuildChoices()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
