/*
 * Breaks ties of the receiver comparator by ascending PositionRecord id, so elements must be
 * PositionRecord.
 */
package com.elvelix.rasad

internal fun <T> Comparator<T>.thenById(): Comparator<T> = Comparator { a, b ->
    val first = compare(a, b)
    if (first != 0) first else compareValues((a as PositionRecord).id, (b as PositionRecord).id)
}
