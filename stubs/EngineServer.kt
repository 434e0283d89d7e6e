// Stand-in for the user's own trading engine (the MetaTrader engine at prefs "rasad"/"url"), serving
// what the app calls: /api/state, the SSE stream /api/events, /api/candles, /api/positions (paged),
// /api/history/download, /api/history/jobs and /api/history/candles (CSV). Every call needs
// `Authorization: Bearer <code>` (401 otherwise). One market, mt5:XAUUSD, made of the shared
// MinuteBars; its signals and positions come from the app's own SignalScanner run over the closed
// bars, each played forward bar by bar (entry, TP1, TP2, stop).
package com.elvelix.rasad.stubs

import com.elvelix.rasad.BtBar
import com.elvelix.rasad.BtSettings
import com.elvelix.rasad.BtSignal
import com.elvelix.rasad.MarketTimeframe
import com.elvelix.rasad.SignalScanner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class EngineServer(private val minuteBars: MinuteBars, val code: String = "engine-code") : Closeable {
    val market = "mt5:XAUUSD"
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val jobs = ConcurrentHashMap<String, JSONObject>()
    private val cache = ConcurrentHashMap<Int, Pair<Long, List<BtSignal>>>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The closed minute bars from [from] until [to]. */
    private fun bars(from: Long = 0L, to: Long = Long.MAX_VALUE, now: Long = System.currentTimeMillis()) =
        minuteBars.bars(maxOf(from, minuteBars.origin), minOf(to, now), 1, now).filter { it.t + MinuteBars.MINUTE <= now }

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "engine-stub").apply { isDaemon = true } }
        server.createContext("/api/") { exchange ->
            try {
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $code") reply(exchange, 401, JSONObject().put("error", "unauthorized"))
                else route(exchange, query(exchange))
            } catch (_: IOException) {
            } catch (e: Exception) {
                runCatching { reply(exchange, 400, JSONObject().put("error", e.message ?: e.javaClass.simpleName)) }
            } finally { exchange.close() }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange, q: Map<String, String>) {
        when (exchange.requestURI.path) {
            "/api/state" -> reply(exchange, 200, state(timeframe(q)))
            "/api/events" -> events(exchange, timeframe(q))
            "/api/candles" -> if (q["key"] != market) reply(exchange, 404, JSONObject().put("error", "unknown key"))
                else reply(exchange, 200, JSONObject().put("bars", candles(timeframe(q))))
            "/api/positions" -> reply(exchange, 200, positions(q.getValue("after").toLong(), q.getValue("limit").toInt().coerceIn(1, 100)))
            "/api/history/download" -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val id = UUID.randomUUID().toString()
                jobs[id] = body.put("created", System.currentTimeMillis())
                reply(exchange, 200, JSONObject().put("job_id", id))
            }
            "/api/history/jobs" -> reply(exchange, 200, job(jobs[q["id"]] ?: return reply(exchange, 404, JSONObject().put("error", "unknown job"))))
            "/api/history/candles" -> {
                if (q["key"] != market) return reply(exchange, 404, JSONObject().put("error", "unknown key"))
                val start = q.getValue("start_ms").toLong(); val end = q.getValue("end_ms").toLong()
                val text = StringBuilder("timestamp,open,high,low,close\n")
                bars(start, end).forEach { text.append("${it.t},${it.o},${it.h},${it.l},${it.c}\n") }
                send(exchange, 200, "text/csv", text.toString())
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun timeframe(q: Map<String, String>) = MarketTimeframe.validate(q["timeframe"]?.toInt() ?: 1)

    /** The job is done a second after it was asked for; it fails when the market or the range has no bars. */
    private fun job(request: JSONObject): JSONObject {
        val progress = ((System.currentTimeMillis() - request.getLong("created")) / 10).coerceAtMost(100)
        val found = request.optString("key") == market &&
            bars(request.optLong("start_ms"), request.optLong("end_ms")).isNotEmpty()
        return when {
            !found -> JSONObject().put("status", "error").put("progress", 0).put("error", "متاتریدر برای این نماد و بازه کندلی ندارد")
            progress < 100 -> JSONObject().put("status", "running").put("progress", progress)
            else -> JSONObject().put("status", "complete").put("progress", 100)
        }
    }

    /** The last 300 bars of [minutes], the open one last. */
    private fun candles(minutes: Int): JSONArray {
        val now = System.currentTimeMillis()
        return JSONArray(minuteBars.bars(now - 300 * minutes * MinuteBars.MINUTE, now + 1, minutes, now).map {
            JSONObject().put("t", it.t).put("o", it.o).put("h", it.h).put("l", it.l).put("c", it.c).put("v", 0)
                .put("closed", it.t + minutes * MinuteBars.MINUTE <= now).put("timeframe_minutes", minutes)
        })
    }

    /** Every setup the scanner finds on [minutes], played forward over the later minute bars. */
    private fun signals(minutes: Int): List<BtSignal> {
        val last = System.currentTimeMillis() / MinuteBars.MINUTE * MinuteBars.MINUTE - MinuteBars.MINUTE
        cache[minutes]?.takeIf { it.first == last }?.let { return it.second }
        val all = bars()
        val found = ArrayList<BtSignal>()
        // One setup at a time for each strategy and side, as the app's backtest runs it.
        val scanner = SignalScanner(BtSettings(timeframeMinutes = minutes), { found += it },
            { strategy, side -> found.none { it.strategy == strategy && it.side == side && it.status in OPEN } })
        all.forEach { bar -> found.forEach { play(it, bar, minutes) }; scanner.feed(bar) }
        cache[minutes] = last to found
        return found
    }

    private fun play(s: BtSignal, bar: BtBar, minutes: Int) {
        if (bar.t < s.createdMs || s.status !in OPEN) return
        val buy = s.side == 1
        if (s.status == "WAITING") {
            if (bar.t >= s.createdMs + MarketTimeframe.pendingMs(minutes)) { s.status = "EXPIRED"; s.finishedMs = bar.t; return }
            if (if ((s.order == "LIMIT") == buy) bar.l <= s.entry else bar.h >= s.entry) { s.status = "ACTIVE"; s.triggerMs = bar.t; s.fillReference = s.entry }
            return
        }
        val r1 = (s.tp1 - s.entry) * s.side / s.risk
        when {
            if (buy) bar.l <= s.stop else bar.h >= s.stop -> {
                s.resultR = if (s.tp1Hit) r1 * .5 - .5 else -1.0; s.status = if (s.tp1Hit) "STOP_AFTER_TP1" else "STOP"; s.finishedMs = bar.t
            }
            if (buy) bar.h >= s.tp2 else bar.l <= s.tp2 -> {
                s.tp1Hit = true; s.resultR = r1 * .5 + (s.tp2 - s.entry) * s.side / s.risk * .5; s.status = "TP2"; s.finishedMs = bar.t
            }
            if (buy) bar.h >= s.tp1 else bar.l <= s.tp1 -> { s.tp1Hit = true; s.status = "TP1" }
        }
    }

    private fun signal(s: BtSignal, minutes: Int) = JSONObject()
        .put("id", "$market:tf$minutes:${s.strategy}:${s.sourceMs}:${s.side}").put("key", market)
        .put("signal_key", "$market:tf$minutes").put("timeframe_minutes", minutes).put("strategy", s.strategy)
        .put("side", if (s.side > 0) "BUY" else "SELL").put("order", s.order).put("entry", s.entry).put("stop", s.stop)
        .put("tp1", s.tp1).put("tp2", s.tp2).put("status", s.status).put("created_ms", s.createdMs)
        .put("updated_ms", maxOf(s.createdMs, s.triggerMs, s.finishedMs)).put("expires_ms", s.createdMs + MarketTimeframe.pendingMs(minutes))
        .put("bar_t", s.sourceMs).put("trigger_ms", s.triggerMs).put("finished_ms", s.finishedMs).put("tp1_hit", s.tp1Hit)
        .put("result_r", s.resultR ?: JSONObject.NULL).put("fill_reference", s.fillReference).put("quote_unit", "USD").put("demo", false)

    private fun state(minutes: Int): JSONObject {
        val now = System.currentTimeMillis()
        val (bid, ask) = minuteBars.quote(0.01, now)
        val row = JSONObject().put("key", market).put("symbol", "XAUUSD").put("provider", "mt5").put("timeframe_minutes", minutes)
            .put("digits", 2).put("tick_size", 0.01).put("quote_unit", "USD").put("currency_profit", "USD").put("contract_size", 100)
            .put("label", "XAUUSD").put("market_label", "XAUUSD · MT5")
            .put("quote", JSONObject().put("bid", bid).put("ask", ask).put("received_ms", now).put("exchange_ms", now))
            .put("age_ms", 0).put("quote_age_ms", 0).put("fresh", true).put("connected", true)
            .put("tick_count", (now - minuteBars.origin) / MinuteBars.MINUTE).put("ready", true).put("context_ready", true).put("demo", false)
            .put("engine_us", 0).put("note", "").put("source_time_known", true)
        return JSONObject().put("server_ms", now).put("timeframe_minutes", minutes).put("mode", "engine")
            .put("markets", JSONArray().put(row)).put("providers", JSONObject().put("mt5", "MetaTrader"))
            .put("signals", JSONArray(signals(minutes).takeLast(30).asReversed().map { signal(it, minutes) }))
    }

    /** Entered positions in the order they were set up, at most 100 a page; `after` is the count already sent. */
    private fun positions(after: Long, limit: Int): JSONObject {
        val entered = signals(1).filter { it.triggerMs > 0 }
        val page = entered.drop(after.toInt()).take(limit)
        val next = after + page.size
        return JSONObject().put("positions", JSONArray(page.map { signal(it, 1) }))
            .put("has_more", next < entered.size).put("next_after", next)
    }

    /** The SSE stream: one state a second until the app hangs up. */
    private fun events(exchange: HttpExchange, minutes: Int) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.let { out ->
            while (true) {
                out.write("data: ${state(minutes)}\n\n".toByteArray(Charsets.UTF_8)); out.flush()
                Thread.sleep(1_000)
            }
        }
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) = send(exchange, status, "application/json", json.toString())

    private fun send(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object { val OPEN = setOf("WAITING", "ACTIVE", "TP1") }
}
