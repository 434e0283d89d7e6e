package com.elvelix.rasad

/**
 * Account state at timeMs; marginLevel is null with no open positions, where usedMargin would
 * divide by zero.
 */
data class AccountSnapshot(
    val timeMs: Long,
    val balance: Double,     // سرمایه + کل PnL بسته‌شده
    val equity: Double,      // balance + سود/زیان شناور
    val usedMargin: Double,  // جمع مارجین کل پوزیشن‌های باز
    val freeMargin: Double,  // equity - usedMargin
    val marginLevel: Double?,// equity/usedMargin×100؛ null = بدون پوزیشن
    val floatingPnl: Double, // جمع سود/زیان شناور
    val cash: Double,        // نقدینگی حساب
    val openPositions: Int
)
