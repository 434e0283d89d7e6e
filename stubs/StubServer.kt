// Shared plumbing of the replacement servers in stubs/: a JDK HTTP server and a Java-WebSocket server
// on free 127.0.0.1 ports, with a clock that runs the servers' live pushes.
package com.elvelix.rasad.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** A served answer: status and JSON body. */
class Reply(val status: Int, val body: String)

/** HTTP on a free loopback port: [route] gets the path and the decoded query. */
class StubHttp(route: (path: String, query: Map<String, String>) -> Reply) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val reply = try { route(exchange.requestURI.path, query) } catch (e: Exception) { Reply(400, """{"error":"${e.message}"}""") }
            val bytes = reply.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** A WebSocket server on a free loopback port; [tick] runs every [tickMs] for the live pushes. */
abstract class StubSocket(private val tickMs: Long) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)), Closeable {
    private val started = CountDownLatch(1)
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-ws-clock").apply { isDaemon = true } }
    /** Pong frames received: each answers one of our protocol pings. */
    val pongs = AtomicInteger()
    val url get() = "ws://127.0.0.1:$port"

    /** Starts serving; a subclass calls it last in its init, once its own fields are set. */
    protected fun open() {
        isReuseAddr = true
        isDaemon = true
        start()
        started.await(10, TimeUnit.SECONDS)
        clock.scheduleAtFixedRate({ try { tick(System.currentTimeMillis()) } catch (_: Exception) {} }, tickMs, tickMs, TimeUnit.MILLISECONDS)
    }

    abstract fun tick(now: Long)

    /** Drops every open connection without a close frame, as a broken network does. */
    fun drop() = connections.forEach { it.closeConnection(1006, "dropped") }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}
    override fun onWebsocketPong(conn: WebSocket, f: Framedata) { pongs.incrementAndGet() }
    override fun close() { clock.shutdownNow(); stop(1_000) }
}

/** [value] as a plain decimal with the places of [tick], e.g. 1234.5 with 0.01 gives "1234.50". */
fun decimal(value: Double, tick: Double): String =
    java.math.BigDecimal(value).setScale(java.math.BigDecimal(tick.toString()).stripTrailingZeros().scale().coerceAtLeast(0), java.math.RoundingMode.HALF_EVEN).toPlainString()
