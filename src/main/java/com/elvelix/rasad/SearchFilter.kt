/*
 * Filters the picker's catalogue for the search box. Both the query and each choice's toString go
 * through normalizeSearch, and the query is split into space-separated terms that all must appear.
 * The matches go to the adapter's filtered list on the UI thread, and a picked choice is written
 * back into the box as its toString.
 */
package com.elvelix.rasad

import android.widget.Filter

internal class SearchFilter(
    private val host: MainActivity,
    private val adapter: MainActivity.SearchAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val query = host.normalizeSearch(constraint?.toString().orEmpty())
        val terms = query.split(' ').filter(String::isNotEmpty)
        // An empty query shows the whole catalogue. Term order does not matter, so "usdt btc"
        // matches "BTCUSDT · BTC / USDT".
        val matches = if (terms.isEmpty()) adapter.all else adapter.all.filter { choice ->
            terms.all { host.normalizeSearch(choice.toString()).contains(it) }
        }
        return FilterResults().apply {
            values = matches
            count = matches.size
        }
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        @Suppress("UNCHECKED_CAST")
        adapter.filtered = results.values as? List<MainActivity.MarketChoice> ?: emptyList()
        adapter.notifyDataSetChanged()
    }

    /**
     * The box then holds exactly selected.toString(), so DirectPickerSearchWatcher keeps the pick
     * until the text is edited.
     */
    override fun convertResultToString(resultValue: Any?): String =
        resultValue?.toString().orEmpty()
}
