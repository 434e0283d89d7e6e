// Stands in for Nobitex: the REST API at apiv2.nobitex.ir (/v2/options, /v3/orderbook/{SYM},
// /market/udf/history) and the Centrifugo WebSocket at ws.nobitex.ir (/connection/websocket:
// public:orderbook-SYM and public:candle-SYM-1). Everything is computed from the minute bars.
package com.elvelix.rasad.stubs

import com.elvelix.rasad.BtBar
import java.io.Closeable
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.json.JSONArray
import org.json.JSONObject

class NobitexStub(private val bars: MinuteBars) : Closeable {
    private val bases = listOf("BTC", "ETH", "PAXG", "XAUT", "SOL", "DOGE", "TRX", "LTC")
    private val symbols = bases.flatMap { listOf("${it}USDT", "${it}IRT") } + "USDTIRT"
    /** Tick in the minute bars' unit (toman for IRT); IRT books and candles are sent in rials, ten to the toman. */
    private fun tick(symbol: String) = if (symbol.endsWith("IRT")) 1.0 else 0.01
    private fun scale(symbol: String) = if (symbol.endsWith("IRT")) 10.0 else 1.0

    val http = StubHttp { path, query -> route(path, query) }
    val socket = Socket()

    private fun route(path: String, query: Map<String, String>): Reply = when {
        path == "/v2/options" -> Reply(200, JSONObject().put("status", "ok").put("nobitex", JSONObject()
            .put("pricePrecisions", JSONObject().apply { symbols.forEach { put(it, if (it.endsWith("IRT")) "10" else "0.01") } })
            .put("activeCurrencies", JSONArray((bases + "USDT").map(String::lowercase)))).toString())
        path.startsWith("/v3/orderbook/") && path.removePrefix("/v3/orderbook/") in symbols ->
            Reply(200, book(path.removePrefix("/v3/orderbook/"), System.currentTimeMillis()).put("status", "ok").toString())
        path == "/market/udf/history" && query["symbol"] in symbols -> {
            val now = System.currentTimeMillis()
            val page = (query["page"] ?: "1").toInt()
            val scale = scale(query.getValue("symbol"))
            val rows = bars.bars(query.getValue("from").toLong() * 1000, query.getValue("to").toLong() * 1000 + 1, 1, now)
                .filter { it.t + MinuteBars.MINUTE <= now }.drop((page - 1) * 500).take(500).map { BtBar(it.t, it.o * scale, it.h * scale, it.l * scale, it.c * scale) }
            if (rows.isEmpty()) Reply(200, """{"s":"no_data"}""")
            else Reply(200, JSONObject().put("s", "ok").put("t", JSONArray(rows.map { it.t / 1000 })).put("o", JSONArray(rows.map { it.o }))
                .put("h", JSONArray(rows.map { it.h })).put("l", JSONArray(rows.map { it.l })).put("c", JSONArray(rows.map { it.c })).toString())
        }
        else -> Reply(404, """{"status":"failed","message":"not found"}""")
    }

    /** Five levels a side, amounts as strings as the exchange sends them. */
    private fun book(symbol: String, now: Long): JSONObject {
        val tick = tick(symbol); val scale = scale(symbol)
        // Every symbol quotes the same price path, from BTCUSDT to USDTIRT, whereas the exchange
        // gives each market its own price.
        val (bid, ask) = bars.quote(tick, now)
        // Amounts are fixed at 0.15 to 0.55 on every level and never change, unlike a real book's
        // depth.
        fun side(best: Double, direction: Int) = JSONArray((0 until 5).map { JSONArray().put(decimal((best + direction * it * tick) * scale, tick * scale)).put("0.${it + 1}5") })
        return JSONObject().put("lastUpdate", now).put("bids", side(bid, -1)).put("asks", side(ask, 1))
    }

    /** Centrifugo's JSON protocol: connect, subscribe replies with positioned offsets, pushes every second, "{}" pings. */
    inner class Socket : StubSocket(1_000L) {
        private var ticks = 0
        init { open() }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { conn.setAttachment(HashMap<String, Long>()) }

        override fun onMessage(conn: WebSocket, message: String) {
            val channels = conn.getAttachment<HashMap<String, Long>>()
            val request = JSONObject(message)
            if (request.length() == 0) return
            val id = request.optInt("id")
            val reply = when {
                request.has("connect") -> JSONObject().put("id", id).put("connect", JSONObject().put("client", "stub-${conn.hashCode()}").put("version", "stub").put("ping", 10).put("pong", true))
                request.has("subscribe") -> {
                    val channel = request.getJSONObject("subscribe").optString("channel")
                    val symbol = channel.removePrefix("public:orderbook-").removePrefix("public:candle-").removeSuffix("-1")
                    if (symbol !in symbols) JSONObject().put("id", id).put("error", JSONObject().put("code", 102).put("message", "unknown channel"))
                    else synchronized(channels) {
                        // Offsets are counted per connection, each channel starting at 100,
                        // whereas Centrifugo keeps one offset stream per channel that all of its
                        // subscribers share.
                        channels[channel] = 100L
                        JSONObject().put("id", id).put("subscribe", if (channel.startsWith("public:orderbook-")) JSONObject().put("positioned", true).put("offset", 100L) else JSONObject())
                    }
                }
                else -> JSONObject().put("id", id).put("error", JSONObject().put("code", 100).put("message", "bad request"))
            }
            conn.send(reply.toString())
        }

        // Several pushes share one frame, one JSON object a line, as Centrifugo batches them.
        override fun tick(now: Long) {
            ticks++
            for (conn in connections) {
                val channels = conn.getAttachment<HashMap<String, Long>>() ?: continue
                val pushes = synchronized(channels) {
                    channels.keys.toList().map { channel ->
                        val offset = channels.getValue(channel) + 1; channels[channel] = offset
                        val symbol = channel.removePrefix("public:orderbook-").removePrefix("public:candle-").removeSuffix("-1")
                        val data = if (channel.startsWith("public:orderbook-")) book(symbol, now)
                        else bars.bar(now, now)!!.let { val k = scale(symbol); JSONObject().put("t", it.t / 1000).put("o", it.o * k).put("h", it.h * k).put("l", it.l * k).put("c", it.c * k) }
                        JSONObject().put("push", JSONObject().put("channel", channel).put("pub", JSONObject().put("offset", offset).put("data", data))).toString()
                    }
                }
                if (pushes.isNotEmpty() && conn.isOpen) conn.send(pushes.joinToString("\n"))
                if (ticks % 10 == 0 && conn.isOpen) conn.send("{}")
            }
        }
    }

    override fun close() { socket.close(); http.close() }
}
