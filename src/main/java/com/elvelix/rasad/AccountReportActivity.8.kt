package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.time.ZoneId

// This file shows part of the AccountReportActivity class: the code that draws the position and
// event rows of a report, the page change and export dialog, and the handling of the export result.
// Members used here but declared elsewhere in the class:
//
// private fun label(s: String, size: Float, color: Int, bold: Boolean = false): TextView
// private fun gap(layout: LinearLayout, i: Int)  (i has a default value)
// private fun card(parent: LinearLayout): LinearLayout
// private fun num(d: Double, i: Int): String  (i has a default value)
// private fun price(n: Double): String
// private fun signed(n: Double): String
// private fun tint(n: Double): Int
// private fun time(ms: Long): String
// private fun ui(block: () -> Unit)
// private fun work(message: String, job: () -> Unit)
// private fun status(value: String): String
// private fun reason(value: String): String
// private fun eventType(value: String): String
// private fun renderRows(r: AccountReport, rows: AccountReportCsv.Page)
// class Filter
class AccountReportActivity : Activity() {
    private var report: AccountReport? = null
    /**
     * Day filtering is measured from midnight in this zone.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Tehran")
    private var filter = Filter(null, null, false)
    private var busy = false
    private var exportFile: File? = null
    private lateinit var state: TextView
    private lateinit var rowsBox: LinearLayout
    private lateinit var scroll: ScrollView
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    companion object { private const val WRITE_REQUEST = 7001 }

    private fun renderPosition(r: AccountReport, row: Map<String, String>) {
        fun text(key: String) = AccountReportCsv.required(row, key)
        fun n(key: String) = AccountReportCsv.decimal(row, key)
        fun t(key: String) = AccountReportCsv.long(row, key)
        val box = card(rowsBox)
        val rowStatus = text("status")
        // A zero trigger time means the position never entered, so the filled entry price below is
        // shown as a dash instead of a price.
        val entered = t("trigger_ms") > 0
        // The title turns gold when the status contains REJECT or GAP, so those rows stand out
        // from ordinary ones.
        box.addView(label("${text("strategy")} · ${if (text("side") == "BUY") "خرید" else "فروش"} · ${status(rowStatus)}", 16f, if (rowStatus.contains("REJECT") || rowStatus.contains("GAP")) gold else ink, true))
        box.addView(label("شناسه: ${text("id")}\nایجاد: ${time(t("created_ms"))}\nورود: ${time(t("trigger_ms"))} · پایان: ${time(t("finished_ms"))}", 11f, muted))
        gap(box)
        // The initial trade value is lots × contract size × filled price. For example, 2 lots ×
        // 100 × 1.5 gives 300 in the report currency.
        box.addView(label("حجم اولیه: ${price(n("initial_lots"))} لات · حجم باقی‌مانده: ${price(n("remaining_lots"))} لات\nارزش اولیه معامله: ${num(n("initial_lots") * r.settings.contractSize * n("fill_reference"))} ${r.settings.currency}", 14f, ink, true))
        gap(box)
        // An exit price of zero or below means there has been no exit yet, and it is shown as a
        // dash.
        box.addView(label("ورود برنامه: ${price(n("entry"))} · ورود اجراشده: ${if (entered) price(n("fill_reference")) else "—"}\nحد ضرر: ${price(n("stop"))}\nهدف اول: ${price(n("tp1"))} · هدف دوم: ${price(n("tp2"))}\nآخرین قیمت خروج: ${if (n("exit_reference") > 0) price(n("exit_reference")) else "—"}", 13f, muted))
        gap(box)
        box.addView(label("خالص تحقق‌یافته پوزیشن: ${signed(n("net_cash"))} ${r.settings.currency}", 16f, tint(n("net_cash")), true))
        box.addView(label("شناور باقی‌مانده: ${signed(n("floating_pnl"))} ${r.settings.currency}", 14f, tint(n("floating_pnl"))))
        box.addView(label("سود/زیان ناخالص: ${signed(n("gross_pnl"))}\nکارمزد: ${num(n("fees"))} · نگهداری: ${signed(n("financing"))} ${r.settings.currency}", 12f, muted))
        text("rejection").takeIf { it.isNotBlank() }?.let { box.addView(label("علت عدم ورود: ${reason(it)}", 12f, gold)) }
    }

    private fun renderEvent(r: AccountReport, row: Map<String, String>) {
        fun text(key: String) = AccountReportCsv.required(row, key)
        fun n(key: String) = AccountReportCsv.decimal(row, key)
        val box = card(rowsBox)
        box.addView(label("${text("strategy")} · ${eventType(text("type"))}", 16f, ink, true))
        box.addView(label("${time(AccountReportCsv.long(row, "time_ms"))}\nپوزیشن: ${text("position_id")}", 11f, muted))
        gap(box)
        box.addView(label("حجم: ${price(n("lots"))} لات · قیمت: ${price(n("price"))}", 13f, ink))
        box.addView(label("خالص رویداد: ${signed(n("net_cash"))} ${r.settings.currency}", 18f, tint(n("net_cash")), true))
        box.addView(label("سود/زیان ناخالص: ${signed(n("gross_pnl"))} · کارمزد: ${num(n("fee"))}\nنگهداری: ${signed(n("financing"))} · تغییر وجه نقد: ${signed(n("cash_change"))}\nموجودی پس از رویداد: ${num(n("balance"))}\nاکوئیتی: ${num(n("equity"))} · مارجین: ${num(n("used_margin"))}\nمارجین آزاد: ${num(n("free_margin"))} ${r.settings.currency}", 12f, muted))
        // A missing margin level is shown as a dash. Otherwise it is shown with a percent sign.
        box.addView(label("سطح مارجین: ${AccountReportCsv.nullableDecimal(row, "margin_level")?.let { "${num(it)}٪" } ?: "—"}", 12f, muted))
        text("reason").takeIf { it.isNotBlank() }?.let { box.addView(label(reason(it), 12f, gold)) }
    }

    private fun changePage(value: Int) {
        val current = report ?: return
        // The filter is captured before the background job starts, so a later filter change cannot
        // mix into the page being read.
        val selected = filter
        work("در حال خواندن صفحه ${value + 1}…") {
            // Day bounds use the report zone, and the end is the next midnight, so events fall in
            // the half-open range [dayStart, dayEnd).
            val dayStart = selected.day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            val dayEnd = selected.day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
            val file = if (selected.events) current.eventsFile else current.positionsFile
            // A position matches the day if it was created before the day ends and was still open when it began;
            // unfinished positions count as open until the final snapshot.
            val page = AccountReportCsv.page(file, value) { row ->
                (selected.strategy == null || row["strategy"] == selected.strategy) && (dayStart == null || dayEnd == null || if (selected.events) AccountReportCsv.long(row, "time_ms") in dayStart until dayEnd else AccountReportCsv.long(row, "created_ms") < dayEnd && AccountReportCsv.long(row, "finished_ms").let { if (it > 0) it else current.finalSnapshot.timeMs } >= dayStart)
            }
            ui {
                renderRows(current, page)
                // Posting the scroll lets it run after the new rows are laid out, when rowsBox.top
                // is final.
                scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
            }
        }
    }

    private fun askExport() {
        val current = report ?: return
        // No new export starts while a job is running.
        if (busy) return
        // This order must match the dialog items, because the chosen index picks the file
        // directly.
        val files = listOf(current.positionsFile, current.eventsFile, current.snapshotsFile, current.dailyFile)
        AlertDialog.Builder(this)
            .setTitle("خروجی تمام روزهای همین اجرا")
            .setItems(arrayOf("تمام پوزیشن‌ها و درخواست‌ها", "تمام رویدادهای مالی", "تمام نمونه‌های موجودی و اکوئیتی", "جریان نقدی روزانه تمام استراتژی‌ها")) { _, choice ->
                exportFile = files[choice]
                // Creating a document can fail when no app handles it, so a toast is shown instead
                // of crashing. The source file name is offered as the default title.
                try { startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "text/csv"; putExtra(Intent.EXTRA_TITLE, files[choice].name) }, WRITE_REQUEST) }
                catch (_: Exception) { Toast.makeText(this, "انتخاب محل ذخیره در این گوشی در دسترس نیست", Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    @Deprecated("Android activity result API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and a cancelled picker write nothing.
        if (requestCode != WRITE_REQUEST || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // The file chosen in the dialog is kept in exportFile, because the result arrives later in
        // this callback. Without it, nothing is written.
        val source = exportFile ?: return
        work("در حال ذخیره تمام ردیف‌های گزارش…") {
            // Mode "wt" truncates an existing document, so a shorter export leaves no old bytes
            // behind. A null stream becomes an IOException raised inside the job.
            contentResolver.openOutputStream(uri, "wt")?.use { output -> source.inputStream().use { it.copyTo(output) } }
                ?: throw IOException("محل ذخیره باز نشد")
            ui { state.text = "فایل کامل ${source.name} ذخیره شد"; state.setTextColor(teal) }
        }
    }
}
