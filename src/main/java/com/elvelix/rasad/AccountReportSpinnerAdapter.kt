/*
 * Shows a list of strings in a spinner using the activity's colors. The closed view gets only the
 * ink text color, while each dropdown row also gets the panel background and extra padding.
 */
package com.elvelix.rasad

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class AccountReportSpinnerAdapter(
    private val activity: AccountReportActivity, values: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the root of simple_spinner_item is a TextView. The color is set
        // on every call since the view may be a recycled convertView.
        val view = super.getView(position, convertView, parent) as TextView
        view.setTextColor(activity.ink)
        return view
    }

    override fun getDropDownView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        // Dropdown rows use the same layout, so the same cast applies.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.setTextColor(activity.ink)
        view.setBackgroundColor(activity.panel)
        view.setPadding(activity.dp(12), activity.dp(14), activity.dp(12), activity.dp(14))
        return view
    }
}
