/*
 * Drives BacktestActivity under Robolectric through CSV import, archive deletion, date presets,
 * R-based runs with paging, chart, CSV export and saved reports, and stopping a running job.
 * Imports go through the import button, a UTC offset dialog and a picker answer returned for
 * request 701. The archive is read back from offline-history under filesDir with HistoryStore, and
 * reports from its reports folder. Plain clicks only advance the main looper by 20 ms, while
 * import, run and export steps are followed by Drive.await before anything is asserted.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BacktestActivityTest {
    /**
     * JUnit creates a new test-class instance per test, so every test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(BacktestActivity::class.java).setup().get()
    /**
     * A getter, so the archive list is read from disk on every access, including after a delete.
     */
    private val archive get() = HistoryStore.list(File(activity.filesDir, "offline-history"))
    private val reports get() = File(activity.filesDir, "offline-history/reports")

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    /**
     * Includes each ViewGroup as well as its children, depth first.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun texts(root: View = activity.window.decorView) = views(root).filterIsInstance<TextView>().map { it.text.toString() }
    private fun buttons(text: String) = views().filter { it is TextView && it.text.toString() == text }
    private fun click(text: String) { buttons(text).first().performClick(); idle() }
    private fun edit(index: Int) = views().filterIsInstance<EditText>()[index] // 0 name, 1 start, 2 end
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    private fun await() = Drive.await(activity)

    /** Import through the button, the UTC offset dialog and the picker's answer to request 701. */
    private fun import(uri: Uri, offset: String = "0") {
        // The symbol field is filled before import, so the archive is listed under BTCUSDT.
        edit(0).setText("BTCUSDT")
        click("ورود فایل CSV / خروجی متاتریدر")
        // The offset is typed in minutes into the dialog's only EditText.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(offset)
        confirm()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(701, request.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker's answer hands the URI back as if the user had chosen it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun importCsv(text: String, offset: String = "0") {
        import(Uri.fromFile(File(activity.cacheDir, "m1.csv").apply { writeText(text) }), offset)
        await()
    }

    private fun runR() {
        // Unchecking the capital backtest option makes the run an R backtest.
        views().filterIsInstance<CheckBox>().first { it.text.startsWith("بک‌تست با سرمایه") }.isChecked = false
        click("اجرای بک‌تست آفلاین")
        await()
    }

    @Test
    fun importsCsvWithUtcOffsetAndListsIt() {
        // Local time UTC+2: 02:00 is 00:00 UTC.
        importCsv("datetime,open,high,low,close\n" + (0 until 30).joinToString("\n") {
            "2024-01-01 02:${"%02d".format(it)},100,100.1,99.9,100.05" }, "120")
        val meta = archive.single()
        assertEquals(30L, meta.count)
        assertEquals(T0, meta.firstMs)
        val shown = texts()
        assertTrue(shown.contains("BTCUSDT · 30 کندل"))
        assertTrue(shown.any { it.startsWith("30 کندل M1") && "2024-01-01 00:00 ← 2024-01-01 00:29 UTC" in it && "ساعت فایل: 120 دقیقه" in it })
        // After import, the start field is set to the archive's first day.
        assertEquals("2024-01-01", edit(1).text.toString())
    }

    @Test
    fun deletesArchiveAfterConfirmation() {
        importCsv(csvOf(swingDay(1).take(60)))
        val file = archive.single().file
        click("حذف آرشیو انتخاب‌شده")
        confirm()
        assertTrue(archive.isEmpty())
        assertTrue(!file.exists())
        assertTrue(texts().contains("ابتدا یک فایل وارد کنید یا تاریخچه را دریافت کنید."))
    }

    @Test
    fun presetsEndAtArchiveEnd() {
        importCsv(csvOf(swingDay(1).take(60)))
        // Both presets end on the archive's last day, 2024-01-01. The month preset starts one
        // month earlier and the year preset one year earlier.
        click("یک ماه منتهی به پایان آرشیو")
        assertEquals("2023-12-01" to "2024-01-01", edit(1).text.toString() to edit(2).text.toString())
        click("یک سال منتهی به پایان آرشیو")
        assertEquals("2023-01-01", edit(1).text.toString())
    }

    @Test
    fun runsRBacktestWithPagesChartExportAndReports() {
        importCsv(csvOf(swingDay(2)))
        runR()
        val csv = reports.listFiles()!!.single { it.extension == "csv" }
        // Two days of one-minute bars give 2 × 1440 = 2880 candles and 144 setups. The 30 chart
        // buttons show 30 signals per page.
        assertTrue(texts().any { it.startsWith("2880 کندل · 144 ستاپ") })
        assertEquals(30, buttons("نمایش کندل‌های اطراف سیگنال").size)
        click("صفحه بعد")
        assertTrue(texts().contains("جزئیات سیگنال‌ها · صفحه 2"))
        click("صفحه قبل")
        assertTrue(texts().contains("جزئیات سیگنال‌ها · صفحه 1"))

        click("نمایش کندل‌های اطراف سیگنال")
        await()
        val chart = views(dialog().window!!.decorView).filterIsInstance<CandleChart>().single()
        assertEquals(83, chart.bars.length()) // 00:00 to 01:22, around the first signal at 00:53
        assertEquals(100.5, chart.levels!!.getDouble("entry"), 0.0)

        // Export uses request 702 with a create-document picker. The written file must equal the
        // report CSV saved by the run.
        click("ذخیره تمام جزئیات به CSV")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(702 to Intent.ACTION_CREATE_DOCUMENT, request.requestCode to request.intent.action)
        val target = File(activity.cacheDir, "export.csv")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        await()
        assertEquals(csv.readText(), target.readText())

        // The daily P&L screen is ReportsActivity, opened with the same CSV's absolute path.
        click("سود و زیان روزانه هر استراتژی / تمام پوزیشن‌ها")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ReportsActivity::class.java.name, opened.component!!.className)
        assertEquals(csv.absolutePath, opened.getStringExtra("report_path"))
    }

    @Test
    fun oldReportsListNewestFirstAndReopen() {
        importCsv(csvOf(swingDay(2)))
        runR()
        // single() holds because one run has saved one JSON so far. Moving its time back 60 s
        // makes the second run's report the newer one.
        reports.listFiles()!!.single { it.extension == "json" }.setLastModified(System.currentTimeMillis() - 60_000)
        // Starting on 2024-01-02 leaves one day, so this run has 1440 candles and 72 setups.
        edit(1).setText("2024-01-02")
        runR()
        assertTrue(texts().any { it.startsWith("1440 کندل · 72 ستاپ") })
        click("گزارش‌های قدیمی بک‌تست برحسب R")
        val list = shadowOf(dialog())
        assertEquals(listOf("BTCUSDT · 2024-01-02 00:00 تا 2024-01-03 00:00 UTC", "BTCUSDT · 2024-01-01 00:00 تا 2024-01-03 00:00 UTC"),
            list.items.map { it.toString() })
        // Item 1 is the older two-day report, and reopening it brings back its 2880-candle line.
        list.clickOnItem(1)
        idle()
        assertTrue(texts().any { it.startsWith("2880 کندل · 144 ستاپ") })
    }

    @Test
    fun stopsRunningJobAndOpensOtherScreens() {
        // A document that never delivers a byte keeps the import running until it is stopped.
        val reading = CountDownLatch(1)
        val uri = Uri.parse("content://docs/stalled.csv")
        shadowOf(activity.contentResolver).registerInputStream(uri, object : InputStream() {
            override fun read(): Int {
                reading.countDown()
                // If the reading thread is interrupted, the sleep's InterruptedException is
                // rethrown as an InterruptedIOException.
                try { Thread.sleep(60_000) } catch (e: InterruptedException) { throw InterruptedIOException() }
                return -1
            }
        })
        import(uri)
        assertTrue(reading.await(60, TimeUnit.SECONDS))
        buttons("توقف عملیات روی گوشی").single().performClick()
        assertTrue(texts().contains("درخواست توقف ثبت شد…"))
        await()
        assertTrue(texts().contains("عملیات متوقف شد؛ آرشیوهای قبلی محفوظ‌اند"))
        // The stopped import left no archive behind.
        assertTrue(archive.isEmpty())
        // Each button is clicked and the component of the next started intent is compared with the
        // expected screen.
        for ((button, screen) in listOf("حساب‌ها و بک‌تست‌های سرمایه‌ای ذخیره‌شده" to AccountReportActivity::class.java,
                "حساب و پوزیشن‌های زنده" to LiveAccountActivity::class.java,
                "گزارش سیگنال‌های قدیمی برحسب R" to ReportsActivity::class.java)) {
            click(button)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
