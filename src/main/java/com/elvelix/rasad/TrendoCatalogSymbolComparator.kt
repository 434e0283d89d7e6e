package com.elvelix.rasad

import kotlin.Comparator

internal class TrendoCatalogSymbolComparator : Comparator<MainActivity.MarketChoice> {
    /**
     * Orders market choices by symbol in ascending natural order.
     */
    override fun compare(a: MainActivity.MarketChoice, b: MainActivity.MarketChoice): Int =
        compareValues(a.symbol, b.symbol)
}
