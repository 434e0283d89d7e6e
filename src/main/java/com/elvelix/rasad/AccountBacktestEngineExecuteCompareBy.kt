/*
 * Orders items, cast to BtSignal, by ascending createdMs; any other type throws
 * ClassCastException.
 */
package com.elvelix.rasad

import java.util.Comparator

internal class AccountBacktestEngineExecuteCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BtSignal).createdMs, (b as BtSignal).createdMs)
}
