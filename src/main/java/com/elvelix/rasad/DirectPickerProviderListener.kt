/*
 * Switches the picker to the provider at the spinner's position. It clears the chosen entry and
 * the search text, resets the quote filter, then reloads the catalogue and the watch list.
 */
package com.elvelix.rasad

import android.view.View
import android.widget.AdapterView

internal class DirectPickerProviderListener(
    private val picker: MainActivity.DirectPicker
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions follow MainActivity's providers list; position 0 and any unexpected value both
        // map to nobitex.
        val provider = when (position) {
            1 -> "binance"
            2 -> "trendo"
            else -> "nobitex"
        }
        // The first callback after layout reports the saved provider, so nothing is reset then.
        if (provider != picker.provider) {
            picker.provider = provider
            picker.selected = null
            picker.search.setText("", false)
            picker.quote.setSelection(0)
            picker.rebuildChoices()
            picker.renderWatch()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
