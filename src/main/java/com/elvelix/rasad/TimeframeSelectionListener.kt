package com.elvelix.rasad

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

/**
 * The timeframe selector's selection handler: persists the new candle length,
 * reconnects the running live feed (unless it is a demo) while keeping the
 * current tab, or otherwise forces a fresh render, then toasts the chosen
 * timeframe's name.
 */
internal class TimeframeSelectionListener(
    private val values: List<Int>,
    private val prefs: SharedPreferences,
    private val host: MainActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val minutes = values[position]
        // Picking the stored value (default 1 minute) does nothing, so a repeated or initial
        // callback neither reconnects nor toasts.
        if (minutes == prefs.getInt("timeframe_minutes", 1)) return
        // apply() writes to disk in the background, but later getInt calls see the new value at
        // once.
        prefs.edit().putInt("timeframe_minutes", minutes).apply()
        // Keep the tab that was on screen across the reconnect.
        val keptTab = host.tab
        if (FeedState.running && !FeedState.demo) {
            host.connectFeed(FeedState.selected)
            host.tab = keptTab
            host.renderTabs()
            host.render()
        } else {
            // Clearing the signature makes render redraw instead of treating the state as
            // unchanged.
            host.lastSignature = ""
            host.render()
        }
        Toast.makeText(host, "تایم\u200cفریم ${host.timeframeLabel(minutes)} انتخاب شد", Toast.LENGTH_SHORT).show()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
