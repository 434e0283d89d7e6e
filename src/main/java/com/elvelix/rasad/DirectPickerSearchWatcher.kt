/*
 * Drops the picker's chosen catalogue entry once the search text stops matching that entry's
 * toString, so add() falls back to the typed text.
 */
package com.elvelix.rasad

import android.text.Editable
import android.text.TextWatcher

internal class DirectPickerSearchWatcher(
    private val picker: MainActivity.DirectPicker
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString() != picker.selected?.toString()) picker.selected = null
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
