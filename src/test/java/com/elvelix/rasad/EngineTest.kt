/*
 * Runs FeedService in engine mode through Robolectric against Stubs.engine, with the address, mode
 * and timeframe written to the "rasad" preferences and the connection code kept by TokenVault.
 * connect() creates the service on its first call and sends a further RECONNECT command to that
 * same instance afterwards. Each test starts from a cleared process state with fresh stubs.
 * Teardown first stops the service and waits for its queued journal writes, then stops the stubs
 * and clears the state again. The tests cover the live stream, a refused code, missing or invalid
 * settings, the backtest history download and the vault itself.
 */
package com.elvelix.rasad

import android.content.Context
import android.content.Intent
import com.elvelix.rasad.stubs.Stubs
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** Engine mode against the engine stand-in: the feed, the history download, and the code's vault. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Read on each access, so it gives whatever Stubs holds after start() has run.
     */
    private val engine get() = Stubs.engine
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<FeedService>? = null

    /**
     * commit() writes synchronously, so the service reads these values when it starts; a null code
     * clears the vault instead of saving an empty one.
     */
    private fun settings(url: String, code: String?) {
        app.getSharedPreferences("rasad", 0).edit().putString("url", url).putString("feed_mode", "engine").putInt("timeframe_minutes", 1).commit()
        if (code == null) TokenVault.clear(app) else TokenVault.save(app, code)
    }
    /**
     * Later calls reuse the existing controller with start id 2, so the running service gets a
     * second command rather than being rebuilt.
     */
    private fun connect() {
        val running = service
        if (running == null) service = Robolectric.buildService(FeedService::class.java, Intent().setAction("RECONNECT")).create().startCommand(0, 1)
        else running.withIntent(Intent().setAction("RECONNECT")).startCommand(0, 2)
    }

    @Before
    fun start() { Drive.freshProcess(); Stubs.start() }

    @After
    fun stop() { Drive.stop(service); Stubs.stop(); Drive.freshProcess() }

    @Test
    fun feedServiceFollowsTheEngineAndShowsARefusedCode() {
        // The feed gets the URL with a trailing slash, while the journal source below is built
        // from the bare URL; the journal wait passes only if both lead to the same source.
        settings(engine.url + "/", engine.code)
        FeedState.selected = engine.market
        connect()
        // All three must hold at once: the engine SSE transport label, a non-empty chart for the
        // selected market, and that market as the first row of the snapshot.
        Drive.until(60) {
            FeedState.transport == "جریان پیوسته SSE موتور" && (FeedState.charts[engine.market]?.length() ?: 0) > 0 &&
                FeedState.snapshot?.optJSONArray("markets")?.optJSONObject(0)?.optString("key") == engine.market
        }
        val signals = FeedState.snapshot!!.getJSONArray("signals")
        assertTrue(signals.length() > 0 && signals.getJSONObject(0).getString("id").startsWith("${engine.market}:tf1:"))
        assertEquals("", FeedState.error)
        val source = PositionJournal.engineSource(engine.url)
        Drive.until { PositionJournal(app).records(source).any() }
        // Reconnecting with a changed code must end in exactly the error text FeedErrors.http
        // gives for status 401.
        settings(engine.url, "wrong-code")
        connect()
        Drive.until { FeedState.error == FeedErrors.http(401, "وضعیت موتور") }
    }

    @Test
    fun withoutCodeOrUrlEachSaysSoAndDoesNothing() {
        settings("", null)
        connect()
        Drive.until { FeedState.error.startsWith("حالت موتور: نشانی رایانه/VPS و کد اتصال را وارد کنید") }
        // An address with a parameter is refused, and nothing polls it while the loop waits to retry.
        val refused = "نشانی موتور باید HTTP/HTTPS بدون نام کاربری، رمز یا پارامتر باشد"
        settings(engine.url + "/?x=1", engine.code)
        connect()
        Drive.until { FeedState.error == refused }
        // For 3 s, polled every 50 ms, the error must stay exactly the refusal text; any request
        // reaching the server would replace it and fail the assertion.
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) { assertEquals(refused, FeedState.error); Thread.sleep(50) }
        // The URL is kept but the code is cleared, so the backtest download must refuse before
        // fetching.
        settings(engine.url, null)
        val backtest = Robolectric.buildActivity(BacktestActivity::class.java).setup().get()
        Drive.tap(backtest, "دریافت طلا / فارکس از موتور متاتریدر")
        assertTrue("انجام نشد: ابتدا نشانی و کد اتصال موتور را در تنظیمات اصلی ذخیره کنید" in Drive.texts(backtest))
    }

    @Test
    fun backtestDownloadsTheEngineHistoryIntoAnArchive() {
        settings(engine.url, engine.code)
        val backtest = Robolectric.buildActivity(BacktestActivity::class.java).setup().get()
        // The range runs from yesterday to today in UTC, with today included.
        val today = LocalDate.now(ZoneOffset.UTC)
        Drive.field(backtest, "نام نماد / آرشیو برای دریافت یا ورود CSV").setText("XAUUSD")
        Drive.field(backtest, "از تاریخ YYYY-MM-DD").setText(today.minusDays(1).toString())
        Drive.field(backtest, "تا تاریخ YYYY-MM-DD (شامل این روز)").setText(today.toString())
        Drive.tap(backtest, "دریافت طلا / فارکس از موتور متاتریدر")
        // The first wait accepts either the progress line or the saved message; the second then
        // requires the saved message.
        Drive.until(60) { Drive.text(backtest, "دریافت موتور · ") != null || Drive.texts(backtest).any { "کندل از موتور روی گوشی ذخیره شد" in it } }
        Drive.until(60) { Drive.texts(backtest).any { "کندل از موتور روی گوشی ذخیره شد" in it } }
        val saved = HistoryStore.list(File(backtest.filesDir, "offline-history")).single()
        assertEquals("XAUUSD · M1", saved.name)
        // The archive must start at yesterday 00:00 UTC and hold at least 1440 bars, one full day
        // of minutes (24 × 60), with no gaps.
        assertEquals(today.minusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(), saved.firstMs)
        assertTrue(saved.count >= 1440 && saved.gaps == 0)
    }

    @Test
    fun tokenVaultRoundTripAndAnUnreadableStoreReadsEmpty() {
        assertEquals("", TokenVault.read(app))
        TokenVault.save(app, "код-123")
        assertEquals("код-123", TokenVault.read(app))
        // No stored preference value may contain the plain "123" of the saved code.
        assertTrue(app.getSharedPreferences("rasad_engine_code", 0).all.values.none { "123" in it.toString() })
        // An arbitrary value the vault cannot read overwrites its data; read must then return an
        // empty string rather than fail.
        app.getSharedPreferences("rasad_engine_code", 0).edit().putString("data", "AAAA").commit()
        assertEquals("", TokenVault.read(app))
        TokenVault.clear(app)
        assertEquals("", TokenVault.read(app))
    }
}
