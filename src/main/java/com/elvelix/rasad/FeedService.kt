/*
 * Runs one market-data session at a time as a foreground Android service. The session either reads
 * a direct exchange feed on its own thread or polls an engine over HTTP and streams its JSON. Each
 * snapshot goes into the shared FeedState for the UI and can raise signal notifications. Copies
 * are handed to the paper-trading controllers and the position journal through one single-thread
 * executor, so that work runs one task at a time in submission order. Every worker callback and
 * loop checks alive(), so results from a replaced or stopped session are dropped, and a
 * main-looper handler ticks the paper controllers every second.
 */
package com.elvelix.rasad

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class FeedService : Service() {
    /**
     * Per-connection state. cancel() closes the direct feed and disconnects every tracked HTTP
     * connection, so reads blocked in worker threads fail and their loops then see alive() return
     * false.
     */
    private class Session(val mode: String, val timeframe: Int) {
        @Volatile var cancelled = false
        @Volatile var direct: Closeable? = null
        /**
         * A concurrent set, because the engine and chart threads add and remove connections while
         * cancel() may run on the main thread.
         */
        val requests: ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> = ConcurrentHashMap.newKeySet()
        /**
         * Ensures at most one chart request thread runs per session at a time.
         */
        val chartBusy = AtomicBoolean(false)
        /**
         * Together with chartAt, this suppresses a repeat fetch of the same chart key within 1.5
         * seconds.
         */
        var chartKey = ""
        var chartAt = 0L
        /**
         * Tag passed to the journal and paper controllers. It is replaced per provider in
         * onStartCommand or by the engine URL in engineLoop.
         */
        var source = "direct"
        /**
         * The flag is set before closing, so a loop that gets an IOException from the close
         * already sees a dead session and writes no error.
         */
        fun cancel() { cancelled = true; direct?.close(); requests.forEach { it.disconnect() }; requests.clear() }
    }

    /**
     * Volatile because worker threads read it in alive() while the main thread replaces it.
     */
    @Volatile private var session: Session? = null
    /**
     * Limits refreshes of the foreground notification text to one every 3 seconds.
     */
    private var notificationAt = 0L
    /**
     * Signal ids already handled this session. Feed threads call showSignals, so every access
     * locks on this set.
     */
    private val alerted = HashSet<String>()
    private val watchdog = Handler(Looper.getMainLooper())
    private val paperHeartbeat = object : Runnable {
        override fun run() {
            // LivePaperController gets the heartbeat only while AutoPaperController is disabled,
            // the same gating used for every snapshot, quote and signal below.
            journalWrite { AutoPaperController.heartbeat(this@FeedService); if (!AutoPaperController.enabled(this@FeedService)) LivePaperController.heartbeat(this@FeedService) }
            // Reposts itself every second until onDestroy removes it.
            watchdog.postDelayed(this, 1_000)
        }
    }
    private val journalExecutor = Executors.newSingleThreadExecutor()
    private val journal by lazy { PositionJournal(this) }

    /**
     * An exception inside a task is recorded in FeedState.journalError instead of killing the
     * executor thread. After shutdown in onDestroy, execute throws RejectedExecutionException,
     * which is recorded the same way.
     */
    private fun journalWrite(work: () -> Unit) {
        try {
            journalExecutor.execute {
                try { work() }
                catch (exception: Exception) {
                    FeedState.journalError = "ذخیره بعضی پوزیشن‌ها ناموفق بود؛ گزارش ممکن است کامل نباشد: ${exception.message ?: "خطای حافظه"}"
                }
            }
        } catch (_: RejectedExecutionException) {
            FeedState.journalError = "ذخیره گزارش متوقف شد"
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Queued first, so initialization runs before any event a later session queues.
        journalWrite {
            LivePaperStore(this)
            AutoPaperController.initialize(this)
        }
        watchdog.postDelayed(paperHeartbeat, 1_000)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("feed", "اتصال رصد بازار", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("signals", "سیگنال آزمایشی جدید", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * A non-empty signal id uses its hash as the request code, so each signal gets its own
     * PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another signal's extras. An empty
     * id uses code 1.
     */
    private fun openApp(signalId: String = ""): PendingIntent = PendingIntent.getActivity(
        this, signalId.hashCode().takeIf { signalId.isNotEmpty() } ?: 1,
        Intent(this, MainActivity::class.java).apply { if (signalId.isNotEmpty()) { putExtra("open_tab", "signals"); putExtra("signal_id", signalId) } },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun serviceNotice(text: String): Notification {
        // Sends the STOP action handled at the top of onStartCommand.
        val disconnect = PendingIntent.getService(this, 2, Intent(this, FeedService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "feed")
            .setSmallIcon(resources.getIdentifier("ic_notification", "drawable", packageName))
            .setContentTitle("رصد بازار روشن است")
            .setContentText(text)
            .setContentIntent(openApp())
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "قطع اتصال", disconnect).build())
            .build()
    }

    /**
     * Comparing against the current session means the threads of a session that has been replaced
     * stop acting. FeedState.running is cleared in onDestroy.
     */
    private fun alive(s: Session) = session === s && !s.cancelled && FeedState.running && !FeedState.demo

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopSelf leads to onDestroy, which cancels the session.
        if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
        // Called before the early return, so every start command, including repeats, promotes the
        // service to the foreground.
        startForeground(1, serviceNotice("در حال برقراری اتصال بازار"))
        // An existing session is kept unless RECONNECT is requested. In that case the old session
        // is cancelled and both paper controllers are told the feed disconnected.
        if (session != null && intent?.action != "RECONNECT") return START_NOT_STICKY
        session?.cancel()
        if (session != null) journalWrite {
            AutoPaperController.disconnected(this, "FEED_RECONNECTED")
            LivePaperController.disconnected(this, "FEED_RECONNECTED")
        }

        val prefs = getSharedPreferences("rasad", MODE_PRIVATE)
        // Without a saved engine URL the feed defaults to direct mode.
        val mode = prefs.getString("feed_mode", if (prefs.getString("url", "").isNullOrBlank()) "direct" else "engine")
            .let { if (it == "engine") "engine" else "direct" }
        // An unsupported stored timeframe falls back to 1 minute.
        val timeframe = prefs.getInt("timeframe_minutes", 1).takeIf { it in MarketTimeframe.supported } ?: 1
        val s = Session(mode, timeframe)
        session = s
        // Shared state is reset before any thread starts, so the UI shows nothing from the
        // previous session.
        FeedState.mode = mode; FeedState.running = true; FeedState.demo = false; FeedState.snapshot = null
        FeedState.receivedAt = 0; FeedState.charts.clear(); FeedState.rtt = -1
        FeedState.error = "در حال اتصال…"; FeedState.chartError = ""; FeedState.transport = ""; FeedState.signalNote = ""
        synchronized(alerted) { alerted.clear() }

        if (mode == "direct") {
            val provider = prefs.getString("direct_provider", "nobitex") ?: "nobitex"
            val nobitex = provider == "nobitex"
            val trendo = provider == "trendo"
            val key = when {
                nobitex -> "nobitex_symbols"
                trendo -> "trendo_symbols"
                else -> "direct_symbols"
            }
            // Symbol patterns per provider. For example, "btcusdt , ethirt" becomes "BTCUSDT" and
            // "ETHIRT" after trimming and uppercasing, and both match the nobitex pattern.
            val pattern = if (nobitex) Regex("[A-Z0-9][A-Z0-9_]{0,35}(USDT|IRT)") else if (trendo) Regex("[A-Z0-9]{2,20}") else Regex("[A-Z0-9]{5,24}")
            s.source = if (nobitex) "direct:nobitex" else if (trendo) "direct:trendo" else "direct"
            val started = System.currentTimeMillis()
            // Queued before the feed thread starts, so beginSession runs ahead of any event from
            // this session.
            journalWrite { if (alive(s)) { AutoPaperController.beginSession(this, s.source, s.timeframe, started); journal.invalidateOpen(s.source) } }
            // Keeps at most 10 distinct valid symbols and falls back to two defaults when none
            // survive.
            val symbols = prefs.getString(key, "").orEmpty().split(',').map { it.trim().uppercase(Locale.US) }.filter(pattern::matches).distinct().take(10).ifEmpty { listOf("BTCUSDT", "ETHUSDT") }
            val signal: (JSONObject) -> Unit = { position ->
                if (alive(s)) {
                    // Re-parsing the text builds a separate object, so later changes to the feed's
                    // object never reach the queued task.
                    val snapshot = JSONObject(position.toString()); val receivedAt = System.currentTimeMillis()
                    journalWrite {
                        // Checked again because the session may end between queueing and running.
                        if (alive(s)) {
                            AutoPaperController.signal(this, s.source, snapshot, receivedAt)
                            // The signal is wrapped in the same {"signals":[...]} shape that
                            // engine reports use when ingested.
                            journal.ingest(s.source, JSONObject().put("signals", JSONArray().put(snapshot)))
                            if (!AutoPaperController.enabled(this)) LivePaperController.signal(this, s.source, snapshot, receivedAt)
                        }
                    }
                }
            }
            val quote: (JSONObject) -> Unit = { quote ->
                if (alive(s)) {
                    val snapshot = JSONObject(quote.toString())
                    journalWrite { if (alive(s)) { AutoPaperController.quote(this, s.source, snapshot); if (!AutoPaperController.enabled(this)) LivePaperController.quote(this, s.source, snapshot) } }
                }
            }
            if (nobitex) {
                val nobitexFeed = NobitexFeed(symbols, { alive(s) }, { receive(s, it) }, signal, s.timeframe, quote)
                // Stored so Session.cancel() can close the feed.
                s.direct = nobitexFeed
                Thread(nobitexFeed::run, "rasad-nobitex").start()
            } else if (trendo) {
                val trendoFeed = TrendoFeed(symbols, { alive(s) }, { receive(s, it) }, signal, s.timeframe, quote)
                s.direct = trendoFeed
                Thread(trendoFeed::run, "rasad-trendo").start()
            } else {
                val directFeed = DirectCrypto(symbols, { alive(s) }, { receive(s, it) }, signal, s.timeframe, quote)
                s.direct = directFeed
                Thread(directFeed::run, "rasad-direct").start()
            }
        } else {
            // Falls back to "engine" if the URL cannot be turned into a source. engineLoop
            // validates the URL and sets the source again.
            s.source = runCatching { PositionJournal.engineSource(prefs.getString("url", "").orEmpty()) }.getOrDefault("engine")
            val started = System.currentTimeMillis()
            journalWrite { if (alive(s)) AutoPaperController.beginSession(this, s.source, s.timeframe, started) }
            Thread({ engineLoop(s) }, "rasad-engine").start()
        }
        return START_NOT_STICKY
    }

    /**
     * Refuses to open once the session is dead. Each connection is registered so cancel() can
     * disconnect it. Redirects are not followed, so a 3xx reply fails check().
     */
    private fun connection(s: Session, path: String, base: String, token: String): HttpURLConnection {
        if (!alive(s)) throw IOException("اتصال متوقف شده")
        return (URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000; useCaches = false; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            s.requests.add(this)
        }
    }
    private fun close(s: Session, c: HttpURLConnection?) { if (c != null) { s.requests.remove(c); c.disconnect() } }
    private fun check(c: HttpURLConnection, label: String) {
        if (c.responseCode != 200) throw IOException(FeedErrors.http(c.responseCode, label))
    }
    /**
     * Caps the body at 4,000,000 bytes, checked before each write. For example, 3,995,000 buffered
     * bytes plus an 8,192-byte chunk throws.
     */
    private fun readJson(c: HttpURLConnection): JSONObject {
        val buffer = ByteArrayOutputStream()
        c.inputStream.use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                if (buffer.size() + read > 4_000_000) throw IOException("پاسخ موتور بیش از اندازه است")
                buffer.write(chunk, 0, read)
            }
        }
        return JSONObject(buffer.toString("UTF-8"))
    }

    private fun updateChart(s: Session, base: String, token: String) {
        val key = FeedState.selected
        val now = SystemClock.elapsedRealtime()
        // Skips the fetch when nothing is selected, when the same key was fetched under 1.5
        // seconds ago, or when another chart fetch is running. A changed key bypasses only the
        // time throttle. compareAndSet comes last, so the flag is taken only when the other checks
        // pass, and the finally block releases it.
        if (key.isEmpty() || ((now - s.chartAt) < 1_500 && key == s.chartKey) || !s.chartBusy.compareAndSet(false, true)) return
        s.chartAt = now; s.chartKey = key
        Thread({
            var c: HttpURLConnection? = null
            try {
                c = connection(s, "/api/candles?key=" + URLEncoder.encode(key, "UTF-8") + "&timeframe=${s.timeframe}", base, token)
                check(c, "نمودار موتور")
                val bars = readJson(c).optJSONArray("bars") ?: throw IOException("پاسخ نمودار فاقد کندل است")
                // Results arriving after the session ends are discarded.
                if (alive(s)) {
                    FeedState.charts[key] = bars
                    FeedState.chartError = if (bars.length() == 0) "موتور برای این نماد هنوز کندلی ندارد؛ وضعیت منبع داده را بررسی کنید" else ""
                }
            } catch (e: Exception) {
                if (alive(s)) FeedState.chartError = FeedErrors.describe(e, "نمودار موتور")
            } finally {
                close(s, c); s.chartBusy.set(false)
            }
        }, "rasad-chart").start()
    }

    private fun receive(s: Session, data: JSONObject) {
        if (!alive(s)) return
        // Engine replies for a different timeframe are rejected (a missing field counts as 1), and
        // both paper controllers are told the feed disconnected.
        if (s.mode == "engine" && data.optInt("timeframe_minutes", 1) != s.timeframe) {
            FeedState.error = "موتور را به نسخه ۰٫۸ به‌روزرسانی کنید؛ تایم‌فریم پاسخ با انتخاب شما یکسان نیست"
            journalWrite { if (alive(s)) { AutoPaperController.disconnected(this, "TIMEFRAME_MISMATCH"); LivePaperController.disconnected(this, "TIMEFRAME_MISMATCH") } }
            return
        }
        // The UI age uses elapsedRealtime, while the paper controllers get wall-clock
        // milliseconds.
        FeedState.snapshot = data; FeedState.receivedAt = SystemClock.elapsedRealtime()
        val paperSnapshot = JSONObject(data.toString()); val receivedAt = System.currentTimeMillis(); val source = s.source
        journalWrite { if (alive(s)) { AutoPaperController.snapshot(this, source, paperSnapshot, receivedAt, s.mode == "engine"); if (!AutoPaperController.enabled(this)) LivePaperController.snapshot(this, source, paperSnapshot, receivedAt, s.mode == "engine") } }
        // Only in engine mode is the error cleared and the full report ingested. Direct feeds
        // ingest through the signal callback instead.
        if (s.mode == "engine") {
            FeedState.error = ""
            val report = JSONObject(data.toString()); val reportedSource = s.source
            journalWrite { if (alive(s)) journal.ingest(reportedSource, report) }
        }
        showSignals(data)
        if (SystemClock.elapsedRealtime() - notificationAt > 3_000) {
            notificationAt = SystemClock.elapsedRealtime()
            val markets = data.optJSONArray("markets") ?: JSONArray(); var fresh = 0
            // Counts markets flagged fresh. For example, 3 fresh out of 5 puts 3 in the
            // notification text.
            for (i in 0 until markets.length()) if (markets.getJSONObject(i).optBoolean("fresh")) fresh++
            val text = "$fresh نماد تازه · خرید مجازی خودکار؛ بدون سفارش واقعی"
            getSystemService(NotificationManager::class.java).notify(1, serviceNotice(text))
        }
    }

    /**
     * One state request. The round-trip time covers opening, checking and parsing, and a reply
     * without "markets" is rejected.
     */
    private fun pollState(s: Session, base: String, token: String) {
        var c: HttpURLConnection? = null
        try {
            val start = SystemClock.elapsedRealtime()
            c = connection(s, "/api/state?timeframe=${s.timeframe}", base, token)
            check(c, "وضعیت موتور")
            val data = readJson(c)
            if (!data.has("markets")) throw IOException("این نشانی پاسخ موتور رصد نیست؛ مسیر و پورت را بررسی کنید")
            if (alive(s)) {
                FeedState.rtt = SystemClock.elapsedRealtime() - start
                receive(s, data)
                updateChart(s, base, token)
            }
        } finally { close(s, c) }
    }

    /**
     * Each pass re-reads the URL and token, so edits apply on the next attempt. A pass validates
     * the URL, polls state once, then reads the event stream until an error or end of stream.
     * After a failure it waits out the backoff, polling state every second if the URL passed
     * validation. The backoff goes 1, 2, 4, 8, 16, 30, 30 seconds, and resets to 1 second after
     * any stream event carrying markets.
     */
    private fun engineLoop(s: Session) {
        var backoff = 1_000L
        while (alive(s)) {
            val prefs = getSharedPreferences("rasad", MODE_PRIVATE)
            val base = prefs.getString("url", "").orEmpty().trim()
            val token = TokenVault.read(this)
            var c: HttpURLConnection? = null
            var checked = false
            try {
                if (base.isBlank() || token.isBlank()) throw IllegalStateException("حالت موتور: نشانی رایانه/VPS و کد اتصال را وارد کنید؛ برای رمزارز حالت مستقیم را انتخاب کنید")
                URL(base).apply {
                    // Only plain http or https bases are accepted, because paths are appended
                    // directly to the base.
                    if (protocol !in listOf("http", "https") || userInfo != null || query != null || ref != null) {
                        throw IllegalArgumentException("نشانی موتور باید HTTP/HTTPS بدون نام کاربری، رمز یا پارامتر باشد")
                    }
                }
                // Set only after validation, so the polling during backoff never uses a URL that
                // failed the checks.
                checked = true
                s.source = PositionJournal.engineSource(base)
                FeedState.transport = "بررسی نشانی و کد اتصال موتور"
                pollState(s, base, token)
                c = connection(s, "/api/events?timeframe=${s.timeframe}", base, token)
                c.setRequestProperty("Accept", "text/event-stream")
                check(c, "جریان زنده موتور")
                // A 200 reply that is not an event stream counts as a failure.
                if (c.contentType?.lowercase(Locale.ROOT)?.startsWith("text/event-stream") != true) throw IOException("")
                if (alive(s)) FeedState.transport = "جریان پیوسته SSE موتور"
                c.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val payload = StringBuilder()
                    while (alive(s)) {
                        val line = reader.readLine() ?: throw EOFException("جریان زنده موتور بسته شد")
                        // Each line is capped at 2,000,000 characters and the accumulated event at
                        // 4,000,000.
                        if (line.length > 2_000_000) throw IOException("پیام موتور بیش از اندازه است")
                        if (line.isEmpty()) {
                            if (payload.isNotEmpty()) {
                                val data = JSONObject(payload.toString())
                                payload.setLength(0)
                                if (data.has("markets")) { receive(s, data); updateChart(s, base, token); backoff = 1_000 }
                            }
                        } else if (line.startsWith("data:")) {
                            if (payload.isNotEmpty()) payload.append('\n')
                            // Drops one optional space after the "data:" field name.
                            payload.append(line.substring(5).removePrefix(" "))
                            if (payload.length > 4_000_000) throw IOException("پیام موتور بیش از اندازه است")
                        }
                    }
                }
            } catch (e: Exception) {
                if (alive(s)) FeedState.error = FeedErrors.describe(e, "موتور")
            } finally { close(s, c) }
            // Leaves at once when the session has ended, instead of waiting out the backoff.
            if (!alive(s)) break
            val end = SystemClock.elapsedRealtime() + backoff
            while (alive(s) && SystemClock.elapsedRealtime() < end) {
                if (checked) try {
                    pollState(s, base, token)
                    // A successful poll clears the transport label.
                    if (alive(s)) FeedState.transport = ""
                } catch (e: Exception) {
                    if (alive(s)) FeedState.error = FeedErrors.describe(e, "موتور")
                }
                pause(s, 1_000)
            }
            backoff = (backoff * 2).coerceAtMost(30_000)
        }
    }

    /**
     * Sleeps in 100 ms slices, so cancellation is noticed within about 100 ms. An interrupt ends
     * the pause early.
     */
    private fun pause(s: Session, ms: Long) {
        var left = ms
        while (alive(s) && left > 0) { try { Thread.sleep(minOf(left, 100)) } catch (_: InterruptedException) { return }; left -= 100 }
    }

    private fun showSignals(data: JSONObject) {
        val signals = data.optJSONArray("signals") ?: return
        val now = data.optLong("server_ms")
        synchronized(alerted) {
            for (i in 0 until signals.length()) {
                // An id is added even when no notification follows, so each id is considered once
                // per session. A signal first seen as too old is never notified later.
                val s = signals.getJSONObject(i); val id = s.optString("id"); if (id.isEmpty() || !alerted.add(id)) continue
                // Age is measured on the server clock. A missing server_ms reads as 0, which makes
                // the age negative, so no notification is shown.
                val age = now - s.optLong("created_ms")
                if (s.optString("status") == "WAITING" && age in 0..30_000) {
                    val side = if (s.optString("side") == "BUY") "خرید / صعودی" else "فروش / نزولی"
                    val n = Notification.Builder(this, "signals").setSmallIcon(resources.getIdentifier("ic_notification", "drawable", packageName))
                        .setContentTitle("سیگنال آزمایشی · $side · ${s.optString("key").substringAfter(':')}")
                        .setContentText("${s.optDouble("entry")} · ${s.optDouble("stop")}")
                        .setContentIntent(openApp(id)).setAutoCancel(true).build()
                    // The notification id comes from the signal id, so signals do not replace each
                    // other. A SecurityException from notify is ignored, so feed processing
                    // continues.
                    try { getSystemService(NotificationManager::class.java).notify(id.hashCode(), n) } catch (_: SecurityException) {}
                }
            }
            // Clearing past 3,000 ids means a signal seen before can be notified again if it still
            // qualifies.
            if (alerted.size > 3_000) alerted.clear()
        }
    }

    /**
     * Order matters here. The heartbeat stops, then the session is cancelled and running is
     * cleared so alive() turns false everywhere. The disconnect task is queued before shutdown, so
     * tasks already queued still run while later journalWrite calls are rejected.
     */
    override fun onDestroy() {
        watchdog.removeCallbacks(paperHeartbeat)
        session?.cancel(); session = null; FeedState.running = false
        journalWrite { AutoPaperController.disconnected(this); LivePaperController.disconnected(this) }
        journalExecutor.shutdown()
        // Writes a default message only if no error is already set.
        if (FeedState.error.isEmpty() && !FeedState.demo) FeedState.error = "اتصال متوقف شد"
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int, fgsType: Int) {
        FeedState.error = "زمان مجاز اتصال پس‌زمینه اندروید پایان یافت؛ اپ را باز و دوباره متصل کنید"
        stopSelf()
    }

}
