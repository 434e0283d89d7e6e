/*
 * Runs MainActivity under Robolectric against stub servers, with the test standing in for Android
 * to run FeedService. Each time the screen sends a RECONNECT start, serve builds a fresh service
 * from that intent. Tests pick watch-list symbols, save engine settings, change the timeframe,
 * open signals, send configure_source intents and walk the navigation. They then wait on FeedState
 * and the shown texts while the looper clock moves. Afterwards the service and stubs are stopped
 * and process state is reset again.
 */
package com.elvelix.rasad

import android.Manifest
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.elvelix.rasad.Drive.find
import com.elvelix.rasad.Drive.idle
import com.elvelix.rasad.Drive.tap
import com.elvelix.rasad.Drive.texts
import com.elvelix.rasad.Drive.until
import com.elvelix.rasad.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** MainActivity's jobs through its own views; FeedService runs the intents it sends, against the stubs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("rasad", 0)
    /**
     * Holds the last service serve started, so the next serve and the teardown can destroy it.
     */
    private var service: ServiceController<FeedService>? = null

    @Before fun clean() { Drive.freshProcess(); Stubs.start() }
    @After fun stop() { Drive.stop(service); Stubs.stop(); Drive.freshProcess() }

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun MainActivity.shown() = texts(this).joinToString("\n")
    private fun MainActivity.chart() = find<CandleChart>(this).single()
    /**
     * Clicks the parent of the shown TextView with exactly this label, so the whole card is what
     * gets the click.
     */
    private fun MainActivity.card(label: String) = (find<TextView>(this).first { it.isShown && it.text.toString() == label }.parent as View).performClick().also { idle() }
    /**
     * Lists the markets in the latest snapshot; the list is empty while there is no snapshot or no
     * markets array.
     */
    private fun markets() = FeedState.snapshot?.optJSONArray("markets")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    /** Waits with the main looper's clock moving, so the screen's one-second tick runs. */
    private fun wait(seconds: Int = 30, done: () -> Boolean) = until(seconds) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    /** Runs the FeedService start the screen just sent, as Android would. */
    private fun serve() {
        val intent = shadowOf(app).nextStartedService
        // The last start must be FeedService with the RECONNECT action; any other start fails
        // here.
        assertEquals(FeedService::class.java.name to "RECONNECT", intent.component!!.className to intent.action)
        // The previous service is destroyed first, so only one feed runs against the stubs.
        service?.destroy()
        service = Robolectric.buildService(FeedService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun launcherOpensMarketScreenAsksForNotificationsAndShowsFeedState() {
        val activity = launch().get()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        FeedState.error = "قطع شبکه"
        wait { activity.shown().contains("اتصال خاموش · هنوز داده‌ای نرسیده\nقطع شبکه") }
    }

    @Test fun pickMarketsSavesWatchListAndConnectsDirect() {
        // Ten preset symbols fill the list, so the next add must be refused.
        prefs.edit().putString("nobitex_symbols", "ETHUSDT,PAXGUSDT,XAUTUSDT,SOLUSDT,DOGEUSDT,TRXUSDT,LTCUSDT,ETHIRT,SOLIRT,TRXIRT").commit()
        val activity = launch().get()
        tap(activity, "نمادها")
        val search = find<AutoCompleteTextView>(activity).single()
        search.setText("BTCIRT"); tap(activity, "افزودن به فهرست رصد")
        // The refusal toast contains the Persian digits for 10.
        assertTrue(toast().contains("۱۰"))
        // Nine presses of the first remove button clear the first nine, leaving TRXIRT, the last
        // preset.
        repeat(9) { tap(activity, "حذف") }
        search.setText("XYZ"); tap(activity, "افزودن به فهرست رصد")
        assertTrue(toast().contains("معتبر نیست"))
        val choices = search.adapter as MainActivity.SearchAdapter
        // A lowercase, space-separated query must narrow the choices to BTCUSDT alone. until polls
        // because the filtering does not finish at once.
        search.setText("btc usdt")
        until { choices.filtered.map { it.symbol } == listOf("BTCUSDT") }
        // Sets the text and fires the item click the way picking from the dropdown would, then
        // adds the choice.
        search.setText(choices.filtered[0].toString()); search.onItemClickListener.onItemClick(null, null, 0, 0); tap(activity, "افزودن به فهرست رصد")
        // The watch list is saved in the order the symbols were added.
        assertEquals("TRXIRT,BTCUSDT", prefs.getString("nobitex_symbols", ""))
        tap(activity, "اتصال به این منبع")
        assertEquals("direct" to "nobitex", prefs.getString("feed_mode", "") to prefs.getString("direct_provider", ""))
        serve()
        // Once connected, the feed must publish exactly the two watched Nobitex markets.
        wait(60) { markets().map { it.optString("key") }.toSet() == setOf("nobitex:TRXIRT", "nobitex:BTCUSDT") }
        wait { activity.shown().contains("BTC / USDT") }
    }

    @Test fun watchListSelectsMarketChartKeepsZoomAndTimeframeReconnects() {
        prefs.edit().putString("feed_mode", "direct").putString("direct_provider", "binance").putString("direct_symbols", "BTCUSDT,ETHUSDT").commit()
        val activity = launch().get()
        tap(activity, "اتصال"); serve()
        // Waits until both Binance markets have a quote and a chart, and the ETHUSDT card is
        // shown.
        wait(60) { markets().count { it.optJSONObject("quote") != null } == 2 && FeedState.charts.size == 2 && activity.shown().contains("ETHUSDT") }
        activity.card("ETHUSDT")
        val chart = activity.chart()
        // Clicking the card selects the market, and the chart follows the selection.
        assertEquals("binance:ETHUSDT" to "binance:ETHUSDT", FeedState.selected to chart.marketKey)
        assertTrue(chart.bars.length() > 0 && chart.livePrice.isFinite())
        chart.zoomIn(); val zoom = chart.saveViewState(); val shown = FeedState.snapshot
        // Identity, not equality, tells that a new snapshot arrived. After it, the zoomed width
        // must be kept.
        wait { FeedState.snapshot !== shown }
        assertEquals(zoom.width, chart.saveViewState().width, 0.0)
        // Choosing 5 minutes saves the timeframe and names it in a toast.
        find<Spinner>(activity).first().setSelection(MarketTimeframe.supported.indexOf(5)); idle()
        assertEquals(5, prefs.getInt("timeframe_minutes", 1))
        assertTrue(toast().contains(MarketTimeframe.label(5)))
        // A timeframe change sends another RECONNECT, which serve asserts.
        serve()
    }

    private fun startEngine(activity: MainActivity) {
        tap(activity, "موتور")
        // The first two EditTexts that are not the symbol search are taken as the address and the
        // code, in that order.
        val (url, code) = find<EditText>(activity).filter { it !is AutoCompleteTextView }
        url.setText(Stubs.engine.url); code.setText(Stubs.engine.code)
        tap(activity, "ذخیره و اتصال به موتور")
        serve()
    }

    @Test fun engineSettingsSaveCodeAndConnectInEngineMode() {
        val activity = launch().get()
        // Saving with empty fields is refused with a toast about the engine address.
        tap(activity, "موتور"); tap(activity, "ذخیره و اتصال به موتور")
        assertTrue(toast().contains("نشانی موتور"))
        startEngine(activity)
        assertEquals("engine" to Stubs.engine.url, prefs.getString("feed_mode", "") to prefs.getString("url", ""))
        // The code is kept in TokenVault, not in the preferences.
        assertEquals(Stubs.engine.code, TokenVault.read(app))
        wait(60) { markets().any { it.optString("key") == "mt5:XAUUSD" } && activity.shown().contains("رفت و برگشت") }
        tap(activity, "موتور"); tap(activity, "حذف کد اتصال")
        // Deleting the connection code leaves TokenVault returning an empty string.
        assertEquals("", TokenVault.read(app))
    }

    @Test fun signalsTabListsNewestFirstPinsLevelsAndOpensFromNotification() {
        val controller = launch(); val activity = controller.get()
        startEngine(activity)
        wait(60) { (FeedState.snapshot?.optJSONArray("signals")?.length() ?: 0) >= 2 }
        // The expected order is by created_ms, newest first.
        val signals = FeedState.snapshot!!.getJSONArray("signals").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.sortedByDescending { it.optLong("created_ms") }
        tap(activity, "سیگنال‌ها")
        val rows = find<TextView>(activity).filter { it.isShown && it.text.contains(" XAUUSD · ") }
        // The strategy is the second " · " field of each row, and the rows must follow the
        // expected order.
        assertEquals(signals.map { it.optString("strategy") }, rows.map { it.text.split(" · ")[1] })
        (rows[1].parent as View).performClick(); idle()
        // Tapping the second row pins that signal's levels on the chart.
        assertEquals(signals[1].optDouble("stop"), activity.chart().levels!!.getDouble("stop"), 0.0)
        val open = Intent(app, MainActivity::class.java).putExtra("open_tab", "signals").putExtra("signal_id", signals[0].optString("id"))
        // A fresh launch with open_tab and signal_id pins that signal at once.
        assertEquals(signals[0].optString("id"), launch(open).get().chart().levels!!.getString("id"))
        // The same intent delivered to the open activity, while the markets tab is showing, brings
        // back the signal row and pins it.
        tap(activity, "بازارها"); controller.newIntent(open); idle()
        assertTrue(activity.shown().contains(rows[0].text) && activity.chart().levels!!.getString("id") == signals[0].optString("id"))
    }

    @Test fun disconnectStopsFeedService() {
        val activity = launch().get()
        tap(activity, "اتصال"); serve(); wait { activity.shown().contains("قطع اتصال") }
        tap(activity, "قطع اتصال")
        assertEquals(FeedService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun configureSourceOpensPickerOnProviderOrEngineSettings() {
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("configure_source", "trendo")); val activity = controller.get()
        // The trendo source opens the picker with position 2 of the second spinner and the Trendo
        // watch list.
        assertEquals(2, find<Spinner>(activity)[1].selectedItemPosition)
        assertTrue(activity.shown().contains("فهرست رصد ترندو"))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("configure_source", "mt5")); idle()
        // mt5 shows the engine's text fields instead of a provider list.
        assertTrue(find<EditText>(activity).any { it.isShown && it !is AutoCompleteTextView })
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("configure_source", "binance")); idle()
        // binance puts the second spinner at position 1.
        assertTrue(find<Spinner>(activity)[1].let { it.isShown && it.selectedItemPosition == 1 })
    }

    @Test fun navigationOpensEveryScreenWhoseBackReturnsHere() {
        val activity = launch().get()
        for ((label, screen) in listOf("منبع قیمت" to DataSourcesActivity::class.java, "نتیجهٔ خرید و فروش‌های مجازی" to AutoPaperReportActivity::class.java,
            "حساب پیشرفته" to LiveAccountActivity::class.java, "بک‌تست" to BacktestActivity::class.java,
            "گزارش بک‌تست" to AccountReportActivity::class.java, "آرشیو سیگنال‌ها (گزارش قدیمی R)" to ReportsActivity::class.java)) {
            tap(activity, label)
            val next = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            val opened = Robolectric.buildActivity(screen, next).setup().get()
            // Each opened screen has a back label, and tapping it must finish that screen.
            tap(opened, texts(opened).first { it.contains("بازگشت") })
            assertTrue(opened.isFinishing)
        }
    }
}
