/*
 * Holds one account event of a position: its type, side, lots, price, profit and costs, cash
 * amounts, an account snapshot and an optional reason.
 */
package com.elvelix.rasad

data class AccountEvent(
    val timeMs: Long,
    val positionId: Long,
    val strategy: String,
    val type: String,
    val side: Int,
    val lots: Double,
    val price: Double,
    val grossPnl: Double,
    val fee: Double,
    val financing: Double,
    val netCash: Double,
    val cashChange: Double,
    val snapshot: AccountSnapshot,
    val reason: String = ""
)
