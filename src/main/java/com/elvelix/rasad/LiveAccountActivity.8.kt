/*
 * Turns account JSON objects into Persian display strings and colors for an Activity. accountName
 * builds a three-line summary from an account's settings, market key, timeframe, state and
 * creation time. num, signed, number and money share one number format. num drops trailing zeros
 * and shows a dash for missing or non-finite values. status, eventName and reason map code strings
 * to Persian labels; unknown codes pass through unchanged. Times are rendered in
 * LivePaperReportMath.zone.
 */
package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private val ink = Color.rgb(236, 244, 248)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    /**
     * The US locale keeps ASCII digits in timestamps, whatever the device locale.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            .withZone(LivePaperReportMath.zone)

    private fun accountName(a: JSONObject): String {
        // A missing settings object becomes empty, so optDouble yields NaN (shown as a dash by
        // num) and optString yields an empty string.
        val s = a.optJSONObject("settings") ?: JSONObject()
        val key = a.optString("market_key")
        // The key is split at its first colon, so "X:Y" gives source X and label Y. With no colon,
        // both halves are the whole key.
        val p = key.substringAfter(':')
        val src = sourceName(key.substringBefore(':'))
        val tf = timeframe(a.optInt("timeframe_minutes", 1))
        // Any mode other than exactly "SPOT", including a missing one, is labelled leveraged.
        val mode = if (s.optString("mode") == "SPOT") "نقدی" else "اهرم‌دار"
        // A non-ACTIVE state wins over awaiting_quote.
        val state = when {
            a.optString("state") != "ACTIVE" -> "متوقف"
            a.optBoolean("awaiting_quote") -> "منتظر قیمت"
            else -> "فعال"
        }
        return "$p · $src · $tf\n${num(s.optDouble("initial_capital"))} ${s.optString("currency")} · $mode · $state" +
                "\nایجاد: ${time(a.optLong("created_ms"))}"
    }

    private fun num(value: Double, digits: Int = 2) =
            if (!value.isFinite()) "—" else {
                // Values within 1e-10 of zero are forced to 0.0 so they never print as a negative
                // zero. Trailing zeros and then the dot are stripped, e.g. "100.00" becomes "100"
                // and "1,234.50" becomes "1,234.5".
                String.format(Locale.US, "%,.${digits}f", if (abs(value) < 1e-10) 0.0 else value)
                        .trimEnd('0').trimEnd('.').ifBlank { "0" }
            }

    /**
     * Only positive values get a plus sign; negatives already carry their own minus.
     */
    private fun signed(value: Double) = if (value > 0) "+${num(value)}" else num(value)
    /**
     * Shows a dash whenever LivePaperReportMath.finite returns null for the key.
     */
    private fun number(row: JSONObject, key: String, digits: Int = 2) =
            LivePaperReportMath.finite(row, key)?.let { num(it, digits) } ?: "—"
    private fun money(row: JSONObject, key: String, unit: String) =
            "${number(row, key)} $unit"
    /**
     * Zero and NaN both fall to the neutral ink color, since NaN fails both comparisons.
     */
    private fun tint(value: Double) = when {
        value > 0 -> teal
        value < 0 -> red
        else -> ink
    }

    /**
     * Zero or negative times, including a missing created_ms read as 0, show a dash.
     */
    private fun time(ms: Long) =
            if (ms > 0) formatter.format(Instant.ofEpochMilli(ms)) else "—"

    /**
     * Only 60 and 240 get hour labels; any other count, such as 1440, is shown in minutes.
     */
    private fun timeframe(minutes: Int) = when (minutes) {
        60 -> "۱ ساعت"
        240 -> "۴ ساعت"
        else -> "$minutes دقیقه"
    }

    // Maps Persian and Arabic digits and separators to ASCII and drops grouping commas.
    private fun normalize(value: String) = value.map {
        // Each digit maps by its offset from its zero, so '۵' becomes '5'; e.g. "۱٬۲۳۴٫۵" becomes
        // "1234.5".
        when (it) {
            in '۰'..'۹' -> '0' + (it - '۰')
            in '٠'..'٩' -> '0' + (it - '٠')
            '٫' -> '.'
            '−' -> '-'
            '٬', ',' -> null
            else -> it
        }
    }.filterNotNull().joinToString("").trim()

    private fun status(value: String) = when (value) {
        "ACTIVE" -> "پوزیشن باز"
        "WAITING" -> "در انتظار قیمت ورود"
        "TP2" -> "بسته‌شده در هدف دوم"
        "TP1" -> "خروج جزئی در هدف اول"
        "STOP_AFTER_TP1" -> "حد ضرر پس از خروج جزئی"
        "STOP" -> "بسته‌شده با حد ضرر"
        "STOP_OUT" -> "خروج اجباری مارجین"
        "REJECTED" -> "ورود ردشده"
        "CANCELLED" -> "ورود لغو شده"
        "EXPIRED" -> "مهلت ورود تمام شده"
        "MISSED" -> "ورود از دست رفته"
        "DATA_GAP", "DATA_GAP_OPEN" -> "نتیجه نامشخص به علت وقفه داده"
        else -> value
    }

    /**
     * Codes not listed here go through status, so position outcomes such as DATA_GAP still get a
     * label.
     */
    private fun eventName(value: String) = when (value) {
        "ENTRY" -> "معامله فرضی انجام شد"
        "REJECTED" -> "رد ورود"
        "TP1" -> "خروج جزئی"
        "TP2" -> "خروج در هدف دوم"
        "STOP_AFTER_TP1" -> "حد ضرر پس از خروج جزئی"
        "STOP" -> "حد ضرر"
        "STOP_OUT" -> "خروج اجباری"
        "MARGIN_CALL" -> "هشدار مارجین"
        "FINANCING" -> "هزینه / اعتبار نگهداری"
        "ACCOUNT_FROZEN" -> "توقف حساب"
        "ACCOUNT_DATA_GAP" -> "وقفه داده؛ انتظار اتصال بدون پوزیشن باز"
        else -> status(value)
    }

    /**
     * Several codes share one message, e.g. USER_PAUSED and USER_STOP.
     */
    private fun reason(value: String) = when (value) {
        "SPREAD_OR_ENTRY_DRIFT" -> "اسپرد یا فاصله قیمت از ورود مجاز بیشتر است"
        "FEED_DISCONNECTED", "DATA_GAP" -> "وقفه در دریافت قیمت؛ نتیجه بعد از وقفه معلوم نیست"
        "QUOTE_RECEIVE_GAP" -> "وقفه در دریافت قیمت؛ نتیجه بعد از وقفه معلوم نیست"
        "PROCESS_RESTART" -> "برنامه دوباره آغاز شده و پیوستگی قیمت تأیید نشده است"
        "PROCESSING_DELAY" -> "قیمت با تأخیر برای محاسبه حساب رسیده است"
        "DEMO_DATA" -> "قیمت دریافتی نمونه آموزشی است"
        "SIGNAL_NOT_OBSERVED_WHILE_WAITING" -> "سیگنال در زمان معتبرِ انتظار برای ورود دریافت نشد"
        "TIMEFRAME_CHANGED" -> "تایم‌فریم بازار تغییر کرده است"
        "SOURCE_CHANGED" -> "منبع یا نماد بازار تغییر کرده است"
        "MARKET_CHANGED" -> "منبع یا نماد بازار تغییر کرده است"
        "MARKET_NOT_WATCHED" -> "نماد حساب دیگر در فهرست رصد نیست"
        "MAX_POSITIONS" -> "حداکثر تعداد پوزیشن باز"
        "INSUFFICIENT_CASH" -> "وجه نقد کافی نیست"
        "INSUFFICIENT_MARGIN" -> "مارجین آزاد کافی نیست"
        "VOLUME_ABOVE_MAX" -> "حجم بیشتر از حداکثر مجاز"
        "VOLUME_BELOW_MIN" -> "حجم کمتر از حداقل مجاز"
        "STOP_OUT_AT_ENTRY" -> "سطح مارجین ورود کمتر از حد مجاز است"
        "USER_PAUSED" -> "توقف به درخواست شما"
        "USER_STOP" -> "توقف به درخواست شما"
        "NEW_ACCOUNT_CREATED" -> "حساب جدیدی ایجاد شده است"
        "SPOT_SHORT_NOT_ALLOWED" -> "در حساب نقدی، فروش استقراضی انجام نمی‌شود"
        "INVALID_FILL" -> "قیمت اجرای ورود معتبر نیست"
        "INVALID_SLIPPAGE" -> "لغزش قیمت معتبر نیست"
        "QUOTE_TIME_REVERSED" -> "ترتیب زمانی قیمت منبع معتبر نیست"
        "STORAGE_ERROR" -> "ذخیره سوابق ناموفق بود؛ حساب متوقف شد"
        else -> value
    }
}
