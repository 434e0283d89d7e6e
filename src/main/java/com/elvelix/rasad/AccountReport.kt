/*
 * Holds the outcome of one account run over a named history: the settings it started from, its
 * final snapshot, counts of trade attempts and results, profit, fee and drawdown totals, and the
 * files written for positions, events, snapshots, daily rows and the summary. The three derived
 * values are computed on each read from settings and finalSnapshot, not stored.
 */
package com.elvelix.rasad

import java.io.File

data class AccountReport(
    val settings: AccountSettings,
    val finalSnapshot: AccountSnapshot,
    val historyId: String,
    val historyName: String,
    val source: String,
    val startMs: Long,
    val endMs: Long,
    val bars: Long,
    val gaps: Int,
    val complete: Boolean,
    val notes: String,
    val attempts: Int,
    val entered: Int,
    val completed: Int,
    val rejected: Int,
    val wins: Int,
    val losses: Int,
    val grossProfit: Double,
    val grossLoss: Double,
    val fees: Double,
    val financing: Double,
    val maxDrawdown: Double,
    val maxDrawdownPercent: Double,
    val marginCalls: Int,
    val stopOuts: Int,
    val positionsFile: File,
    val eventsFile: File,
    val snapshotsFile: File,
    val dailyFile: File,
    val summaryFile: File,
    val timeframeMinutes: Int = 1
) {
    /**
     * Uses equity, while realizedNet uses balance; with initialCapital 10000 and equity 10500 this
     * gives 500.
     */
    val netProfit: Double get() = finalSnapshot.equity - settings.initialCapital
    val realizedNet: Double get() = finalSnapshot.balance - settings.initialCapital
    /**
     * Divides netProfit by initialCapital, so 500 on 10000 gives 5.0; a zero initialCapital yields
     * Infinity or NaN, because Double division does not throw.
     */
    val returnPercent: Double get() = netProfit / settings.initialCapital * 100.0
}
