package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

internal class AccountReportActivity : Activity() {
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private lateinit var rowsBox: LinearLayout
    private var page = 0
    private var filter = Filter(null, null, false)

    /**
     * Codes without a mapping fall back to the raw code, so an unmapped code still shows as text.
     * Several codes share one message on purpose, such as the VOLUME_/LOT_ pairs.
     */
    private fun reason(raw: String): String = when (raw) {
        "INSUFFICIENT_CASH" -> "وجه نقد برای خرید و کارمزد کافی نیست"
        "INSUFFICIENT_MARGIN" -> "مارجین آزاد برای این حجم کافی نیست"
        "MARGIN_CALL" -> "سطح مارجین به محدوده هشدار رسیده است"
        "NON_POSITIVE_EQUITY" -> "اکوئیتی برای ورود جدید کافی نیست"
        "ENTRY_GAP_DRIFT" -> "قیمت ورود از محدوده مجاز فاصله گرفته است"
        "STOP_BEFORE_ENTRY" -> "قیمت پیش از ورود به حد ضرر رسیده است"
        "SPOT_SHORT_NOT_ALLOWED" -> "فروش بدون داشتن دارایی در حساب نقدی مجاز نیست"
        "SPOT_SELL_UNSUPPORTED" -> "فروش بدون داشتن دارایی در حساب نقدی مجاز نیست"
        "MAX_POSITIONS" -> "حداکثر تعداد پوزیشن هم‌زمان پر شده است"
        "INVALID_FILL" -> "قیمت ورود قابل اجرا معتبر نیست"
        "DATA_GAP_BEFORE_ENTRY" -> "داده قیمت پیش از ورود پیوسته نیست"
        "DATA_GAP" -> "در داده قیمت وقفه وجود دارد"
        "STOPPED_AT_LAST_KNOWN_QUOTE" -> "ارزیابی حساب در آخرین قیمت معتبر متوقف شد"
        "VOLUME_BELOW_MIN" -> "حجم محاسبه‌شده کمتر از حداقل مجاز است"
        "LOT_BELOW_MIN" -> "حجم محاسبه‌شده کمتر از حداقل مجاز است"
        "VOLUME_ABOVE_MAX" -> "حجم محاسبه‌شده بیشتر از حداکثر مجاز است"
        "LOT_ABOVE_MAX" -> "حجم محاسبه‌شده بیشتر از حداکثر مجاز است"
        "VOLUME_CANNOT_SPLIT_50_50" -> "تقسیم حجم به دو نیمه مجاز نیست؛ کل حجم تا هدف دوم یا حد ضرر باقی می‌ماند"
        "INVALID_VOLUME" -> "حجم معامله معتبر نیست"
        "INVALID_SLIPPAGE" -> "قیمت پس از لغزش معتبر نیست"
        "STOP_OUT_AT_ENTRY" -> "ورود حساب را به سطح خروج اجباری می‌رساند"
        else -> raw
    }

    /**
     * Unmapped event types are shown as their raw code. SWAP and FINANCING share one label.
     */
    private fun eventType(raw: String): String = when (raw) {
        "ENTRY" -> "ورود"
        "STOP" -> "خروج حد ضرر"
        "TP1" -> "خروج جزئی هدف اول"
        "STOP_AFTER_TP1" -> "حد ضرر پس از هدف اول"
        "TP2" -> "خروج هدف دوم"
        "SWAP", "FINANCING" -> "هزینه / اعتبار نگهداری"
        "STOP_OUT" -> "خروج اجباری"
        "MARGIN_CALL" -> "هشدار مارجین"
        "CANCELLED" -> "لغو ورود"
        "REJECTED" -> "ورود ردشده"
        "EXPIRED" -> "پایان مهلت ورود"
        "DATA_GAP" -> "وقفه داده"
        "MISSED" -> "ورود از دست رفته"
        "TP1_NO_PARTIAL" -> "هدف اول بدون خروج جزئی"
        else -> raw
    }

    private fun renderRows(report: AccountReport, rows: AccountReportCsv.Page) {
        // Clear the old views first. Without this, each page change would add its rows below the
        // previous page's rows.
        rowsBox.removeAllViews()
        // Keep the shown page so the jump dialog can prefill it.
        page = rows.page
        rowsBox.addView(label(
            if (filter.events) "تمام رویدادهای مالی" else "تمام پوزیشن‌ها و درخواست‌های ورود",
            20f,
            ink,
            true,
        ))
        gap(rowsBox)
        rowsBox.addView(label(
            if (filter.events)
                "سود و هزینه هر رویداد فقط یک بار در مانده حساب ثبت شده است."
            else
                "شامل ورود موفق، ردشده، لغوشده و باز. فیلتر روز، پوزیشن‌های فعال در آن روز را نشان می‌دهد؛ مبالغ هر کارت نتیجه کل همان پوزیشن در این اجرا هستند.",
            12f,
            muted,
        ))
        gap(rowsBox)
        // The footer and the paging buttons are still added below this message when there are no
        // rows.
        if (rows.rows.isEmpty()) {
            rowsBox.addView(label("ردیفی مطابق این فیلتر وجود ندارد.", 14f, muted))
        }
        rows.rows.forEach { row ->
            if (filter.events) renderEvent(report, row)
            else renderPosition(report, row)
        }
        // The "30 rows per page" text is fixed here. It must match the page size that built
        // rows.Page.
        rowsBox.addView(
            label(
                "صفحه ${rows.page + 1} از ${rows.pageCount} · ${rows.count} ردیف · ۳۰ ردیف در صفحه",
                13f,
                muted,
            ),
        )
        // No "previous" button on the first page (index 0) and no "next" button on the last, so a
        // single page shows neither.
        if (rows.page > 0) {
            button(rowsBox, "صفحه قبل") { changePage(rows.page - 1) }
        }
        if (rows.page + 1 < rows.pageCount) {
            button(rowsBox, "صفحه بعد") { changePage(rows.page + 1) }
        }
        // With more than two pages, offer a dialog to jump straight to a page number.
        if (rows.pageCount > 2) {
            button(rowsBox, "رفتن به صفحه…") {
                val pageInput = EditText(this).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // The field shows the 1-based page number, so the first page displays as 1.
                    setText((page + 1).toString())
                }
                AlertDialog.Builder(this)
                    .setTitle("شماره صفحه ۱ تا ${rows.pageCount}")
                    .setView(pageInput)
                    .setPositiveButton("نمایش") { _, _ ->
                        val target = normalize(pageInput.text.toString()).toIntOrNull()
                        // Input that does not parse, such as blank text, gives null and is
                        // rejected. It is rejected just like a number outside 1..pageCount.
                        if (target == null || target !in 1..rows.pageCount) {
                            Toast.makeText(this, "شماره صفحه معتبر نیست", Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        // Convert the 1-based entry back to the 0-based page index.
                        changePage(target - 1)
                    }
                    .setNegativeButton("بستن", null)
                    .show()
            }
        }
    }

    private fun requiredText(row: Map<String, String>, field: String): String =
        AccountReportCsv.required(row, field)

    private fun decimalValue(row: Map<String, String>, field: String): Double =
        AccountReportCsv.decimal(row, field)

    private fun longValue(row: Map<String, String>, field: String): Long =
        AccountReportCsv.long(row, field)

}
