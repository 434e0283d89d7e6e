package com.elvelix.rasad

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * The 18-karat gold price from TALA with the user's own key. The app's code fixes no request or
 * reply format for TALA; this is the one chosen, written here once (stubs/ serves the same):
 * `GET https://api.tala.ir/v1/price/gold18` with `Authorization: Bearer <key>`, answered by
 * `{"symbol":"gold18","price":"<toman per gram>","updated_ms":<epoch ms of the source's price>}`;
 * 401/403 is a refused key, 402/429 an exhausted quota or subscription.
 */
class TalaGoldApi {
    @Volatile private var current: HttpURLConnection? = null

    /** Blocks; the key goes only to the TALA host, redirects are not followed. */
    fun fetch(key: String): TalaGoldQuote {
        val connection = URL(Endpoints.base(BASE) + PATH).openConnection() as HttpURLConnection
        current = connection
        try {
            connection.connectTimeout = 15_000; connection.readTimeout = 15_000; connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $key")
            connection.setRequestProperty("Accept", "application/json")
            when (val code = connection.responseCode) {
                200 -> Unit
                401, 403 -> throw TalaGoldFailure("TALA کلید را نپذیرفت ($code)؛ کلید را بررسی و دوباره ذخیره کنید. دریافت خودکار متوقف شد.", true)
                402, 429 -> throw TalaGoldFailure("سهمیه یا اشتراک TALA تمام شده است ($code)؛ دریافت خودکار متوقف شد.", true)
                else -> throw TalaGoldFailure("خطای موقت سرویس TALA ($code)؛ دریافت خودکار ادامه دارد.", false)
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val reply = JSONObject(text)
            val quote = TalaGoldQuote(BigDecimal(reply.getString("price")), reply.getLong("updated_ms"))
            if (quote.value.signum() <= 0 || quote.updatedMs <= 0L) throw JSONException("price")
            return quote
        } catch (_: JSONException) {
            throw TalaGoldFailure("پاسخ TALA قابل خواندن نبود؛ دریافت خودکار ادامه دارد.", false)
        } catch (_: NumberFormatException) {
            throw TalaGoldFailure("پاسخ TALA قابل خواندن نبود؛ دریافت خودکار ادامه دارد.", false)
        } finally {
            if (current === connection) current = null
            connection.disconnect()
        }
    }

    /** Aborts the request in flight, if any; later fetches still work. */
    fun cancel() { current?.disconnect() }

    companion object {
        const val BASE = "https://api.tala.ir"
        const val PATH = "/v1/price/gold18"
    }
}
