/*
 * Sorts files newest first, because b's lastModified is passed before a's, so a later timestamp
 * sorts earlier.
 */
package com.elvelix.rasad

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

class AccountReportFileRecencyComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues(
        (b as File).lastModified(), (a as File).lastModified()
    )
}
