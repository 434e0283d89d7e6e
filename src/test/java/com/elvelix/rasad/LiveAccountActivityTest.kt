/*
 * Exercises the live paper account screen and the engine behind it. Screen tests seed FeedState
 * with one Nobitex ETHUSDT market and create accounts through LivePaperController.start. They then
 * push signals and quotes through LivePaperController the way FeedService would, open
 * LiveAccountActivity, and read its shown texts once its background work settles. Engine tests
 * build LivePaperEngine directly and check exact cash after a partial take-profit, a stop after
 * TP1, a margin stop-out and a rejected spot short. Every test runs between two calls of
 * Drive.freshProcess.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.time.Duration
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

/** The live paper account screen, driven by its own buttons, with a market as the Nobitex feed publishes it. */
@RunWith(RobolectricTestRunner::class)
class LiveAccountActivityTest {
    /**
     * Every snapshot, signal, quote and account here uses this market key, and every signal and
     * quote uses this source name.
     */
    private val key = "nobitex:ETHUSDT"
    private val source = "direct:nobitex"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs both before and after each test, so a test neither starts with nor leaves behind
     * another's accounts or feed state.
     */
    @Before @After
    fun reset() = Drive.freshProcess()

    /** A snapshot as NobitexFeed publishes it: one live market row with its quote. */
    private fun liveMarket() {
        // Bid 99.9 and ask 100 are fresh and ready. Without such a snapshot the new-account dialog
        // does not open, as the first test shows.
        val now = System.currentTimeMillis()
        val row = JSONObject().put("key", key).put("symbol", "ETHUSDT").put("provider", "nobitex")
            .put("timeframe_minutes", 1).put("digits", 2).put("tick_size", 0.01).put("quote_unit", "USDT")
            .put("label", "ETH / USDT").put("market_label", "ETH / USDT")
            .put("quote", JSONObject().put("bid", 99.9).put("ask", 100.0).put("received_ms", now).put("exchange_ms", now))
            .put("age_ms", 0).put("quote_age_ms", 0).put("fresh", true).put("connected", true).put("tick_count", 5)
            .put("ready", true).put("context_ready", true).put("demo", false).put("engine_us", 0).put("note", "")
        FeedState.snapshot = JSONObject().put("server_ms", now).put("markets", JSONArray().put(row))
            .put("signals", JSONArray()).put("providers", JSONObject().put("nobitex", "websocket")).put("mode", "nobitex")
        FeedState.selected = key
    }

    /** A signal as NobitexFeed hands it to FeedService, which passes it on to LivePaperController.signal. */
    private fun signal(strategy: String, side: String, entry: Double, stop: Double, tp1: Double, tp2: Double, bar: Long = 1L): String {
        val now = System.currentTimeMillis()
        // The id is key:tf1:strategy:bar:direction, with 1 for BUY and -1 for any other side, so
        // signals for the same strategy differ only by their bar.
        val id = "$key:tf1:$strategy:$bar:${if (side == "BUY") 1 else -1}"
        LivePaperController.signal(app, source, JSONObject().put("id", id).put("key", key).put("signal_key", "$key:tf1")
            .put("timeframe_minutes", 1).put("strategy", strategy).put("side", side).put("order", "STOP")
            .put("entry", entry).put("stop", stop).put("tp1", tp1).put("tp2", tp2).put("status", "WAITING")
            .put("created_ms", now).put("updated_ms", now).put("expires_ms", now + 300_000).put("bar_t", bar)
            .put("demo", false).put("tp1_hit", false).put("quote_unit", "USDT"), now)
        // Sleeping 2 ms keeps this call's currentTimeMillis apart from the next call's, so
        // successive signals, quotes and accounts get distinct timestamps.
        Thread.sleep(2)
        return id
    }

    /** A quote event as the feed's onQuote gives it to FeedService, which passes it to LivePaperController.quote. */
    private fun quote(bid: Double, ask: Double) {
        val now = System.currentTimeMillis()
        LivePaperController.quote(app, source, JSONObject().put("key", key).put("timeframe_minutes", 1)
            .put("received_ms", now).put("quote_event", true).put("fresh", true).put("connected", true)
            .put("observation_gap_limit_ms", 35_000).put("source_time_known", true)
            .put("quote", JSONObject().put("bid", bid).put("ask", ask).put("received_ms", now).put("exchange_ms", now)))
        Thread.sleep(2)
    }

    /**
     * Starts a spot account with 0.1 fixed lots. Calling it twice makes two saved accounts, and
     * the pause test shows the later one is on screen.
     */
    private fun account(capital: Double = 1000.0) =
        LivePaperController.start(app, key, 1, AccountSettings(AccountMode.SPOT, capital, "USDT", AccountSizing.FIXED_LOTS, 0.1))
            .also { Thread.sleep(2) }

    private fun open(intent: Intent = Intent(app, LiveAccountActivity::class.java)) =
        Robolectric.buildActivity(LiveAccountActivity::class.java, intent).setup().get().also { settle(it) }

    /** Runs the looper until the activity's background jobs are done and their results are on screen. */
    private fun settle(activity: LiveAccountActivity) {
        // The private busy flag is read by reflection, because settling means waiting until the
        // activity's own jobs are finished.
        val busy = LiveAccountActivity::class.java.getDeclaredField("busy").apply { isAccessible = true }
        Drive.until(60) { !busy.getBoolean(activity) }
    }

    /** The 2-second tick refreshes the screen quietly. */
    private fun tick(activity: LiveAccountActivity) {
        // Advancing the main looper clock by 2,000 ms lets the periodic refresh run before the
        // screen settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000)); settle(activity)
    }

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only shown TextViews count, so views that exist but are hidden never satisfy an assertion.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun screen(activity: Activity) = texts(activity.window.decorView).joinToString("\n")

    private fun click(root: View, text: String) {
        // Matches the first TextView whose whole text equals the label; a partial match is not
        // enough.
        press(views(root).filterIsInstance<TextView>().first { it.text.toString() == text })
    }

    private fun press(view: View) {
        // Idling the main looper after the click runs whatever the click posted before the test
        // looks again.
        view.performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    private fun positive(dialog: Dialog) = press((dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))

    private fun field(dialog: Dialog, title: String) =
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first { it.contentDescription == title }

    @Test
    fun newAccountDialogValidatesRemembersAndStartsTheAccount() {
        val activity = open()
        click(activity.window.decorView, "تنظیم سرمایه و لات / حساب جدید")
        // With no live market yet, the button shows an alert instead of the account form.
        assertEquals("قیمت زنده لازم است", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        liveMarket()
        click(activity.window.decorView, "تنظیم سرمایه و لات / حساب جدید")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The account unit is prefilled with USDT, the market's quote_unit.
        assertEquals("USDT", field(dialog, "واحد حساب").text.toString())
        // A capital of zero must be refused. The dialog stays open with the validation message
        // inside it, and no account is saved.
        field(dialog, "سرمایه اولیه دلخواه").setText("0")
        positive(dialog)
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("سرمایه، حجم، گام حجم و اهرم باید مثبت و متناهی باشند"))
        assertTrue(LivePaperStore(app).accountList().isEmpty())

        field(dialog, "سرمایه اولیه دلخواه").setText("2500")
        positive(dialog)
        assertFalse(dialog.isShowing)
        settle(activity)
        // A valid capital of 2500 closes the dialog and saves exactly one account on the seeded
        // market.
        val account = LivePaperStore(app).accountList().single()
        assertEquals(key, account.getString("market_key"))
        assertEquals("SPOT", account.getJSONObject("settings").getString("mode"))
        // The summary writes the capital with thousands grouping, 2500 as 2,500, and shows the
        // account waiting for a price.
        assertTrue(screen(activity), screen(activity).contains("2,500 USDT · نقدی · منتظر قیمت"))
        // The accepted capital is remembered in the form preferences and prefilled when the dialog
        // opens again.
        assertEquals("2500", app.getSharedPreferences("rasad_live_account_form", 0).getString("capital", ""))

        click(activity.window.decorView, "تنظیم سرمایه و لات / حساب جدید")
        assertEquals("2500", field(ShadowDialog.getLatestDialog(), "سرمایه اولیه دلخواه").text.toString())
    }

    @Test
    fun quotesAndSignalsOpenMoveAndCloseAPositionOnTheSummary() {
        liveMarket()
        account()
        val activity = open()
        // A BUY stop at 100, with stop 95, TP1 105 and TP2 110. The next quote's ask of 100
        // reaches the entry.
        signal("SP2L", "BUY", 100.0, 95.0, 105.0, 110.0)
        quote(99.9, 100.0)
        tick(activity)
        var text = screen(activity)
        // Worked numbers: 0.1 lots at ask 100 is 10 of notional. The balance of 999.99 and the
        // -0.01 show 0.01 taken at entry. Equity of 999.98 values the lots at bid 99.9, another
        // 0.01 lower. Free cash 989.99 is 999.99 − 10.
        assertTrue(text, text.contains("999.99 USDT"))
        assertTrue(text, text.contains("-0.01 USDT"))
        assertTrue(text, text.contains("اکوئیتی: 999.98 USDT\nمارجین: 0 USDT\nوجه آزاد: 989.99 USDT"))
        assertTrue(text, text.contains("پوزیشن باز: 1"))
        assertTrue(text, text.contains("خرید فرضی انجام شد"))

        // A bid of 110.5 is past both TP1 105 and TP2 110 in one quote, so the whole position
        // closes. Half gains 0.25 and half gains 0.50; after costs the balance shows 1,000.73.
        quote(110.5, 110.6)
        tick(activity)
        text = screen(activity)
        assertTrue(text, text.contains("1,000.73 USDT"))
        assertTrue(text, text.contains("پوزیشن باز: 0"))
        assertTrue(text, text.contains("بسته‌شده در هدف دوم"))
        // The daily card of the strategy and the account total both count the closed trade.
        assertEquals(2, texts(activity.window.decorView).count { it.startsWith("سود: +0.73 USDT") })
    }

    @Test
    fun rowsArePagedAndASignalIdOpensItsPageAndMarksItsRow() {
        liveMarket()
        account()
        // Thirty-five signals on bars 1 to 35, with entries 101 to 135. No quote is sent, so none
        // of them is entered.
        val ids = (1L..35L).map { signal("SP2L", "BUY", 100.0 + it, 90.0, 200.0, 210.0, bar = it) }
        // The first id opens on page 2 of 2. Thirty-five rows split into 30 on page 1 and 5 on
        // page 2, and the not-entered label appears once per row shown.
        val activity = open(Intent(app, LiveAccountActivity::class.java).putExtra("signal_id", ids.first()))
        var text = screen(activity)
        assertTrue(text, text.contains("35 ردیف · صفحه 2 از 2"))
        assertTrue(text, text.contains("سیگنال انتخاب‌شده از اعلان"))
        assertEquals(5, texts(activity.window.decorView).count { it == "ورود انجام نشده" })

        click(activity.window.decorView, "رفتن به صفحه…")
        val jump = ShadowAlertDialog.getLatestAlertDialog()
        // The page number is typed as a Persian digit one, which the jump dialog must accept.
        views(jump.window!!.decorView).filterIsInstance<EditText>().single().setText("۱")
        positive(jump)
        text = screen(activity)
        assertTrue(text, text.contains("35 ردیف · صفحه 1 از 2"))
        // After a jump the notice about the signal picked from a notification is gone, and page 1
        // shows its 30 rows.
        assertFalse(text.contains("سیگنال انتخاب‌شده از اعلان"))
        assertEquals(30, texts(activity.window.decorView).count { it == "ورود انجام نشده" })
    }

    @Test
    fun pausesTheActiveAccountAndSwitchesBetweenSavedAccounts() {
        liveMarket()
        account(1000.0)
        // The account started last, with 3,000 USDT, is the one the screen opens on.
        account(3000.0)
        val activity = open()
        assertTrue(screen(activity).contains("3,000 USDT · نقدی · منتظر قیمت"))
        click(activity.window.decorView, "مدیریت حساب و گزارش‌های دیگر")
        click(activity.window.decorView, "توقف حساب فعال")
        // Pausing asks for confirmation, so the positive button must be pressed before the account
        // stops.
        positive(ShadowAlertDialog.getLatestAlertDialog())
        settle(activity)
        var text = screen(activity)
        assertTrue(text, text.contains("3,000 USDT · نقدی · متوقف"))
        assertTrue(text, text.contains("حساب متوقف است؛ سوابق و آخرین ارزیابی معتبر حفظ شده‌اند."))
        // The stored reason is USER_PAUSED, which tells a pause by the user apart from any other
        // stop.
        assertEquals("USER_PAUSED", LivePaperStore(app).current()!!.getString("reason"))

        click(activity.window.decorView, "حساب‌های قبلی")
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Both saved accounts are listed. Item 1 is the 1,000 USDT account, which opens paused and
        // with its own notice.
        assertEquals(2, list.items.size)
        list.clickOnItem(1)
        settle(activity)
        text = screen(activity)
        assertTrue(text, text.contains("1,000 USDT · نقدی · متوقف"))
        assertTrue(text, text.contains("حساب جدیدی ایجاد شده است"))
    }

    @Test
    fun exportsTheThreeLayoutsWithTheCurrentFilter() {
        liveMarket()
        account()
        // Two strategies with the same levels. The quote's ask of 101 reaches both entries.
        signal("SP2L", "BUY", 101.0, 90.0, 120.0, 130.0)
        signal("Pro-BTB", "BUY", 101.0, 90.0, 120.0, 130.0)
        quote(100.9, 101.0)
        val activity = open()
        // Picking item 1 of the first spinner narrows the report, so each export below holds only
        // a header and a single SP2L row.
        views(activity.window.decorView).filterIsInstance<Spinner>().first().setSelection(1)
        click(activity.window.decorView, "نمایش گزارش")
        settle(activity)
        // For each layout 0 to 2, the test picks it in the export list. The screen must ask for a
        // text/csv document with request code 710. The test answers with a content Uri whose
        // output stream it registered, and reads back what was written.
        val files = (0..2).map { layout ->
            click(activity.window.decorView, "خروجی CSV تمام ردیف‌های گزارش")
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(layout)
            settle(activity)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(710, request.requestCode)
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            assertEquals("text/csv", request.intent.type)
            val target = Uri.parse("content://documents/export$layout.csv")
            val out = ByteArrayOutputStream()
            shadowOf(app.contentResolver).registerOutputStream(target, out)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
            settle(activity)
            assertTrue(screen(activity).contains("خروجی کامل CSV ذخیره شد"))
            // The UTF-8 byte-order mark is stripped before the text is split into lines.
            out.toString("UTF-8").removePrefix("\uFEFF").trim().lines()
        }
        // Layout 0 is one row per signal, keyed by account, market and signal.
        assertTrue(files[0][0].startsWith("\"account_id\",\"market_key\"") && files[0][0].contains("\"signal_id\""))
        assertEquals(2, files[0].size)
        assertTrue(files[0][1].contains("\"SP2L\""))
        // Layout 1 carries the balance after each event, and its row is the SP2L entry event.
        assertTrue(files[1][0].contains("\"after_balance\""))
        assertEquals(2, files[1].size)
        assertTrue(files[1][1].contains("\"SP2L\",\"ENTRY\",\"BUY\""))
        assertEquals(2, files[2].size)
        assertTrue(files[2][1].contains("\"SP2L\",\"1\",\"0\""))
    }

    @Test
    fun linksOpenTheBacktestReportAndTheSignalArchive() {
        // The links work with no market and no account.
        val activity = open()
        click(activity.window.decorView, "مدیریت حساب و گزارش‌های دیگر")
        click(activity.window.decorView, "گزارش بک‌تست")
        assertEquals(AccountReportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(activity.window.decorView, "آرشیو سیگنال‌ها (گزارش قدیمی R)")
        assertEquals(ReportsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Builds an engine on 1,000 USDT with fixed lots and the given leverage and fee percent.
     */
    private fun engine(mode: AccountMode, lots: Double, leverage: Double = 1.0, fee: Double = 0.1) =
        LivePaperEngine(AccountSettings(mode, 1000.0, "USDT", AccountSizing.FIXED_LOTS, lots, leverage = leverage, feePercent = fee), 1_000L, 1)

    private fun LivePaperEngine.take(side: Int, entry: Double, stop: Double, tp1: Double, tp2: Double): AccountPosition {
        // Registration must succeed. The record is stored under s1 for side 1 and under s-1 for
        // side -1.
        assertTrue(register("s$side", BtSignal("SP2L", side, "STOP", entry, stop, tp1, tp2, 2_000L, 0L), 600_000L, 2_000L))
        return records.getValue("s$side").position
    }

    @Test
    fun tp1ClosesHalfAndTheRestStopsAfterTp1() {
        val engine = engine(AccountMode.SPOT, 0.1)
        val p = engine.take(1, 100.0, 95.0, 105.0, 110.0)
        // The ask of 100 meets the entry, so all 0.1 lots are open.
        engine.quote(3_000L, 3_000L, 99.9, 100.0, true)
        assertEquals(0.1, p.remainingLots, 1e-12)
        // A bid of 106 passes TP1 105. Half the lots close, and they close at the TP1 level of
        // 105, not at the bid.
        engine.quote(4_000L, 4_000L, 106.0, 106.1, true)
        assertEquals("TP1", p.signal.status)
        assertEquals(0.05, p.remainingLots, 1e-12)
        assertEquals(105.0, p.exitReference, 1e-12)
        // A bid of 94 gaps below the stop of 95. The rest closes at the bid of 94, not at the stop
        // level.
        engine.quote(5_000L, 5_000L, 94.0, 94.1, true)
        assertEquals("STOP_AFTER_TP1", p.signal.status)
        assertEquals(0.0, p.remainingLots, 0.0)
        assertEquals(94.0, p.exitReference, 1e-12)
        // +0.25 at TP1, -0.30 at the stop, less the fees on 10, 5.25 and 4.70 of notional.
        assertEquals(-0.05 - 0.01995, p.netCash, 1e-9)
        assertEquals(1000.0 - 0.06995, engine.ledger.balance, 1e-9)
        // Each fill leaves one pending event, in the order the fills happened.
        assertEquals(listOf("ENTRY", "TP1", "STOP_AFTER_TP1"), engine.pendingEvents().map { it.type })
    }

    @Test
    fun marginStopOutClosesTheLoserAndSpotRefusesAShort() {
        // 90 lots at 100 is 9,000 of notional; at leverage 100 it needs 90 of margin, and no fee
        // is charged.
        val leveraged = engine(AccountMode.LEVERAGED, 90.0, leverage = 100.0, fee = 0.0)
        val p = leveraged.take(1, 100.0, 80.0, 120.0, 130.0)
        leveraged.quote(3_000L, 3_000L, 99.9, 100.0, true)
        assertEquals(90.0, p.remainingLots, 1e-9)
        // Bid 89 is still above the stop at 80, yet the loss of 90 × (100 − 89) = 990 leaves 10 of
        // the 1,000. A margin stop-out closes the whole position.
        leveraged.quote(4_000L, 4_000L, 89.0, 89.1, true)
        assertEquals("STOP_OUT", p.signal.status)
        assertEquals(0.0, p.remainingLots, 0.0)
        assertEquals(1, leveraged.ledger.stopOuts)
        assertEquals(10.0, leveraged.ledger.balance, 1e-9)

        val spot = engine(AccountMode.SPOT, 0.1)
        // A short on a spot account is rejected at its first quote. It gets no lots, and the cash
        // stays 1,000.
        val short = spot.take(-1, 100.0, 105.0, 95.0, 90.0)
        spot.quote(3_000L, 3_000L, 100.0, 100.1, true)
        assertEquals("REJECTED", short.signal.status)
        assertEquals("SPOT_SHORT_NOT_ALLOWED", short.rejection)
        assertEquals(0.0, short.initialLots, 0.0)
        assertEquals(1000.0, spot.ledger.cash, 0.0)
    }
}
