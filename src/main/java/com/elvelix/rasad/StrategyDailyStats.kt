/*
 * Per-strategy daily tally of trade outcomes, with R totals and percentages. The win and loss
 * percentages are nullable.
 */
package com.elvelix.rasad

data class StrategyDailyStats(
    val strategy: String,
    val entered: Int,
    val closed: Int,
    val wins: Int,
    val losses: Int,
    val breakeven: Int,
    val open: Int,
    val unknown: Int,
    val grossProfitR: Double,
    val grossLossR: Double,
    val netR: Double,
    val winPercent: Double?,
    val lossPercent: Double?,
    val profitPercent: Double,
    val lossAmountPercent: Double,
    val netPercent: Double
)
