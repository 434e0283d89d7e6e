package com.elvelix.rasad

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** A [Spinner] adapter that renders its labels in the app's ink color
    (onto both the collapsed field and the dropdown list). */
internal class TimeframeAdapter(
    private val host: MainActivity,
    items: List<String>
) : ArrayAdapter<String>(host, android.R.layout.simple_spinner_dropdown_item, items) {
    /**
     * The collapsed field changes only color and size, keeping the stock layout's padding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(INK)
            textSize = 15f
        }

    /**
     * Dropdown rows get the panel background and 14dp padding on each side, so ink text stays
     * readable.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(INK)
            setBackgroundColor(PANEL)
            textSize = 15f
            setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14))
        }
}
