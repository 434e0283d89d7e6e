/*
 * Adds a tie-breaker to an existing comparator, ordering Daily rows by strategy name.
 */
package com.elvelix.rasad

import java.util.Comparator

import kotlin.comparisons.compareValues

class AccountReportDailyThenByComparator(
    private val previousComparator: Comparator<Any>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Strategy names are compared only when the earlier comparator ties, so the account row
        // stays first and the rest sort alphabetically.
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as AccountReportActivity.Daily).strategy, (b as AccountReportActivity.Daily).strategy
        )
    }
}
