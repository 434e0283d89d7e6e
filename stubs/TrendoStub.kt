// Stands in for Trendo's public market data: the REST API at api.trendofx.com
// (/api/v1/user/symbol/list_add, /api/getSymbolHttp) and the Socket.IO (Engine.IO v4) WebSocket at
// dehssl.apitrendo.com:8443 (/socket.io/?EIO=4&transport=websocket): start_chart history replies and
// the item_price_<symbol> rooms, which push 42["item_price_<symbol>",{symbol,Bid,Ask,time}] as
// TrendoFeed reads them. Everything comes from the minute bars.
package com.elvelix.rasad.stubs

import java.io.Closeable
import java.util.Collections
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.json.JSONArray
import org.json.JSONObject

class TrendoStub(private val bars: MinuteBars) : Closeable {
    private class Instrument(val tick: Double, val digits: Int, val contract: Double, val profit: String, val title: String)
    private val catalogue = mapOf(
        "xauusd" to Instrument(0.01, 2, 100.0, "USD", "Gold"), "xagusd" to Instrument(0.001, 3, 5_000.0, "USD", "Silver"),
        "eurusd" to Instrument(0.00001, 5, 100_000.0, "USD", "Euro"), "usdjpy" to Instrument(0.001, 3, 100_000.0, "JPY", "Yen"),
        "btcusd" to Instrument(0.01, 2, 1.0, "USD", "Bitcoin"))
    private val timeframes = mapOf(1 to 1, 5 to 5, 15 to 15, 30 to 30, 16385 to 60, 16388 to 240, 16408 to 1440)

    val http = StubHttp { path, query -> route(path, query) }
    val socket = Socket()

    private fun quote(symbol: String, now: Long): JSONObject {
        // Every instrument quotes the same price path, so gold, the yen and bitcoin share one
        // price, each rounded only to its own tick.
        val (bid, ask) = bars.quote(catalogue.getValue(symbol).tick, now)
        return JSONObject().put("symbol", symbol).put("Bid", bid).put("Ask", ask).put("time", now / 1000)
    }

    private fun route(path: String, query: Map<String, String>): Reply = when (path) {
        "/api/v1/user/symbol/list_add" -> Reply(200, JSONObject().put("catalogue", JSONArray().put(JSONObject().put("symbols", JSONArray(catalogue.map { (name, i) ->
            JSONObject().put("name", name).put("enable", 1).put("tick_size", i.tick).put("contract_size", i.contract).put("digits", i.digits)
                .put("name_profit", i.profit).put("commission_open", 0).put("commission_close", 0).put("title", i.title)
        })))).toString())
        "/api/getSymbolHttp" -> {
            val now = System.currentTimeMillis()
            Reply(200, JSONObject().put("getSymbol", JSONArray(query["symbols"].orEmpty().split(',').filter { it in catalogue }.map { quote(it, now) })).toString())
        }
        else -> Reply(404, """{"message":"not found"}""")
    }

    /** Engine.IO open, Socket.IO connect, "2" pings every 10 s, chart replies and room pushes every second. */
    inner class Socket : StubSocket(1_000L) {
        private var ticks = 0
        init { open() }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.setAttachment(Collections.synchronizedSet(HashSet<String>()))
            conn.send("0" + JSONObject().put("sid", "stub${conn.hashCode()}").put("upgrades", JSONArray()).put("pingInterval", 10_000).put("pingTimeout", 20_000).put("maxPayload", 1_000_000))
        }

        override fun onMessage(conn: WebSocket, message: String) {
            when {
                message == "40" -> conn.send("40" + JSONObject().put("sid", "stub-io${conn.hashCode()}"))
                message.startsWith("42") -> {
                    val event = JSONArray(message.substring(2))
                    val body = event.getJSONObject(1)
                    when (event.getString(0)) {
                        "user_join" -> body.optString("room").takeIf { it.removePrefix("item_price_") in catalogue }?.let { conn.getAttachment<MutableSet<String>>().add(it) }
                        "start_chart" -> chart(conn, body)
                    }
                }
            }
        }

        private fun chart(conn: WebSocket, request: JSONObject) {
            val symbol = request.getString("symbol"); val id = request.getInt("timeFrame")
            val minutes = timeframes[id] ?: return
            if (symbol !in catalogue) return
            val now = System.currentTimeMillis()
            val found = bars.bars(request.getLong("startTimeCandle") * 1000, request.getLong("endTimeCandle") * 1000, minutes, now)
            fun row(b: com.elvelix.rasad.BtBar) = JSONObject().put("time", b.t / 1000).put("open", b.o).put("high", b.h).put("low", b.l).put("close", b.c)
            val closed = found.filter { it.t + minutes * MinuteBars.MINUTE <= now }.takeLast(1000)
            val body = JSONObject().put("name", symbol).put("timeFrame", id).put("primary_order", request.optInt("primary_chart_key"))
                .put("Candle", JSONArray(closed.map(::row)))
            found.lastOrNull()?.takeIf { it.t + minutes * MinuteBars.MINUTE > now }?.let { body.put("candleLast", row(it)) }
            conn.send("42" + JSONArray().put("chart_${symbol}_$id").put(body))
        }

        override fun tick(now: Long) {
            ticks++
            for (conn in connections) {
                if (!conn.isOpen) continue
                val rooms = conn.getAttachment<MutableSet<String>>() ?: continue
                synchronized(rooms) { rooms.toList() }.forEach { room ->
                    conn.send("42" + JSONArray().put(room).put(quote(room.removePrefix("item_price_"), now)))
                }
                // Pings go out every tenth one-second tick, matching the announced pingInterval,
                // but a missing "3" pong never closes the connection, whereas an Engine.IO server
                // drops a client that sends none within pingInterval plus pingTimeout.
                if (ticks % 10 == 0) conn.send("2")
            }
        }
    }

    override fun close() { socket.close(); http.close() }
}
