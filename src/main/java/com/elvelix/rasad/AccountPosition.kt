/*
 * Holds one position's lot sizes, prices and cash parts, and derives its net cash and whether it
 * was entered.
 */
package com.elvelix.rasad

data class AccountPosition(val id: Long, val signal: BtSignal, var initialLots: Double = 0.0, var remainingLots: Double = 0.0, var fillReference: Double = 0.0, var exitReference: Double = 0.0, var grossPnl: Double = 0.0, var fees: Double = 0.0, var financing: Double = 0.0, var rejection: String = "", var intrabarEntryTime: Long = -1L, var tp1Lots: Double = 0.0) {
    /**
     * Financing is added, so a negative value is a cost: 100 - 5 + (-2) = 93.
     */
    val netCash: Double get() = grossPnl - fees + financing
    /**
     * Zero or negative initialLots counts as not entered.
     */
    val entered: Boolean get() = initialLots > 0.0
}
