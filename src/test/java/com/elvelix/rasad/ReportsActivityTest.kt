/*
 * Drives ReportsActivity under Robolectric, with a fresh process and the Stubs servers for each
 * test. One test pages an engine's full history into PositionJournal. The other loads a backtest
 * CSV report, then filters, summarises, pages and exports it and switches the source. Both wait
 * through loaded for the status line showing entries in the source and positions that match the
 * filter.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import com.elvelix.rasad.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsActivityTest {
    private val tehran = ZoneId.of("Asia/Tehran")
    /**
     * With rows null any entry count matches; otherwise the count must equal rows exactly.
     */
    private fun loaded(screen: Activity, rows: Int? = null) =
        Drive.until { Drive.texts(screen).any { Regex("${rows ?: "[0-9]+"} ورود ثبت‌شده در این منبع · [0-9]+ پوزیشن مطابق فیلتر").matches(it) } }

    @Before
    fun start() { Drive.freshProcess(); Stubs.start() }

    @After
    fun stop() { Stubs.stop(); Drive.freshProcess() }

    @Test
    fun engineHistoryIsPagedIntoTheJournalAndListed() {
        val app = RuntimeEnvironment.getApplication()
        val engine = Stubs.engine
        // These settings are written before the activity is built; commit writes them at once
        // rather than in the background.
        app.getSharedPreferences("rasad", 0).edit().putString("url", engine.url).putString("feed_mode", "engine").commit()
        val screen = Robolectric.buildActivity(ReportsActivity::class.java).setup().get()
        loaded(screen)
        Drive.tap(screen, "دریافت تمام سوابق از موتور")
        // The first tap has no saved connection code, so a toast pointing to the main settings is
        // expected instead of a download.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("در تنظیمات اصلی، اتصال به موتور و نشانی و کد اتصال آن را ذخیره کنید."))
        TokenVault.save(app, engine.code)
        Drive.find<CheckBox>(screen).single().isChecked = true
        Drive.tap(screen, "دریافت تمام سوابق از موتور")
        Drive.until(60) { Drive.texts(screen).any { it.contains(" سابقه از موتور بررسی شد · ") } }
        val count = Drive.texts(screen).first { it.contains(" سابقه از موتور بررسی شد · ") }.substringBefore(' ').toInt()
        val source = PositionJournal.engineSource(engine.url)
        // More than 100 records takes at least two pages, because the engine server's
        // /api/positions returns at most 100 per page.
        assertTrue(count > 100)
        // Every record counted on screen must now be stored in the journal under the engine's
        // source.
        assertEquals(count, PositionJournal(app).records(source).count())
        assertTrue("سیگنال زنده موتور · $source" in Drive.texts(screen))
        assertTrue("تمام پوزیشن‌ها · $count" in Drive.texts(screen))
    }

    @Test
    fun backtestReportIsFilteredSummarisedPagedAndExported() {
        val app = RuntimeEnvironment.getApplication()
        val report = File(app.filesDir, "offline-history/reports/1700000000000-abcdef.csv").apply { parentFile!!.mkdirs() }
        val first = LocalDate.of(2026, 3, 1).atTime(1, 0).atZone(tehran).toInstant().toEpochMilli()
        val statuses = listOf("TP2" to "2.0", "STOP" to "-1.0", "STOP_AFTER_TP1" to "0.0", "ACTIVE" to "", "DATA_GAP" to "")
        val strategies = listOf("SP2L", "Pro-BTB", "Micro-MAP")
        // There are 65 entries half an hour apart, starting 01:00 Tehran on 2026-03-01. Statuses
        // cycle every five rows and strategies every three, ACTIVE rows have finish time 0, and
        // the other rows finish ten minutes after their trigger.
        report.writeText(BacktestEngine.REPORT_HEADER + "\n" + (0 until 65).joinToString("") { i ->
            val trigger = first + i * 1_800_000L
            val (status, result) = statuses[i % 5]
            "${trigger - 60_000},${strategies[i % 3]},BUY,LIMIT,100,98,102,104,$status,$trigger,${if (status == "ACTIVE") 0 else trigger + 600_000},$result,false,100,1\n"
        })
        val screen = Robolectric.buildActivity(ReportsActivity::class.java, Intent().putExtra("report_path", report.absolutePath)).setup().get()
        loaded(screen, 65)
        assertTrue("عملکرد روز 2026-03-02" in Drive.texts(screen))
        Drive.find<CheckBox>(screen).single().isChecked = true
        Drive.field(screen, "ریسک فرضی هر ورود، درصدی از سرمایه اولیه").setText("2")
        val (strategy, result) = Drive.find<Spinner>(screen)
        strategy.setSelection(1); result.setSelection(1)
        Drive.tap(screen, "نمایش گزارش")
        loaded(screen)
        // SP2L rows are those with i % 3 == 0, 22 in all. The closed ones are TP2, STOP or
        // STOP_AFTER_TP1, which gives 13.
        val closed = (0 until 65).count { it % 3 == 0 && it % 5 < 3 }
        assertTrue(Drive.texts(screen).containsAll(listOf("65 ورود ثبت‌شده در این منبع · 5 پوزیشن مطابق فیلتر",
            "ورودهای این بازه: 22 · خروج با نتیجه معتبر: $closed", "سود همه روزها", "20.00٪", "10.00R · 5 پوزیشن سودده", "نتیجه نهایی: +2.00R\nبازده فرضی سرمایه: +4.00٪")))
        // The range summary line must appear only once.
        assertEquals(1, Drive.texts(screen).count { it.startsWith("ورودهای این بازه") })

        strategy.setSelection(0); result.setSelection(0)
        Drive.tap(screen, "نمایش گزارش"); loaded(screen)
        assertTrue(Drive.text(screen, "صفحه 1 از 3 · ") != null)
        Drive.tap(screen, "صفحه بعد")
        assertTrue(Drive.text(screen, "صفحه 2 از 3 · ") != null)
        Drive.tap(screen, "رفتن به شماره صفحه")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        Drive.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("3")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Drive.idle()
        assertTrue(Drive.text(screen, "صفحه 3 از 3 · ") != null)

        Drive.tap(screen, "ذخیره تمام پوزیشن‌های این فیلتر به CSV")
        val request = shadowOf(screen).nextStartedActivityForResult
        // The test then returns a content URI whose output stream is registered with the shadow
        // resolver, so the export is written into out.
        assertEquals(803 to Intent.ACTION_CREATE_DOCUMENT, request.requestCode to request.intent.action)
        val uri = Uri.parse("content://documents/export.csv")
        val out = java.io.ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(uri, it) }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        Drive.until { "65 پوزیشن مطابق فیلتر به CSV ذخیره شد" in Drive.texts(screen) }
        // dropLast removes the empty string after the final newline, which leaves the header plus
        // 65 rows.
        val lines = out.toString("UTF-8").lines().dropLast(1)
        assertEquals(66, lines.size)
        assertTrue(lines[0].startsWith("\uFEFFsource_label,source_id,filter_day,"))
        assertTrue(lines[1].contains("\"ALL\",\"Asia/Tehran\""))

        Drive.tap(screen, "انتخاب سیگنال زنده یا اجرای بک‌تست")
        // The first item of the source picker is expected to switch to the Nobitex live-signal
        // source.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        loaded(screen)
        assertTrue("نوبیتکس · سیگنال زنده مستقیم" in Drive.texts(screen))
    }
}
