// Stand-in for TALA's gold-price API (api.tala.ir), in the one format TalaGoldApi chose:
// GET /v1/price/gold18 with `Authorization: Bearer <key>` answers
// {"symbol":"gold18","price":"<toman per gram>","updated_ms":<source time>}. The price is the last
// closed minute bar of the shared MinuteBars times [scale], stamped with that bar's close time. It checks the key
// (401 for any other), counts a quota (429 once used up) and can be told to fail the next requests
// with a passing server error (503).
package com.elvelix.rasad.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class TalaServer(private val bars: MinuteBars, val key: String = "tala-key", private val scale: BigDecimal = BigDecimal(7_500)) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** Requests the key may still make. */
    val quota = AtomicInteger(Int.MAX_VALUE)
    /** The next this-many requests fail with 503. */
    val serverErrors = AtomicInteger(0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/price/gold18") { exchange ->
            val (status, body) = when {
                exchange.requestMethod != "GET" -> 405 to JSONObject().put("error", "method")
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to JSONObject().put("error", "invalid key")
                quota.getAndDecrement() <= 0 -> 429 to JSONObject().put("error", "quota exhausted")
                serverErrors.getAndUpdate { maxOf(0, it - 1) } > 0 -> 503 to JSONObject().put("error", "unavailable")
                else -> System.currentTimeMillis().let { now -> bars.bar(now - MinuteBars.MINUTE, now) }?.let {
                    200 to JSONObject().put("symbol", "gold18").put("updated_ms", it.t + MinuteBars.MINUTE)
                        .put("price", BigDecimal.valueOf(it.c).multiply(scale).setScale(0, RoundingMode.HALF_UP).toPlainString())
                } ?: (503 to JSONObject().put("error", "no price yet"))
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
