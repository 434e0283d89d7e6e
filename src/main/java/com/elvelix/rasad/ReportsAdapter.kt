/*
 * Spinner adapter that colours each shown item and dropdown item with the reports activity's ink.
 * It also gives dropdown rows that activity's panel background and padding.
 */
package com.elvelix.rasad

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ReportsAdapter(private val activity: ReportsActivity, values: List<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { setTextColor(activity.ink) }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            setBackgroundColor(activity.panel)
            // Uses 12 on the sides and 14 on the top and bottom, each passed through the
            // activity's dp.
            setPadding(activity.dp(12), activity.dp(14), activity.dp(12), activity.dp(14))
        }
}
