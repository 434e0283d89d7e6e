package com.elvelix.rasad

import kotlin.math.abs
import kotlin.math.round

data class AccountSettings(
    val mode: AccountMode = AccountMode.SPOT,
    val initialCapital: Double = 10_000.0,
    /** واحد پول حساب؛ مثلاً USD/EUR/BTC/ETH. */
    val currency: String = "USDT",
    val sizing: AccountSizing = AccountSizing.RISK_PERCENT,
    /** حجم هر معامله در حالت حجم ثابت. */
    val fixedLots: Double = 1.0,
    /** در حالت ریسک‌درصدی: هر معامله چند درصد از سرمایه ریسک شود. */
    val riskPercent: Double = 1.0,
    val contractSize: Double = 1.0,   // تعداد واحد پایه در هر 1.0 حجم معامله
    val minLots: Double = 0.001,
    val lotStep: Double = 0.001,
    val maxLots: Double = 1_000_000.0,
    val leverage: Double = 1.0,
    val feePercent: Double = 0.1,     // درصد کارمزد معامله
    val slippage: Double = 0.0,       // لغزش ثابت قیمت
    val longSwapPerLotPerDay: Double = 0.0,  // هزینه نگهداری موقعیت خرید
    val shortSwapPerLotPerDay: Double = 0.0, // هزینه نگهداری موقعیت فروش
    val maxPositions: Int = 10,
    val marginCallPercent: Double = 100.0,  // سطح هشدار مارجین
    val stopOutPercent: Double = 50.0       // سطح لیکوئید شدن
) {
    fun validate() {
        // Rejects NaN, infinity and zero; lotStep must pass here before it becomes a divisor
        // below.
        require(
            listOf(initialCapital, fixedLots, riskPercent, contractSize, minLots, lotStep, maxLots, leverage)
                .all { it.isFinite() && it > 0.0 }
        ) { "سرمایه، حجم، گام حجم و اهرم باید مثبت و متناهی باشند" }
        require(
            riskPercent <= 100.0 && minLots <= maxLots && leverage >= 1.0 && maxPositions in 1..1000
        ) { "ریسک/حجم/اهرم یا تعداد پوزیشن نامعتبر است" }
        // Fee and slippage may be zero; the margin call level must sit at or above stop-out.
        require(
            listOf(feePercent, slippage, marginCallPercent, stopOutPercent).all { it.isFinite() && it >= 0.0 } &&
            feePercent < 100.0 &&
            marginCallPercent >= stopOutPercent
        ) { "هزینه یا سطح مارجین نامعتبر است" }
        // Swaps only need to be finite, so negative values are allowed.
        require(
            longSwapPerLotPerDay.isFinite() &&
            shortSwapPerLotPerDay.isFinite() &&
            currency.isNotBlank() &&
            currency.length <= 24
        ) { "واحد یا هزینه شبانه نامعتبر است" }
        val minUnits = minLots / lotStep
        val maxUnits = maxLots / lotStep
        // Each bound must be a whole number of steps, e.g. 1_000_000 / 0.001 = 1e9 steps; the max
        // check tolerates more rounding error.
        require(abs(minUnits - round(minUnits)) < 1e-6 && abs(maxUnits - round(maxUnits)) < 1e-5) {
            "حداقل و حداکثر حجم باید مضرب گام حجم باشند"
        }
    }
}
