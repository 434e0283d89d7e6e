/*
 * Breaks ties of the wrapped comparator by ordering items, cast to BtSignal, by strategy; a
 * non-zero result passes through unchanged.
 */
package com.elvelix.rasad

import java.util.Comparator

internal class AccountBacktestEngineExecuteThenBy<T>(private val comparator: Comparator<in T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as BtSignal).strategy, (b as BtSignal).strategy)
    }
}
