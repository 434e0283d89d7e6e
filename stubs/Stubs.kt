// Starts the replacement servers of stubs/ in this process and points the app at them.
package com.elvelix.rasad.stubs

import java.io.Closeable

/**
 * Every replacement server on a free 127.0.0.1 port, each outside host's `rasad.endpoint.<host>`
 * property pointing at it (com.elvelix.rasad.Endpoints reads them). Used by the start launcher and
 * the tests.
 */
object Stubs {
    lateinit var bars: MinuteBars
    lateinit var nobitex: NobitexStub
    lateinit var binance: BinanceStub
    lateinit var trendo: TrendoStub
    lateinit var tala: TalaServer
    lateinit var engine: EngineServer
    private val running = ArrayList<Closeable>()

    @Synchronized
    fun start(bars: MinuteBars = MinuteBars.fromProperties()): Stubs {
        stop()
        this.bars = bars
        nobitex = NobitexStub(bars).also(running::add)
        binance = BinanceStub(bars).also(running::add)
        trendo = TrendoStub(bars).also(running::add)
        tala = TalaServer(bars).also(running::add)
        engine = EngineServer(bars).also(running::add)
        SoftwareKeyStore.register()
        endpoint("apiv2.nobitex.ir", nobitex.http.url)
        endpoint("ws.nobitex.ir", nobitex.socket.url)
        endpoint("data-api.binance.vision", binance.http.url)
        endpoint("api.binance.com", binance.http.url)
        endpoint("data-stream.binance.vision", binance.socket.url)
        endpoint("api.trendofx.com", trendo.http.url)
        endpoint("dehssl.apitrendo.com", trendo.socket.url)
        endpoint("api.tala.ir", tala.url)
        return this
    }

    fun endpoint(host: String, url: String) { System.setProperty("rasad.endpoint.$host", url) }

    /** Drops every open market WebSocket, as a broken network does; the app must reconnect. */
    fun drop() { nobitex.socket.drop(); binance.socket.drop(); trendo.socket.drop() }

    @Synchronized
    fun stop() {
        running.asReversed().forEach { try { it.close() } catch (_: Exception) {} }
        running.clear()
    }
}
