package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

// This file shows part 4 of 8 of the BacktestActivity class. It holds the CSV import prompt,
// the handling of file-picker results, and the history download flow.
// Members used here, declared in other parts:
//   private fun getArchive(): File
//   private fun ui(block: () -> Unit)
//   private fun dp(x: Int): Int
//   private fun col(): LinearLayout
//   private fun label(s: String, f: Float, i: Int, z: Boolean): TextView  (i and z have defaults)
//   private fun edit(parent: LinearLayout, title: String, value: String, numeric: Boolean): EditText
//   private fun normalized(s: String): String
//   private fun dates(): Pair<Long, Long>
//   private fun refresh(selectId: String)
//   private fun work(message: String, job: () -> Unit)
//   private fun error(e: Exception)
//   private fun updateProgress(value: Int, message: String)
//   private fun downloadProgress(start: Long, end: Long, source: String, crypto: String, t: Long): Unit
//   private fun downloadArchive(key: String, start: Long, end: Long, base: String, token: String): Unit
class BacktestActivity : Activity() {
    private val teal = Color.rgb(85, 226, 178)

    private lateinit var nameInput: EditText
    private lateinit var startInput: EditText
    private lateinit var endInput: EditText

    private var csvOffset = 0
    private lateinit var state: TextView

    private var exportFile: File? = null
    private var busy = false

    private fun askImport() {
        if (busy) return
        val body = col().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }
        body.addView(label("اگر زمان فایل UTC است، صفر بگذارید. برای زمان سرور بروکر مثلاً UTC+2 عدد ۱۲۰ و برای UTC+3 عدد ۱۸۰ بنویسید. اگر فایل از تغییر ساعت تابستانی عبور می‌کند، ابتدا زمان‌ها را به UTC تبدیل کنید.", 13f))
        val offset = edit(body, "اختلاف زمان فایل با UTC، به دقیقه", csvOffset.toString(), true)
        AlertDialog.Builder(this).setTitle("زمان فایل CSV").setView(body).setPositiveButton("انتخاب فایل") { _, _ ->
            val minutes = normalized(offset.text.toString()).toIntOrNull()
            // Accepts at most 840 minutes, which is 14 hours, on either side of UTC. A non-numeric
            // entry gives null and is rejected the same way.
            if (minutes == null || minutes !in -840..840) return@setPositiveButton error(IllegalArgumentException("اختلاف ساعت نامعتبر است"))
            csvOffset = minutes
            // Request code 701 must match the import branch in onActivityResult. The 702 branch
            // handles the report export.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 701)
        }.setNegativeButton("بستن", null).show()
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // The request code is not checked until a uri is present and the result is RESULT_OK.
        val uri = data?.data ?: return
        if (result != Activity.RESULT_OK) return
        when (code) {
            701 -> {
                val name = nameInput.text.toString().trim().ifBlank { "CSV" }
                // Copies the offset now, so the background job keeps this value even if csvOffset
                // changes while it runs.
                val dstOffset = csvOffset
                work("در حال بررسی و ذخیره کندل‌ها…") {
                    val saved = contentResolver.openInputStream(uri)?.use { HistoryStore.importCsv(getArchive(), it, name, "CSV واردشده؛ اختلاف ساعت $dstOffset دقیقه", dstOffset) {
                        updateProgress(0, "$it کندل معتبر خوانده شد…")
                    } } ?: throw IOException("بازکردن فایل ممکن نیست")
                    // Fills the date fields with the stored first and last candle days in UTC, as
                    // yyyy-MM-dd.
                    ui { refresh(saved.id); startInput.setText(Instant.ofEpochMilli(saved.firstMs).atOffset(ZoneOffset.UTC).toLocalDate().toString()); endInput.setText(Instant.ofEpochMilli(saved.lastMs).atOffset(ZoneOffset.UTC).toLocalDate().toString()); state.text = "${saved.count} کندل ذخیره شد؛ اکنون بک‌تست کاملاً آفلاین قابل اجراست"; state.setTextColor(teal) }
                }
            }

            702 -> {
                // With no exportFile set, the chosen document is left unwritten.
                val source = exportFile ?: return
                work("در حال ذخیره گزارش…") {
                    contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { input -> input.copyTo(out) } } ?: throw IOException("ذخیره گزارش ممکن نیست")
                    ui { state.text = "گزارش کامل CSV ذخیره شد" }
                }
            }
        }
    }

    private fun download(engine: Boolean) {
        val coveredRange = try { dates() } catch (e: Exception) { return error(IllegalArgumentException(
            "تاریخ میلادی معتبر وارد کنید: ${e.message}"
        )) }
        val (coveredStart, requestedEnd) = coveredRange
        // The end is clamped to the current time, floored to a whole minute. For example,
        // 10:15:42.300 becomes 10:15:00.000.
        val end = minOf(requestedEnd, System.currentTimeMillis() / 60_000L * 60_000L)
        val raw = nameInput.text.toString().trim()
        if (raw.isBlank()) return error(IllegalArgumentException("نماد را وارد کنید"))

        val start = coveredStart
        if (start >= System.currentTimeMillis()) return error(IllegalArgumentException("برای آینده تاریخچه‌ای موجود نیست"))
        if (start >= end) return error(IllegalArgumentException("بازه دریافت باید شامل کندل بسته‌شده گذشته باشد"))
        // 370 days is 31,968,000,000 ms. The 370L literal keeps the product in Long, so it does
        // not overflow Int.
        if (end - start > 370L * 24 * 60 * 60_000) return error(IllegalArgumentException("هر دریافت را به حداکثر ۳۷۰ روز محدود کنید"))

        if (!engine) {
            // Without a colon, substringAfter returns the whole input as the symbol. Locale.US
            // keeps the case mapping the same on every device locale.
            val symbol = raw.substringAfter(':').uppercase(Locale.US)
            // An explicit prefix wins over the stored "direct_provider" preference, which defaults
            // to nobitex.
            val provider = if (raw.contains(':')) raw.substringBefore(':').lowercase(Locale.US) else getSharedPreferences("rasad", Context.MODE_PRIVATE).getString("direct_provider", "nobitex") ?: "nobitex"
            if (provider !in setOf("nobitex", "binance", "trendo")) return error(IllegalArgumentException("برای دریافت مستقیم از پیشوند trendo:، nobitex: یا binance: استفاده کنید؛ برای متاتریدر دکمه دریافت از موتور را بزنید"))
            // Only nobitex, trendo or binance pass the check above, so else here means binance.
            val providerFa = if (provider == "nobitex") "نوبیتکس" else if (provider == "trendo") "ترندو" else "بایننس"
            work("دریافت تاریخچه واقعی $symbol از $providerFa؛ برنامه را باز نگه دارید…") {
                val saved = when (provider) {
                    "nobitex" -> NobitexHistory.download(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                    "trendo" -> TrendoHistory.download(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                    else -> HistoryStore.downloadCrypto(getArchive(), symbol, start, end) { downloadProgress(start, end, providerFa, symbol, it) }
                }; ui { refresh(saved.id); state.text = "${saved.count} کندل ذخیره شد. بازه واقعی را بالای صفحه بررسی کنید؛ برای بک‌تست اینترنت لازم نیست."; state.setTextColor(teal) }
            }
            return
        }

        val sp = getSharedPreferences("rasad", Context.MODE_PRIVATE)
        val base = sp.getString("url", "")?.trim()?.trimEnd('/').orEmpty()
        val t = TokenVault.read(this)
        // Both the stored url and the token must be present before contacting the engine.
        if (base.isBlank() || t.isBlank()) return error(IllegalArgumentException("ابتدا نشانی و کد اتصال موتور را در تنظیمات اصلی ذخیره کنید"))
        // An mt5 or binance prefix is kept, lowercased. Otherwise the selected feed is reused if
        // its name equals the input, and failing that, mt5 is assumed.
        val symbol = if (raw.contains(':') && raw.substringBefore(':').lowercase(Locale.ROOT) in setOf("mt5", "binance")) "${raw.substringBefore(':').lowercase(Locale.ROOT)}:${raw.substringAfter(':')}"
        else FeedState.selected.takeIf { it.substringBefore(':') in setOf("mt5", "binance") && it.substringAfter(':') == raw } ?: "mt5:$raw"
        work("دریافت آرشیو از موتور؛ متاتریدر باید تاریخچه را ارائه دهد…") { downloadArchive(symbol, start, end, base, t) }
    }

}
