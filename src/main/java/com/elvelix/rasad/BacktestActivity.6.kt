package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

class BacktestActivity: Activity() {
    private val ink = Color.rgb(236, 244, 248);      private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178); private val gold = Color.rgb(243, 189, 104)
    private val dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    
    /**
     * The raw pct goes to updateProgress, and only the label text is clamped to 0–100. For
     * example, start 0, end 200 and p 50 give 25.
     */
    private fun runTestFinished(meta: HistoryMeta, settings: BtSettings, output: File) { val r = BacktestEngine.run(meta, settings, output) { p -> val pct = ((p - settings.startMs) * 100 / (settings.endMs - settings.startMs)).toInt(); updateProgress(pct, "بک‌تست آفلاین · ${pct.coerceIn(0, 100)}٪") }
        // The note's first line (name and tested range) doubles as the saved-report title in
        // showSaved, so it must stay a single line.
        val note = "${meta.name} · ${dateTimeFmt.format(Instant.ofEpochMilli(settings.startMs))} تا ${dateTimeFmt.format(Instant.ofEpochMilli(settings.endMs))} UTC\n" +
            "پوشش آرشیو: ${dateTimeFmt.format(Instant.ofEpochMilli(meta.firstMs))} تا ${dateTimeFmt.format(Instant.ofEpochMilli(meta.lastMs))}\n${r.notes}"; val full = r.copy(notes = note); saveReport(full); ui { report = full; reportPage = 0; renderReport(); state.text = "بک‌تست آفلاین تمام شد؛ نتایج شبیه‌سازی‌اند"; state.setTextColor(teal) } }
    /**
     * The summary is written next to the trades file under the same base name, because showSaved
     * rebuilds the ".csv" path from the ".json" name. A null profitFactor is stored as JSON null
     * and read back with isNull.
     */
    private fun saveReport(r: BtReport) { val o = JSONObject().put("signals", r.signals).put("entered", r.entered).put("completed", r.completed).put("wins", r.wins).put("losses", r.losses).put("netR", r.netR).put("profitFactor", r.profitFactor ?: JSONObject.NULL).put("maxDrawdownR", r.maxDrawdownR).put("gaps", r.gaps).put("bars", r.bars).put("unresolved", r.unresolved).put("notes", r.notes).put("warmup", r.warmupBars).put("ambiguous", r.ambiguousCases).put("history_id", r.historyId); File(r.output.parentFile, "${r.output.nameWithoutExtension}.json").writeText(o.toString()) }
    /**
     * Newest first by modification time. A null listing is treated as no reports.
     */
    private fun showSaved() { if (busy) return; val files = getReports().listFiles()?.filter { it.extension == "json" }?.sortedWith(Comparator { a, b -> b.lastModified().compareTo(a.lastModified()) }) ?: emptyList(); if (files.isEmpty()) { Toast.makeText(this, "هنوز گزارشی ذخیره نشده", Toast.LENGTH_SHORT).show(); return }
        // A file that fails to parse is listed by its file name, so names stays index-aligned with
        // files.
        val names = files.map { try { JSONObject(it.readText()).optString("notes").substringBefore('\n') } catch (_: Exception) { it.name } }
        AlertDialog.Builder(this).setTitle("گزارش‌های آفلاین ذخیره‌شده").setItems(names.toTypedArray()) { _, which -> try { val j = JSONObject(files[which].readText()); val tradesFile = File(files[which].parentFile, "${files[which].nameWithoutExtension}.csv")
            // warmup, ambiguous and history_id are read with opt*, so files lacking them load as 0
            // or an empty string. The trades file is derived, not stored in the JSON.
            report = BtReport(j.getInt("signals"), j.getInt("entered"), j.getInt("completed"), j.getInt("wins"), j.getInt("losses"), j.getDouble("netR"), if (!j.isNull("profitFactor")) j.getDouble("profitFactor") else null, j.getDouble("maxDrawdownR"), j.getInt("gaps"), j.getLong("bars"), j.getInt("unresolved"), tradesFile, j.getString("notes"), j.optInt("warmup"), j.optInt("ambiguous"), j.optString("history_id")); reportPage = 0; renderReport() } catch (e: Exception) { error(e) } }
            .setNegativeButton("بستن", null).show() }
    /**
     * Locale.US keeps '.' as the decimal separator, so 1234.5 becomes "1234.50".
     */
    private fun number(n: Double) = String.format(Locale.US, "%.2f", n)
    private fun renderAccountReport(r: AccountReport) { resultBox.removeAllViews(); val s = r.finalSnapshot; val currency = r.settings.currency
        resultBox.addView(label("حساب بک‌تست · ${if (r.complete) "نتیجه پایان بازه" else "آخرین وضعیت قابل محاسبه"}", 21f, teal, true)); gap(resultBox)
        resultBox.addView(label("سرمایه اولیه: ${number(r.settings.initialCapital)} $currency\nتایم‌فریم استراتژی: ${MarketTimeframe.label(r.timeframeMinutes)}\n${if (r.settings.mode == AccountMode.SPOT) "خرید نقدی بدون اهرم" else "قرارداد خطی شبیه‌سازی‌شده · اهرم ۱:${number(r.settings.leverage)}"}\nآخرین زمان ارزش‌گذاری: ${dateTimeFmt.format(Instant.ofEpochMilli(s.timeMs))} UTC", 13f, muted))
        if (!r.complete) { gap(resultBox); resultBox.addView(label("به‌علت داده ناقص، نتیجه نهایی حساب قابل تأیید نیست. پوزیشن‌ها با قیمت ساختگی بسته نشده‌اند؛ ارقام زیر آخرین وضعیت قابل محاسبه‌اند.", 14f, gold, true)) }
        renderAccountReportMetric("موجودی · Balance", "${number(s.balance)} $currency")
        renderAccountReportMetric("اکوئیتی · Equity", "${number(s.equity)} $currency", teal)
        // A "+" is added only above zero, yet zero is still coloured teal.
        renderAccountReportMetric("سود / زیان شناور", "${if (s.floatingPnl > 0) "+" else ""}${number(s.floatingPnl)} $currency", if (s.floatingPnl >= 0) teal else Color.rgb(250, 113, 128))
        renderAccountReportMetric("مارجین مصرف‌شده · Margin", "${number(s.usedMargin)} $currency")
        renderAccountReportMetric(if (r.settings.mode == AccountMode.SPOT) "وجه آزاد برای خرید نقدی · Free cash" else "مارجین آزاد · Free margin", "${number(s.freeMargin)} $currency")
        renderAccountReportMetric("سطح مارجین · Margin level", s.marginLevel?.let { "${number(it)}٪" } ?: if (r.settings.mode == AccountMode.SPOT) "کاربرد ندارد؛ حساب نقدی" else "تعریف نمی‌شود؛ مارجین مصرفی صفر است")
        if (r.settings.mode == AccountMode.SPOT) resultBox.addView(label("در حساب نقدی، موجودی حساب شامل بهای دارایی نگهداری‌شده است. خرید تازه از وجه نقد آزاد انجام می‌شود؛ مارجین مصرفی صفر و سطح مارجین بدون کاربرد است.", 12f, muted))
        gap(resultBox); resultBox.addView(label("${r.entered} ورود · ${r.completed} پوزیشن بسته‌شده · ${s.openPositions} پوزیشن باز\n${r.rejected} ورود ردشده · ${r.marginCalls} هشدار مارجین · ${r.stopOuts} بستن اجباری\nخالص تغییر موجودی: ${number(r.realizedNet)} $currency\nتغییر اکوئیتی نسبت به سرمایه اولیه: ${number(r.returnPercent)}٪\nبیشترین افت اکوئیتی: ${number(r.maxDrawdownPercent)}٪", 15f, ink, true))
        gap(resultBox); resultBox.addView(label(r.notes, 12f, gold)); action(resultBox, "تمام پوزیشن‌ها، سود و ضرر روزانه و خروجی حساب", true) { startActivity(Intent(this, AccountReportActivity::class.java).putExtra("report_path", r.summaryFile.absolutePath)) } }

    private var busy = false
    private var report: BtReport? = null
    /**
     * This is reset to 0 whenever report is replaced.
     */
    private var reportPage = 0
    private lateinit var resultBox: LinearLayout
    private lateinit var state: TextView
}
