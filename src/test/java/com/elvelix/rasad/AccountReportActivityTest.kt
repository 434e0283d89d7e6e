/*
 * Drives AccountReportActivity under Robolectric against two account runs built over one shared
 * archive: a spot run with risk percent 0.1 and a run with the leveraged settings. The screen
 * opens on the leveraged run's summary file. Helpers read every TextView in the window and click
 * views by their visible text, calling Drive.await after each click before the screen is read
 * again. One test covers the header, the day view, the all-days filter, paging, the strategy and
 * event filters, the curve and switching to the spot run. The other checks that each of the four
 * CSV export choices writes its report file byte for byte.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountReportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val meta = accountArchive(app)
    private val spot = accountRun(app, meta, AccountSettings(riskPercent = 0.1), "account-1-spot00")
    private val report = accountRun(app, meta, leveraged, "account-2-lever0")
    /**
     * Both runs exist before this property is initialised, so each test starts on the leveraged
     * report. The report_path extra carries the summary file's absolute path.
     */
    private val activity = Robolectric.buildActivity(AccountReportActivity::class.java,
        Intent(app, AccountReportActivity::class.java).putExtra("report_path", report.summaryFile.absolutePath)).setup().get()
        .also { Drive.await(it) }

    private fun all() = views(activity.window.decorView)
    private fun texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(text: String) {
        all().first { it is TextView && it.text.toString() == text }.performClick()
        Drive.await(activity)
    }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * US locale grouping with two decimals, so 1234.5 becomes "1,234.50", matching amounts on
     * screen.
     */
    private fun num(v: Double) = String.format(Locale.US, "%,.2f", v)
    /**
     * Only values above zero get a plus sign, so -3.0 gives "-3.00" and 0.0 gives "0.00".
     */
    private fun signed(v: Double) = if (v > 0) "+${num(v)}" else num(v)
    private fun show() = click("نمایش گزارش")

    @Test
    fun reviewsAReportByDayStrategyAndPage() {
        assertTrue(texts().any { it.startsWith(report.historyName) && it.contains("حساب اهرمی") })
        assertTrue(texts().contains("${num(report.finalSnapshot.balance)} USDT"))
        // It opens on the last day (Tehran) with that day's account cash flow from the daily CSV.
        val lastDay = report.dailyFile.readLines().single { it.startsWith("__ACCOUNT__,2024-01-02,") }.split(',')[7].toDouble()
        assertTrue(texts().any { it.startsWith("2024-01-02 · ") })
        assertTrue(texts().any { it.startsWith("خالص: ${signed(lastDay)} USDT") })
        // The screen has exactly one checkbox. After it is checked and the report is shown, the
        // header reads all days.
        all().filterIsInstance<CheckBox>().single().isChecked = true
        show()
        // Ceiling division by 30 rows per page. For example, 61 attempts give (61 + 29) / 30 = 3
        // pages.
        val pages = (report.attempts + 29) / 30
        assertTrue(texts().contains("همه روزها · ${report.attempts} پوزیشن / درخواست مطابق فیلتر"))
        // The account's daily cash flow over all days adds up to the change in balance.
        assertTrue(texts().any { it.startsWith("خالص: ${signed(report.realizedNet)} USDT") })
        click("صفحه بعد")
        assertTrue(texts().any { it.startsWith("صفحه 2 از $pages ·") })
        click("رفتن به صفحه…")
        // The page number is typed as the Persian digit four, and the header asserted next shows
        // page 4.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("۴")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Drive.await(activity)
        assertTrue(texts().any { it.startsWith("صفحه 4 از $pages ·") })

        // Destructuring takes the first two spinners. The first filters by strategy. Setting the
        // second to item 1 lists events, as the following header shows.
        val (strategy, list) = all().filterIsInstance<Spinner>()
        strategy.setSelection((0 until strategy.count).first { strategy.getItemAtPosition(it) == "Pro-BTB" })
        list.setSelection(1)
        show()
        // The expected event count is the number of lines in the events CSV that begin with the
        // Pro-BTB strategy column.
        val events = report.eventsFile.readLines().count { it.startsWith("Pro-BTB,") }
        assertTrue(texts().contains("همه روزها · $events رویداد مطابق فیلتر"))
        assertTrue(texts().none { it == "SP2L" || it.startsWith("SP2L · ") })
        assertTrue(texts().any { it.startsWith("Pro-BTB · ") } && texts().contains("Pro-BTB"))

        // The curve view is found by simple class name. It is laid out and drawn onto a 400×300
        // bitmap so its drawing code runs.
        val curve = all().single { it.javaClass.simpleName == "AccountCurve" }
        curve.layout(0, 0, 400, 300); curve.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))

        all().filterIsInstance<TextView>().first { it.text == "انتخاب بک‌تست ذخیره‌شده" }.performClick()
        // Picks the saved run whose list entry starts with the spot run's history name and ends
        // with its 10,000.00 USDT balance.
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOfFirst { it.toString().startsWith(spot.historyName) && it.toString().endsWith("10,000.00 USDT") })
        Drive.await(activity)
        assertTrue(texts().any { it.contains("حساب نقدی (Spot)") })
    }

    @Test
    fun exportsEachOfTheFourCsvFiles() {
        // The file order here must match the export dialog's item order, because item i is
        // expected to write file i.
        listOf(report.positionsFile, report.eventsFile, report.snapshotsFile, report.dailyFile).forEachIndexed { i, file ->
            all().first { it is TextView && it.text.startsWith("خروجی کامل CSV") }.performClick()
            shadowOf(dialog()).clickOnItem(i)
            val request = shadowOf(activity).nextStartedActivityForResult
            // Request 7001 asks for a create-document picker titled with the file's name. The
            // answer is a content URI whose output stream is captured in memory.
            assertEquals(7001, request.requestCode)
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            assertEquals(file.name, request.intent.getStringExtra(Intent.EXTRA_TITLE))
            val uri = Uri.parse("content://documents/$i"); val out = ByteArrayOutputStream()
            shadowOf(app.contentResolver).registerOutputStream(uri, out)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            Drive.await(activity)
            // The saved bytes must equal the report file exactly, and a confirmation naming the
            // file must appear.
            assertArrayEquals(file.readBytes(), out.toByteArray())
            assertTrue(texts().contains("فایل کامل ${file.name} ذخیره شد"))
        }
    }
}
