/*
 * Checks the Nobitex and Trendo parsers against frames and pages served by the minute-bar stubs.
 * On Nobitex, a websocket session subscribes to a book channel and a candle channel, and the
 * parsed book must fall within the bar's range. A shifted timestamp, an inverted bar, a zero
 * update time and an oversized frame must each throw IOException. On Trendo, a socket event parses
 * to a book whose timestamp is required unless waived. Trendo history must return only closed
 * minutes, so the open minute is left out.
 */
package com.elvelix.rasad

import com.elvelix.rasad.stubs.MinuteBars
import com.elvelix.rasad.stubs.Stubs
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The parsers' rules on the frames and pages that the replacement servers send. */
class MarketProtocolTest {
    @Before fun servers() { Stubs.start(MinuteBars()) }
    @After fun stop() = Stubs.stop()

    @Test fun nobitexFrames(): Unit = MarketSocket().use { ws ->
        ws.connect("ws.nobitex.ir", "/connection/websocket")
        ws.sendText("""{"connect":{},"id":1}""")
        assertTrue(NobitexProtocol.messages(ws.readText()).single().has("connect"))
        ws.sendText("""{"id":2,"subscribe":{"channel":"public:orderbook-BTCIRT"}}""")
        ws.sendText("""{"id":3,"subscribe":{"channel":"public:candle-BTCIRT-1"}}""")
        var pushes = emptyList<JSONObject>()
        // The list is replaced on every read, so the loop ends only when one read carries both
        // pushes.
        while (pushes.size < 2) pushes = NobitexProtocol.messages(ws.readText()).filter { it.has("push") }
        // Sorting by channel and then reversing puts the orderbook channel before the candle
        // channel, matching the destructuring.
        val (book, candle) = pushes.sortedBy { it.getJSONObject("push").getString("channel") }.reversed()
            .map { NobitexProtocol.publicationData(it.getJSONObject("push").getJSONObject("pub")) }
        // IRT books and candles are in rials: both parse to toman.
        val parsed = NobitexApi.parseBook("BTCIRT", book)
        val bar = NobitexProtocol.candle(candle, 10.0)
        // The bid must lie below the ask and within 1 of the bar's low-to-high range.
        assertTrue(parsed.bid < parsed.ask && parsed.bid in bar.l - 1..bar.h + 1)
        // The bar's time must fall on a whole minute.
        assertEquals(0L, bar.t % 60_000L)
        // A publication whose data is a JSON string parses to the same object as the embedded
        // form.
        assertEquals(book.toString(), NobitexProtocol.publicationData(JSONObject().put("data", book.toString())).toString())
        assertThrows(IOException::class.java) { NobitexProtocol.candle(JSONObject(candle.toString()).put("t", candle.getLong("t") + 30)) }
        assertThrows(IOException::class.java) { NobitexProtocol.candle(JSONObject(candle.toString()).put("h", bar.l / 2)) }
        assertThrows(IOException::class.java) { NobitexApi.parseBook("BTCIRT", JSONObject(book.toString()).put("lastUpdate", 0)) }
        // 600,000 lines in one frame must be refused, not parsed.
        assertThrows(IOException::class.java) { NobitexProtocol.messages("{}\n".repeat(600_000)) }
    }

    @Test fun trendoFramesAndHistory() {
        MarketSocket().use { ws ->
            ws.connect(TrendoApi.SOCKET_HOST, TrendoApi.SOCKET_PATH, "ترندو WebSocket", TrendoApi.SOCKET_PORT)
            TrendoApi.handshake(ws)
            TrendoApi.join(ws, "item_price_xauusd")
            var event: Pair<String, Any>? = null
            while (event == null) event = TrendoApi.event(ws.readText())
            assertEquals("item_price_xauusd", event.first)
            val payload = event.second as JSONObject
            val book = TrendoApi.parseBook(payload)
            // Trendo's time is in seconds; updatedMs holds it times 1000.
            assertEquals(payload.getLong("time") * 1000, book.updatedMs)
            payload.remove("time")
            assertThrows(IOException::class.java) { TrendoApi.parseBook(payload) }
            // With requireTimestamp false, a missing time gives updatedMs 0 instead of an error.
            assertEquals(0L, TrendoApi.parseBook(payload, requireTimestamp = false).updatedMs)
        }
        TrendoApi.Client().use { client ->
            while (true) {
                val minute = System.currentTimeMillis() / 60_000L * 60_000L
                // The open minute is never returned as history, nor as a closed native candle.
                val history = client.historyPage("XAUUSD", minute - 10 * 60_000L, minute + 60_000L)
                val raw = client.nativeHistoryRaw("XAUUSD", minute - 10 * 60_000L, minute + 60_000L, 1)
                val now = System.currentTimeMillis()
                if (now / 60_000L * 60_000L != minute) continue // the minute turned meanwhile: ask again
                // History must be exactly the ten closed minutes, oldest first.
                assertEquals((1..10).map { minute - it * 60_000L }.reversed(), history.map { it.t })
                // The raw native page ends with the open minute, and closedNative with the current
                // time drops it.
                assertEquals(minute, raw.last().t)
                assertEquals(history.map { it.t }, TrendoApi.closedNative(raw, 1, now).map { it.bar.t })
                break
            }
        }
    }
}
