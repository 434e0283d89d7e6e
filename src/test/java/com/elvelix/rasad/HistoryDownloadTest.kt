/*
 * Drives BacktestActivity under Robolectric while the minute-bar stubs stand in for every
 * exchange. The test fills the symbol and date fields and presses the download button. Each of
 * three exchange-prefixed symbols must add exactly one entry to the offline-history archive. Two
 * bad date ranges must then be refused with a message on screen.
 */
package com.elvelix.rasad

import android.widget.EditText
import com.elvelix.rasad.stubs.MinuteBars
import com.elvelix.rasad.stubs.Stubs
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** BacktestActivity's download from an exchange, by its own button, into the archive. */
@RunWith(RobolectricTestRunner::class)
class HistoryDownloadTest {
    @After fun stop() = Stubs.stop()

    @Test fun downloadsFromEachExchangeAndRefusesBadRanges() {
        Stubs.start(MinuteBars())
        val activity = Robolectric.buildActivity(BacktestActivity::class.java).setup().get()
        val views = Drive.views(activity.window.decorView).toList()
        // Each input follows its caption.
        fun input(caption: String) = views.drop(views.indexOfFirst { (it as? android.widget.TextView)?.text?.startsWith(caption) == true }).first { it is EditText } as EditText
        // The three fields are destructured in caption order: symbol name, start date, end date.
        val (name, from, to) = listOf("نام نماد", "از تاریخ", "تا تاریخ").map(::input)
        // Yesterday to today in UTC gives a range that ends at the present, so all three downloads
        // are expected to succeed.
        val today = LocalDate.now(ZoneOffset.UTC)
        from.setText(today.minusDays(1).toString()); to.setText(today.toString())
        val archive = File(activity.filesDir, "offline-history")
        listOf("nobitex:BTCUSDT", "binance:ETHUSDT", "trendo:XAUUSD").forEachIndexed { index, symbol ->
            name.setText(symbol)
            Drive.tap(activity, "دریافت از صرافی انتخاب‌شده")
            Drive.await(activity)
            val saved = HistoryStore.list(archive)
            // The archive grows by one entry per symbol, so after the n-th download it must list n
            // entries; the screen texts go into the failure message.
            assertEquals(Drive.texts(activity).toString(), index + 1, saved.size)
            // Each saved entry is found by the part after the colon, for example ETHUSDT from
            // binance:ETHUSDT, and must hold at least 25 bars.
            assertTrue(saved.first { symbol.substringAfter(':') in it.name }.count >= 25)
        }
        from.setText(today.plusDays(2).toString()); to.setText(today.plusDays(3).toString())
        // No await here: the message refusing a range in the future must already be on screen
        // right after the tap.
        Drive.tap(activity, "دریافت از صرافی انتخاب‌شده")
        assertTrue(Drive.texts(activity).any { it.contains("برای آینده تاریخچه‌ای موجود نیست") })
        // A start after the end is the second range that must be refused.
        from.setText(today.toString()); to.setText(today.minusDays(1).toString())
        Drive.tap(activity, "دریافت از صرافی انتخاب‌شده")
        assertTrue(Drive.texts(activity).any { it.contains("تاریخ شروع باید قبل از پایان باشد") })
    }
}
