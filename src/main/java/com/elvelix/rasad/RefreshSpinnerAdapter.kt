/*
 * Spinner adapter that colors the closed item with the BacktestActivity's ink and the dropdown
 * rows with ink over its panel. The casts require the standard item layouts to be TextViews.
 */
package com.elvelix.rasad

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

private class RefreshSpinnerAdapter(
    private val activity: BacktestActivity, names: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            setBackgroundColor(activity.panel)
        }
}
