/*
 * Checks MarketSocket against the socket servers that Stubs starts before each test and stops
 * after it. The tests cover three cases: frames that arrive in pieces are joined and pings are
 * answered, a read blocked on one thread fails once another thread closes the socket, and a
 * handshake answered by plain HTTP becomes the FeedErrors.http message.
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

/** The app's WebSocket client against the replacement servers' WebSockets. */
class MarketSocketTest {
    @Before fun servers() { Stubs.start(MinuteBars()) }
    @After fun stop() = Stubs.stop()

    @Test fun fragmentedMessagesAreJoinedAndPingsAnswered() {
        MarketSocket().use { ws ->
            ws.connect("data-stream.binance.vision", "/stream?streams=btcusdt@kline_1m")
            // The loop stops only after three klines and at least one pong counted by
            // Stubs.binance.socket, so it passes only if joining and ping replies both work; the
            // check at 20 klines stops it if pongs never come.
            var klines = 0
            // The stub sends each kline in two fragments and pings every 2 s.
            while (klines < 3 || Stubs.binance.socket.pongs.get() == 0) {
                // Each text is parsed whole as JSON, so a message handed back as a lone fragment
                // would throw here instead of being counted.
                if (JSONObject(ws.readText()).getJSONObject("data").optString("e") == "kline") klines++
                assertTrue(klines < 20)
            }
        }
    }

    @Test fun closeFromAnotherThreadEndsAPendingRead() {
        val ws = MarketSocket()
        ws.connect("ws.nobitex.ir", "/connection/websocket", "نوبیتکس WebSocket")
        val started = System.nanoTime()
        // The close comes 300 ms later from its own thread, while this thread is blocked in
        // readText below.
        Thread { Thread.sleep(300); ws.close() }.start()
        assertThrows(IOException::class.java) { while (true) ws.readText() }
        assertTrue(System.nanoTime() - started < 10_000_000_000L) // well inside the 45 s read timeout
        ws.close()
        // A closed instance is expected to refuse a new connect with IOException instead of
        // opening again.
        assertThrows(IOException::class.java) { ws.connect("ws.nobitex.ir", "/connection/websocket") }
    }

    @Test fun aReplyOtherThanUpgradeIsAnHttpError() {
        // Sends the WebSocket host to the plain HTTP server of Stubs.nobitex, so the upgrade
        // request gets an ordinary reply; its 404 must appear with the label passed to connect.
        Stubs.endpoint("ws.nobitex.ir", Stubs.nobitex.http.url)
        val error = assertThrows(IOException::class.java) { MarketSocket().connect("ws.nobitex.ir", "/connection/websocket", "نوبیتکس WebSocket") }
        assertEquals(FeedErrors.http(404, "نوبیتکس WebSocket"), error.message)
    }
}
