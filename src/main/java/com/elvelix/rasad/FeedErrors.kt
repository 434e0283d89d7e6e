/*
 * Turns HTTP status codes and network exceptions into short Persian user messages prefixed with
 * the source name. FeedHttpException builds its message through http, so describe later passes
 * that text through its IOException branch.
 */
package com.elvelix.rasad

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

object FeedErrors {
    /**
     * Codes outside the listed cases and ranges get a generic message with the raw code.
     */
    fun http(code: Int, source: String): String = when (code) {
        401, 403 ->
            "$source: دسترسی رد شد ($code)؛ کد اتصال یا دسترسی ارائه‌دهنده را بررسی کنید"
        404 ->
            "$source: مسیر پیدا نشد (404)؛ نشانی و تنظیمات پروکسی را بررسی کنید"
        429, 418 ->
            "$source: محدودیت درخواست ($code)؛ کمی بعد دوباره تلاش کنید"
        451 ->
            "$source: ارائه‌دهنده در این منطقه سرویس نمی‌دهد (451)"
        in 300..399 ->
            "$source: نشانی تغییر مسیر دارد ($code)؛ نشانی نهایی و صحیح را وارد کنید"
        in 500..599 ->
            "$source: خطای سرویس یا پروکسی ($code)"
        else -> "$source: پاسخ HTTP $code"
    }

    /**
     * Specific IOException subclasses are matched first, because placing the generic IOException
     * branch above them would swallow them. Other messages are cut to 220 characters, with a fixed
     * fallback when the message is null.
     */
    fun describe(error: Exception, source: String): String = when (error) {
        is UnknownHostException ->
            "$source: نام سرور پیدا نشد؛ اینترنت و DNS را بررسی کنید"
        is SocketTimeoutException ->
            "$source: زمان اتصال یا دریافت تمام شد؛ شبکه و دسترسی سرور را بررسی کنید"
        is SSLException ->
            "$source: اتصال امن تأیید نشد؛ ساعت گوشی و گواهی سرور را بررسی کنید"
        is ConnectException ->
            "$source: سرور پاسخ اتصال نداد؛ نشانی، پورت و فایروال را بررسی کنید"
        is IOException,
        is IllegalStateException,
        is IllegalArgumentException ->
            error.message?.take(220) ?: "$source: اتصال قطع شد"
        else -> "$source: پاسخ دریافتی قابل خواندن نیست"
    }
}
