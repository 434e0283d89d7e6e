// Stands in for Binance Spot market data: the REST API at data-api.binance.vision and api.binance.com
// (/api/v3/klines, /api/v3/exchangeInfo, /api/v3/ticker/bookTicker) and the combined-stream WebSocket
// at data-stream.binance.vision (/stream?streams=s@bookTicker/s@aggTrade/s@kline_1m), which sends
// protocol pings and splits kline messages into two fragments. Everything comes from the minute bars.
package com.elvelix.rasad.stubs

import com.elvelix.rasad.BtBar
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Locale
import org.java_websocket.WebSocket
import org.java_websocket.enums.Opcode
import org.java_websocket.handshake.ClientHandshake
import org.json.JSONArray
import org.json.JSONObject

class BinanceStub(private val bars: MinuteBars) : Closeable {
    private val tick = 0.01
    /**
     * Any symbol that fits this pattern is accepted, while Binance answers -1121 for a symbol it
     * does not list.
     */
    private fun known(symbol: String) = Regex("[A-Z0-9]{2,19}(USDT|USDC|FDUSD|BTC|ETH)").matches(symbol)
    private fun price(value: Double) = String.format(Locale.US, "%.8f", value)
    private fun symbols(query: Map<String, String>): List<String> =
        query["symbols"]?.let { JSONArray(it).let { a -> (0 until a.length()).map(a::getString) } } ?: listOfNotNull(query["symbol"])
    private val invalid = Reply(400, """{"code":-1121,"msg":"Invalid symbol."}""")

    val http = StubHttp { path, query -> route(path, query) }
    val socket = Socket()

    private fun route(path: String, query: Map<String, String>): Reply {
        val now = System.currentTimeMillis()
        return when (path) {
            "/api/v3/klines" -> {
                if (!known(query["symbol"].orEmpty())) return invalid
                val start = query["startTime"]?.toLong() ?: (now - 500 * MinuteBars.MINUTE)
                val end = query["endTime"]?.toLong() ?: now
                val rows = bars.bars(start, end + 1, 1, now).take((query["limit"] ?: "500").toInt().coerceIn(1, 1000))
                Reply(200, JSONArray(rows.map { b ->
                    JSONArray().put(b.t).put(price(b.o)).put(price(b.h)).put(price(b.l)).put(price(b.c)).put("1.00000000").put(b.t + 59_999)
                        .put(price(b.c)).put(1).put("0.50000000").put(price(b.c / 2)).put("0")
                }).toString())
            }
            "/api/v3/exchangeInfo" -> {
                val wanted = symbols(query)
                if (wanted.isEmpty() || !wanted.all(::known)) return invalid
                Reply(200, JSONObject().put("symbols", JSONArray(wanted.map {
                    // Each symbol gets status TRADING and one PRICE_FILTER with tick 0.01, while
                    // Binance lists more filters per symbol and tick sizes that differ by symbol.
                    JSONObject().put("symbol", it).put("status", "TRADING").put("filters", JSONArray()
                        .put(JSONObject().put("filterType", "PRICE_FILTER").put("minPrice", price(tick)).put("maxPrice", "1000000.00000000").put("tickSize", price(tick))))
                })).toString())
            }
            "/api/v3/ticker/bookTicker" -> {
                val wanted = symbols(query)
                if (wanted.isEmpty() || !wanted.all(::known)) return invalid
                // All symbols share this single quote and the same minute bars, unlike Binance,
                // which prices each symbol on its own.
                val (bid, ask) = bars.quote(tick, now)
                Reply(200, JSONArray(wanted.map {
                    JSONObject().put("symbol", it).put("bidPrice", price(bid)).put("bidQty", "1.00000000").put("askPrice", price(ask)).put("askQty", "1.00000000")
                }).toString())
            }
            else -> Reply(404, """{"code":-1,"msg":"not found"}""")
        }
    }

    /** Combined streams: each message is {"stream":…,"data":…}; a closed kline goes out right after its minute. */
    inner class Socket : StubSocket(1_000L) {
        private var ticks = 0L
        private var minute = System.currentTimeMillis() / MinuteBars.MINUTE * MinuteBars.MINUTE
        init { open() }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val streams = handshake.resourceDescriptor.substringAfter("streams=", "").split('/').filter { '@' in it }
            conn.setAttachment(streams)
        }

        /**
         * Client messages are ignored, so SUBSCRIBE or UNSUBSCRIBE requests, which Binance acts
         * on, change nothing; the streams come only from the URL.
         */
        override fun onMessage(conn: WebSocket, message: String) {}

        private fun kline(symbol: String, bar: BtBar, closed: Boolean, now: Long) = JSONObject().put("e", "kline").put("E", now).put("s", symbol)
            .put("k", JSONObject().put("t", bar.t).put("T", bar.t + 59_999).put("s", symbol).put("i", "1m").put("o", price(bar.o))
                .put("h", price(bar.h)).put("l", price(bar.l)).put("c", price(bar.c)).put("v", "1.00000000").put("x", closed))

        private fun send(conn: WebSocket, stream: String, data: JSONObject, fragmented: Boolean = false) {
            val text = JSONObject().put("stream", stream).put("data", data).toString()
            if (!fragmented) { conn.send(text); return }
            val bytes = text.toByteArray()
            conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(bytes, 0, bytes.size / 2), false)
            conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(bytes, bytes.size / 2, bytes.size - bytes.size / 2), true)
        }

        override fun tick(now: Long) {
            ticks++
            val current = now / MinuteBars.MINUTE * MinuteBars.MINUTE
            val closed = if (current != minute) bars.bar(minute, now) else null
            minute = current
            val (bid, ask) = bars.quote(tick, now)
            val bar = bars.bar(now, now)!!
            for (conn in connections) {
                if (!conn.isOpen) continue
                val streams = conn.getAttachment<List<String>>() ?: continue
                for (stream in streams) {
                    val symbol = stream.substringBefore('@').uppercase(Locale.ROOT)
                    when (stream.substringAfter('@')) {
                        "bookTicker" -> send(conn, stream, JSONObject().put("u", ticks).put("s", symbol).put("b", price(bid)).put("B", "1.00000000").put("a", price(ask)).put("A", "1.00000000"))
                        "aggTrade" -> send(conn, stream, JSONObject().put("e", "aggTrade").put("E", now).put("s", symbol).put("a", ticks).put("p", price(bar.c))
                            .put("q", "0.10000000").put("f", ticks).put("l", ticks).put("T", now).put("m", false))
                        "kline_1m" -> {
                            if (closed != null) send(conn, stream, kline(symbol, closed, true, now), fragmented = true)
                            send(conn, stream, kline(symbol, bar, false, now), fragmented = true)
                        }
                    }
                }
                if (ticks % 2 == 0L) conn.sendPing()
            }
        }
    }

    override fun close() { socket.close(); http.close() }
}
