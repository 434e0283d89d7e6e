/*
 * Sorts AccountReportActivity.Daily rows on one key only: whether the row's strategy is the
 * account marker.
 */
package com.elvelix.rasad

import java.util.Comparator

import kotlin.comparisons.compareValues

// Puts the account-wide row ahead of the per-strategy rows.
class AccountReportDailyStrategyComparator : Comparator<Any> {
    /**
     * Maps "__ACCOUNT__" to 0 and every other strategy to 1, so all other rows tie here; arguments
     * that are not Daily throw ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues(
        when ((a as AccountReportActivity.Daily).strategy) {
            "__ACCOUNT__" -> 0
            else -> 1
        }, when ((b as AccountReportActivity.Daily).strategy) {
            "__ACCOUNT__" -> 0
            else -> 1
        })
}
