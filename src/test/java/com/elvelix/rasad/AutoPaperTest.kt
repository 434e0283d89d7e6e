/*
 * Runs automatic paper trading end to end under Robolectric. Signals and quotes go to
 * AutoPaperController the way the feed hands them over, for source direct:nobitex and key
 * nobitex:BTCUSDT. Results are read back from the controller's report, the overlay drawn over a
 * plain activity, PaperEventBus toasts, AutoPaperReportActivity and the rasad_auto_paper
 * preferences. Drive.freshProcess runs before and after every test. Times come from the wall
 * clock, so creation, receipt and fill times follow real time, and the report test waits out
 * Tehran's midnight to keep its rows on one day.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime

/** Automatic paper trading: signals and quotes enter through the controller calls that FeedService makes. */
@RunWith(RobolectricTestRunner::class)
class AutoPaperTest {
    /**
     * A getter, so the application is fetched again on each use.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val source = "direct:nobitex"
    private val key = "nobitex:BTCUSDT"

    @Before @After fun freshProcess() = Drive.freshProcess()

    /**
     * The id joins key, timeframe, strategy, n and side, so a distinct n gives a distinct signal.
     * The signal expires 300,000 ms after creation.
     */
    private fun signal(n: Int, strategy: String, side: String = "BUY", levels: List<Double> = listOf(100.0, 95.0, 110.0, 120.0)): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("id", "$key:tf1:$strategy:$n:$side").put("key", key).put("timeframe_minutes", 1)
            .put("strategy", strategy).put("side", side).put("order", "LIMIT").put("entry", levels[0]).put("stop", levels[1])
            .put("tp1", levels[2]).put("tp2", levels[3]).put("status", "WAITING").put("created_ms", now)
            .put("expires_ms", now + 300_000).put("quote_unit", "USDT").put("demo", false)
    }
    private fun feedSignal(s: JSONObject) = AutoPaperController.signal(app, source, s, System.currentTimeMillis())
    /**
     * Each quote is marked fresh, connected and a quote event, with a 35,000 ms gap limit.
     * Received and exchange times are both now, inside the nested quote.
     */
    private fun feedQuote(bid: Double, ask: Double) = System.currentTimeMillis().let { now ->
        AutoPaperController.quote(app, source, JSONObject().put("key", key).put("timeframe_minutes", 1).put("received_ms", now)
            .put("quote_event", true).put("fresh", true).put("connected", true).put("observation_gap_limit_ms", 35_000)
            .put("quote", JSONObject().put("bid", bid).put("ask", ask).put("received_ms", now).put("exchange_ms", now)))
    }

    /**
     * Collects text depth first in child order. The position check in the report test relies on
     * this order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    private fun texts(a: Activity) = texts(a.window.decorView)
    /**
     * Returns the first TextView, depth first, whose whole text equals the given text. click's !!
     * throws if there is none.
     */
    private fun find(v: View, text: String): TextView? = when (v) {
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        is TextView -> v.takeIf { it.text.toString() == text }
        else -> null
    }
    private fun click(a: Activity, text: String) { find(a.window.decorView, text)!!.performClick(); idle() }
    /**
     * Runs the main looper's pending tasks without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Matches a substring of any shown text and passes the check to Drive.until.
     */
    private fun waitFor(a: Activity, text: String) = Drive.until { texts(a).any { text in it } }
    /**
     * Unlike texts, this includes the root view itself and non-text views.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private inline fun <reified T : View> views(v: View) = all(v).filterIsInstance<T>()

    @Test fun feedSignalBecomesPositionSettledOnQuotesAndShownOnOverlay() {
        // A session for timeframe 1 is begun before any signal is fed.
        AutoPaperController.beginSession(app, source, 1)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        feedSignal(signal(1, "SP2L"))
        // Ask 100.0 fills the LIMIT buy at its 100 entry. Idling lets the overlay show the entry
        // on the plain activity.
        feedQuote(99.9, 100.0)
        idle()
        assertTrue(texts(screen).contains("خرید مجازی انجام شد"))
        // Bid 110 reaches tp1 and bid 120 reaches tp2, so the row is CLOSED with reason TP2.
        feedQuote(110.0, 110.1)
        feedQuote(120.0, 120.1)
        val report = AutoPaperController.report(app)
        val row = report.getJSONArray("positions").getJSONObject(0)
        assertEquals("CLOSED" to "TP2", row.getString("status") to row.getString("reason"))
        assertEquals(100.0, row.getDouble("entry_price"), 0.0)
        assertEquals(listOf("ENTRY", "TP1", "TP2"), AutoPaperReportMath.objects(report.getJSONArray("events")).map { it.getString("type") })
        // The overlay shows one event at a time. Advancing 1.5 s reveals the partial exit, and
        // another 1.5 s reveals the final result.
        idle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(texts(screen).contains("سود خروج جزئی"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // +150.00 is 5 units × 10 at TP1 plus 5 units × 20 at TP2. The report test's 2.5% on two
        // positions shows the same 1000 per position and no fee.
        assertTrue(texts(screen).containsAll(listOf("سود نهایی پوزیشن", "+150.00", "USDT")))
    }

    @Test fun overlayToastsSkippedEvents() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 34 events are published at once. After 60 s the latest toast reports one more event
        // recorded in the report, and no overlay view remains in the content frame.
        PaperEventBus.publish((1..34).map { JSONObject().put("event_id", it).put("type", "ENTRY").put("side", "SELL")
            .put("account_id", "auto:x").put("currency", "USDT").put("key", key) })
        idle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("1 رویداد دیگر در گزارش ثبت شده است", ShadowToast.getTextOfLatestToast())
        assertEquals(0, screen.findViewById<ViewGroup>(android.R.id.content).childCount)
    }

    @Test fun reportScreenFiltersSummarisesRanksAndPages() {
        // The day filters below count the rows made now as today's: keep clear of Tehran's midnight.
        val now = ZonedDateTime.now(AutoPaperReportMath.zone)
        // If less than 60,000 ms remain before Tehran's midnight, this sleeps for that time plus a
        // second. For example, 40 s left gives a 41 s sleep.
        Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(now.zone)).toMillis().let { if (it < 60_000) Thread.sleep(it + 1_000) }
        AutoPaperController.beginSession(app, source, 1)
        feedSignal(signal(1, "SP2L"))
        feedSignal(signal(2, "Pro-BTB", "SELL", listOf(100.0, 105.0, 90.0, 80.0)))
        (3..27).forEach { feedSignal(signal(it, "Micro-MAP", levels = listOf(50.0, 40.0, 60.0, 70.0))) }
        Thread.sleep(5) // the fill's trigger time comes after every signal's creation time
        // At 100 the SP2L buy and the Pro-BTB sell both fill. At 110 SP2L takes tp1 and the sell
        // passes its 105 stop. At 120 SP2L takes tp2.
        feedQuote(100.0, 100.0); feedQuote(110.0, 110.0); feedQuote(120.0, 120.0)
        val screen = Robolectric.buildActivity(AutoPaperReportActivity::class.java).setup().get()
        waitFor(screen, "تمام پوزیشن‌ها · 27 مورد")
        // SP2L +150 and Pro-BTB −100 give net +50, which is 2.5% of the 2000 invested. 27 rows
        // fill two pages.
        assertTrue(texts(screen).containsAll(listOf("سود نهایی: +150 تتر", "ضرر نهایی: −100 تتر", "خالص: +50 تتر · 2.5٪",
            "بالاترین میانگین بازده فعلی: SP2L", "صفحه 1 از 2 · جدیدترین‌ها در ابتدا")))
        val order = texts(screen)
        // Pro-BTB is shown above the Micro-MAP rows even though those signals were fed later.
        assertTrue(order.indexOf("Pro-BTB · BTCUSDT") < order.indexOf("Micro-MAP · BTCUSDT"))
        click(screen, "قیمت ورود، اهداف و حد ضرر")
        assertTrue(texts(screen).any { it.startsWith("ورود برنامه‌ریزی‌شده: 100\nورود انجام‌شده: 100") })
        click(screen, "صفحه بعد")
        assertTrue(texts(screen).contains("صفحه 2 از 2 · جدیدترین‌ها در ابتدا"))
        // refreshed every 2 s
        feedSignal(signal(28, "Micro-MAP", levels = listOf(50.0, 40.0, 60.0, 70.0)))
        // The screen refreshes itself, so one more signal plus 2 s of looper time raises the count
        // to 28 without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); waitFor(screen, "تمام پوزیشن‌ها · 28 مورد")

        click(screen, "امروز")
        assertTrue(texts(screen).contains("روز کاری ${LocalDate.now(AutoPaperReportMath.zone)} · تهران"))
        // Item 2 of the strategy list leaves a single row. The source and unit choices after it
        // keep that row.
        click(screen, "همه استراتژی‌ها"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); idle()
        assertTrue(texts(screen).contains("تمام پوزیشن‌ها · 1 مورد"))
        click(screen, "همه منابع قیمت"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle()
        click(screen, "همه واحدها، جداگانه"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle()
        assertTrue(texts(screen).containsAll(listOf("تمام پوزیشن‌ها · 1 مورد", "نوبیتکس", "تتر (USDT)")))
        // Item 2 of the timeframe list leaves no row, so the empty-state text appears.
        click(screen, "همه تایم‌فریم‌ها"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); idle()
        assertTrue(texts(screen).contains("در این روز یا با این فیلتر، پوزیشنی ثبت نشده است."))
        click(screen, "نمایش تمام پوزیشن‌ها")
        assertTrue(texts(screen).contains("تمام پوزیشن‌ها · 28 مورد"))
        click(screen, "انتخاب روز")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, hence monthValue − 1. Yesterday holds none of the
        // rows made now.
        LocalDate.now(AutoPaperReportMath.zone).minusDays(1).let { picker.updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(texts(screen).contains("تمام پوزیشن‌ها · 0 مورد"))
    }

    @Test fun configureValidatesSavesAndStopsLiveAccount() {
        // Auto entry is switched off up front, so the screen opens on the stopped message.
        app.getSharedPreferences("rasad_auto_paper", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit()
        // The snapshot lists the key with timeframe 1 and USDT before the live account is started
        // on it.
        FeedState.snapshot = JSONObject().put("markets", JSONArray().put(JSONObject().put("key", key).put("timeframe_minutes", 1).put("quote_unit", "USDT")))
        LivePaperController.start(app, key, 1, AccountSettings())
        val screen = Robolectric.buildActivity(AutoPaperReportActivity::class.java).setup().get()
        waitFor(screen, "ورود خودکار متوقف است؛ سوابق قبلی محفوظ‌اند.")
        click(screen, "تنظیم آزمایش: مبلغ، کارمزد و توقف")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (budget, fee) = views<EditText>(dialog.window!!.decorView)
        // A budget of 0 is rejected, and the error stays inside the open dialog.
        budget.setText("0"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(texts(dialog.window!!.decorView).contains("مبلغ باید بیشتر از صفر و حداکثر یک میلیارد باشد."))
        // The budget is typed in Persian digits. The fee of 11 is then rejected as above 10%.
        budget.setText("۵۰۰"); fee.setText("11"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(texts(dialog.window!!.decorView).contains("کارمزد باید بین صفر و ۱۰ درصد باشد."))
        val prefs = app.getSharedPreferences("rasad_auto_paper", Context.MODE_PRIVATE)
        // Neither rejected save is stored: the budget stays at "1000.0", auto entry stays off and
        // the live account stays ACTIVE.
        assertEquals("1000.0" to false, prefs.getString("budget", null) to prefs.getBoolean("enabled", true))
        assertEquals("ACTIVE", LivePaperController.status(app)!!.getString("state"))

        // With fee 0.5 and the dialog's only checkbox checked, the save closes the dialog, stores
        // both values as strings, enables auto entry and leaves the live account FROZEN.
        fee.setText("0.5"); views<CheckBox>(dialog.window!!.decorView).single().isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(screen, "مبلغ مستقل هر پوزیشن: 500")
        assertFalse(dialog.isShowing)
        assertEquals(listOf("500.0", "0.5"), listOf(prefs.getString("budget", null), prefs.getString("fee_percent", null)))
        assertTrue(prefs.getBoolean("enabled", false))
        assertEquals("FROZEN", LivePaperController.status(app)!!.getString("state"))
    }

    /** Its back button to the market screen is MainActivityTest's navigation test. */
    @Test fun linksToLiveAccount() {
        val screen = Robolectric.buildActivity(AutoPaperReportActivity::class.java).setup().get()
        click(screen, "حساب پیشرفته و گزارش‌های نسخهٔ قبل")
        // The click only records the started intent, and its component is LiveAccountActivity.
        assertEquals(LiveAccountActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
