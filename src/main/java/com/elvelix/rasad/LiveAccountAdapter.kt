/*
 * Spinner adapter that reuses ArrayAdapter's simple spinner TextView and only recolours it from
 * the owning LiveAccountActivity's ink and panel values.
 */
package com.elvelix.rasad

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** Spinner adapter that colours list labels with the activity's palette. */
class LiveAccountAdapter(
    private val activity: LiveAccountActivity,
    values: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
    /**
     * The cast relies on the item layout being a TextView. The closed spinner view gets only the
     * text colour.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            // Dropdown rows also take the panel colour as background.
            setBackgroundColor(activity.panel)
        }
}
