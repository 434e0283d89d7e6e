package com.elvelix.rasad

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.elvelix.rasad.stubs.MinuteBars
import com.elvelix.rasad.stubs.Stubs
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The live market jobs: FeedService started by its RECONNECT intent against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
class FeedServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<FeedService>? = null

    @Before fun fresh() = Drive.freshProcess()
    @After fun tearDown() { Drive.stop(service); Stubs.stop(); Drive.freshProcess() }

    /** Runs the main looper with SystemClock in step with real time until [done] holds. */
    private fun until(seconds: Int, what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what within $seconds s; error: ${FeedState.error}; ${FeedState.snapshot?.optJSONArray("markets")}")
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
        }
    }

    private fun start(provider: String, symbols: String): FeedService {
        app.getSharedPreferences("rasad", Context.MODE_PRIVATE).edit().putString("feed_mode", "direct")
            .putString("direct_provider", provider).putString(if (provider == "binance") "direct_symbols" else "${provider}_symbols", symbols).commit()
        service = Robolectric.buildService(FeedService::class.java, Intent(app, FeedService::class.java).setAction("RECONNECT")).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun market(key: String) = FeedState.snapshot?.optJSONArray("markets")?.let { rows -> (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.optString("key") == key } }

    private fun watchesBothMarketsThenStops(provider: String, first: String, second: String, liveAccount: Boolean = false) {
        Stubs.start(MinuteBars())
        // With automatic paper trading off, the feed hands its quotes to the live paper account instead.
        if (liveAccount) app.getSharedPreferences("rasad_auto_paper", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit()
        val feed = start(provider, "${first.lowercase()}, $second")
        val keys = listOf("$provider:$first", "$provider:$second")
        until(60, "both markets fresh with a chart") {
            keys.all { key -> market(key)?.let { it.optBoolean("fresh") && it.optJSONObject("quote")?.optDouble("bid", 0.0)!! > 0.0 } == true && (FeedState.charts[key]?.length() ?: 0) > 0 }
        }
        if (liveAccount) {
            LivePaperController.start(app, keys[1], 1, AccountSettings())
            until(30, "a quote in the live account") { LivePaperController.status(app)!!.optLong("last_received_ms") > 0 }
        }
        val quote = market(keys[0])!!.getJSONObject("quote")
        assertTrue(quote.getDouble("ask") >= quote.getDouble("bid"))
        // The chart is in the quote's unit: Nobitex sends IRT books and candles in rials.
        val chart = FeedState.charts.getValue(keys[0])
        assertTrue("$quote", (0 until chart.length()).all { chart.getJSONObject(it).getDouble("c") in quote.getDouble("bid") / 2..quote.getDouble("bid") * 2 })
        val ongoing = shadowOf(feed).lastForegroundNotification
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The notification's own action stops the service.
        service!!.withIntent(shadowOf(ongoing.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(feed).isStoppedBySelf)
        Drive.stop(service); service = null
        assertTrue(!FeedState.running)
        assertEquals("اتصال متوقف شد", FeedState.error)
    }

    @Test fun nobitexWatchList() = watchesBothMarketsThenStops("nobitex", "PAXGIRT", "SOLUSDT", liveAccount = true)

    @Test fun binanceWatchList() = watchesBothMarketsThenStops("binance", "SOLUSDT", "DOGEUSDT")

    @Test fun trendoWatchList() = watchesBothMarketsThenStops("trendo", "XAUUSD", "XAGUSD")

    /**
     * Served bars whose last minute (open now) completes a bullish impulse: when it closes, the
     * scanner's SP2L setup is notified and journaled; a dropped connection then ends it as DATA_GAP
     * and the feed reconnects.
     */
    @Test fun signalNotifiedJournaledThenDataGapOnDrop() {
        // The feed needs about 15 s to seed its scanner before the impulse minute closes: leave it 40 s or more.
        if (System.currentTimeMillis() % 60_000L > 20_000L) Thread.sleep(60_500L - System.currentTimeMillis() % 60_000L)
        val flat = (0 until 37).map { BtBar(0, 100.0, 100.2, 99.8, if (it % 2 == 0) 100.05 else 99.95) }
        val impulse = flat + listOf(BtBar(0, 100.0, 100.2, 99.8, 100.1), BtBar(0, 100.1, 101.2, 100.0, 101.1), BtBar(0, 101.1, 101.5, 100.6, 101.3))
        Stubs.start(MinuteBars(impulse, lastEnd = (System.currentTimeMillis() / 60_000L + 1) * 60_000L))
        start("trendo", "XAUUSD")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        until(120, "a signal notification") { manager.allNotifications.any { it.channelId == "signals" } }
        val posted = manager.allNotifications.first { it.channelId == "signals" }
        val id = shadowOf(posted.contentIntent).savedIntent.getStringExtra("signal_id")!!
        assertTrue(id, id.startsWith("trendo:XAUUSD:tf1:SP2L:"))
        fun journaled(): String? = SQLiteDatabase.openDatabase(app.getDatabasePath("positions.sqlite").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT data FROM positions WHERE source=? AND id=?", arrayOf("direct:trendo", id)).use { if (it.moveToNext()) JSONObject(it.getString(0)).optString("status") else null }
        }
        until(30, "the signal in the journal") { journaled() == "WAITING" }
        // Automatic paper trading, on by default, takes the same signal.
        val auto = AutoPaperController.report(app).getJSONArray("positions")
        assertTrue((0 until auto.length()).any { auto.getJSONObject(it).getString("signal_id") == id })
        Stubs.drop()
        until(30, "the open signal ended by the gap") { journaled() == "DATA_GAP" }
        until(30, "reconnected") { market("trendo:XAUUSD")?.optBoolean("connected") == true && FeedState.error.isEmpty() }
    }
}
