/*
 * Tests the capital backtest end to end. A seeded one-day M1 archive is imported and run through
 * AccountBacktestEngine. The BacktestActivity form is driven under Robolectric, and its results,
 * refusals and report link are checked. AccountLedger is tested directly for spot shorts, fees,
 * slippage, margin calls and stop-out. Reports go under filesDir/offline-history/account-reports,
 * where runAccount picks the newest and the form test expects none.
 */
package com.elvelix.rasad

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One day in ms, the span every account run covers.
 */
internal const val DAY = 86_400_000L

/** A seeded M1 walk from T0 (BacktestEngineTest) in trending legs, so every strategy finds signals; minutes in [skip] are left out. */
internal fun accountCsv(bars: Int, skip: IntRange = IntRange.EMPTY): String {
    // A fixed seed makes the series the same on every run, so counts and snapshots can be compared
    // between runs.
    val r = Random(7); var p = 100.0; var drift = 0.0
    val out = StringBuilder("timestamp,open,high,low,close\n")
    for (i in 0 until bars) {
        // Every 20 bars a new drift is drawn; the flat value is listed twice, so it is twice as
        // likely as either trend.
        if (i % 20 == 0) drift = listOf(-0.12, 0.0, 0.0, 0.12)[r.nextInt(4)]
        val o = p; val c = o + drift + r.nextGaussian() * 0.08; p = c
        // High and low extend up to 0.03 beyond the open–close body.
        val h = maxOf(o, c) + r.nextDouble() * 0.03; val l = minOf(o, c) - r.nextDouble() * 0.03
        // Skipped minutes still advance the walk, so the bars after a gap match the unbroken
        // archive exactly.
        if (i !in skip) out.append(String.format(Locale.US, "%d,%.2f,%.2f,%.2f,%.2f\n", T0 + i * 60_000L, o, h, l, c))
    }
    return out.toString()
}

/**
 * Imports 1440 bars, one full day, under the given name.
 */
internal fun accountArchive(context: Context, name: String = "BTCUSDT · M1", skip: IntRange = IntRange.EMPTY) =
    HistoryStore.importCsv(File(context.filesDir, "offline-history"), accountCsv(1440, skip).byteInputStream(), name)

/**
 * Fixed one-lot leveraged account used by the report and gap tests.
 */
internal val leveraged = AccountSettings(AccountMode.LEVERAGED, 1000.0, sizing = AccountSizing.FIXED_LOTS,
    fixedLots = 1.0, contractSize = 10.0, leverage = 50.0, slippage = 0.01)

/**
 * Each run writes its report files into its own directory named after the run.
 */
internal fun accountRun(context: Context, meta: HistoryMeta, account: AccountSettings, name: String) =
    AccountBacktestEngine.run(meta, BtSettings(startMs = T0, endMs = T0 + DAY), account,
        File(context.filesDir, "offline-history/account-reports/$name").apply { parentFile!!.mkdirs() })

/**
 * Depth-first list of a view tree, groups included, in child order.
 */
internal fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

@RunWith(RobolectricTestRunner::class)
class AccountBacktestTest {
    private val app = RuntimeEnvironment.getApplication()
    private val reports = File(app.filesDir, "offline-history/account-reports")

    private fun screen(name: String): BacktestActivity {
        accountArchive(app, name)
        // Imports the archive first, so the activity finds it on start.
        return Robolectric.buildActivity(BacktestActivity::class.java).setup().get().also { a ->
            shadowOf(Looper.getMainLooper()).idle()
            // Start and end dates (the first is the archive name).
            views(a.window.decorView).filterIsInstance<EditText>().let { it[1].setText("2024-01-01"); it[2].setText("2024-01-01") }
        }
    }
    private fun texts(a: BacktestActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(a: BacktestActivity, text: String) {
        views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** The form's input that follows its caption. */
    private inline fun <reified T : View> field(a: BacktestActivity, caption: String): T {
        // Finds the first view whose text equals the caption and returns its next sibling, so a
        // caption must sit right before its input.
        val label = views(a.window.decorView).first { it is TextView && it.text.toString() == caption }
        val parent = label.parent as ViewGroup
        return parent.getChildAt(parent.indexOfChild(label) + 1) as T
    }
    private fun runAccount(a: BacktestActivity): AccountReport {
        click(a, "اجرای بک‌تست آفلاین"); Drive.await(a)
        // Reads the account summary whose file name sorts last.
        return AccountBacktestEngine.readReport(reports.listFiles()!!.filter { it.name.endsWith(".account.properties") }.maxBy { it.name })
    }
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

    @Test
    fun capitalBacktestRunsSpotAndLeveragedAndOpensItsReport() {
        val a = screen("BTCUSDT · M1")
        // The capital checkbox starts checked, so the form runs an account backtest by default.
        assertTrue(views(a.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("بک‌تست با سرمایه") }.isChecked)
        field<EditText>(a, "ریسک هر ورود، درصد اکوئیتی فعلی").setText("0.1")
        val spot = runAccount(a)
        assertEquals(AccountMode.SPOT, spot.settings.mode)
        assertEquals("USDT", spot.settings.currency)
        assertTrue(spot.entered > 0 && spot.complete)
        // A spot account refuses sell setups and records why in the positions file.
        assertTrue(spot.positionsFile.readText().contains("SPOT_SHORT_NOT_ALLOWED"))
        assertTrue(texts(a).contains("${money(spot.finalSnapshot.balance)} USDT"))
        assertTrue(texts(a).contains("وجه آزاد برای خرید نقدی · Free cash"))

        // Index 1 of each spinner selects LEVERAGED and FIXED_LOTS, as the asserts below confirm.
        field<Spinner>(a, "نوع حساب").setSelection(1)
        field<Spinner>(a, "تعیین حجم هر ورود").setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        field<EditText>(a, "اهرم؛ مثال ۱۰ یعنی ۱:۱۰").setText("50")
        field<EditText>(a, "اندازه قرارداد؛ تعداد واحد دارایی در هر لات").setText("10")
        val margin = runAccount(a)
        assertEquals(AccountMode.LEVERAGED, margin.settings.mode)
        assertEquals(AccountSizing.FIXED_LOTS, margin.settings.sizing)
        assertEquals(50.0, margin.settings.leverage, 0.0)
        // Leverage allows shorts and larger positions, so more trades enter than in spot.
        assertTrue(margin.entered > spot.entered)
        assertTrue(texts(a).containsAll(listOf("${money(margin.finalSnapshot.equity)} USDT", "${money(margin.finalSnapshot.usedMargin)} USDT", "مارجین آزاد · Free margin")))
        assertTrue(texts(a).any { it.contains("بیشترین افت اکوئیتی: ${money(margin.maxDrawdownPercent)}٪") })

        click(a, "تمام پوزیشن‌ها، سود و ضرر روزانه و خروجی حساب")
        // The report button opens AccountReportActivity with the summary path.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AccountReportActivity::class.java.name, next.component!!.className)
        assertEquals(margin.summaryFile.absolutePath, next.getStringExtra("report_path"))
    }

    @Test
    fun formShowsUnconfirmedUnitAndZeroCapitalAndRunsNothing() {
        val a = screen("CSV")
        field<EditText>(a, "واحد حساب؛ دقیقاً همان واحد قیمت کندل‌ها").setText("USDT")
        click(a, "اجرای بک‌تست آفلاین")
        assertTrue(texts(a).contains("انجام نشد: برابر بودن واحد حساب و واحد قیمت فایل را تأیید کنید"))
        views(a.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("تأیید می‌کنم") }.isChecked = true
        field<EditText>(a, "سرمایه اولیه / موجودی شروع حساب").setText("0")
        click(a, "اجرای بک‌تست آفلاین")
        assertTrue(texts(a).contains("انجام نشد: سرمایه اولیه باید بیشتر از صفر باشد"))
        // Both refusals happen before any run, so no report file is written.
        assertTrue(reports.listFiles().orEmpty().isEmpty())
    }

    // Targets are 10 and 20 price units beyond entry in the signal's direction.
    private fun signal(side: Int, entry: Double, stop: Double) =
        BtSignal("SP2L", side, "STOP", entry, stop, entry + side * 10, entry + side * 20, T0, T0)

    @Test
    fun spotRefusesShortsAndBooksFeesAndSlippage() {
        val events = ArrayList<AccountEvent>()
        // Ten fixed lots of one unit each, with 0.5 slippage per fill.
        val ledger = AccountLedger(AccountSettings(sizing = AccountSizing.FIXED_LOTS, fixedLots = 10.0, slippage = 0.5), 0.0) { events += it }
        ledger.mark(T0, 100.0)
        val short = AccountPosition(1, signal(-1, 100.0, 105.0))
        assertFalse(ledger.open(short, 100.0))
        assertEquals("SPOT_SHORT_NOT_ALLOWED", short.rejection)
        val long = AccountPosition(2, signal(1, 100.0, 95.0))
        assertTrue(ledger.open(long, 100.0))
        // Fill 100.5 after slippage; fee 0.1% of 1005.
        assertEquals(100.5, long.fillReference, 1e-9)
        assertEquals(10_000.0 - 1005.0 - 1.005, ledger.cash, 1e-9)
        ledger.close(long, 10.0, 110.0, "TP2")
        // Exit 109.5 after slippage: gross 90, fee 1.095.
        assertEquals(10_000.0 - 1.005 + 90.0 - 1.095, ledger.balance, 1e-9)
        assertEquals(2.1, ledger.fees, 1e-9)
        // The refused short is logged before the entry and the exit.
        assertEquals(listOf("REJECTED", "ENTRY", "TP2"), events.map { it.type })
        assertEquals(90.0 - 1.095, events.last().netCash, 1e-9)
    }

    @Test
    fun marginCallIsCountedOnceAndStopOutClosesTheWorstPosition() {
        val ledger = AccountLedger(AccountSettings(AccountMode.LEVERAGED, 1000.0, sizing = AccountSizing.FIXED_LOTS,
            fixedLots = 25.0, leverage = 10.0, feePercent = 0.0), 0.0)
        // At 25 lots and 10× leverage, the position at 100 uses 250 margin and the one at 96 uses
        // 240, so 490 in all.
        ledger.mark(T0, 100.0); val first = AccountPosition(1, signal(1, 100.0, 50.0)); assertTrue(ledger.open(first, 100.0))
        ledger.mark(T0, 96.0); val second = AccountPosition(2, signal(1, 96.0, 50.0)); assertTrue(ledger.open(second, 96.0))
        // At 88, equity is 1000 − 300 − 200 = 500, just above the 490 in use, so no call yet.
        ledger.mark(T0, 88.0); assertEquals(0, ledger.marginCalls)
        // At 86, equity 400 triggers a call; at 85, equity 350 does not count a second one.
        ledger.mark(T0, 86.0); ledger.mark(T0, 85.0); assertEquals(1, ledger.marginCalls)
        // Level 200/490 = 41% is under the 50% stop-out: the 100 fill goes first, which lifts it to 83%.
        ledger.mark(T0, 82.0)
        assertEquals(listOf(first), ledger.stopOutIfNeeded())
        assertEquals("STOP_OUT", first.signal.status)
        assertEquals(listOf(second), ledger.positions)
        // Closing the first position at 82 realizes −450, leaving a balance of 550.
        assertEquals(550.0, ledger.balance, 1e-9)
        assertEquals(1, ledger.stopOuts)
    }

    @Test
    fun readReportGivesBackTheRunAndItsFilesAgree() {
        val report = accountRun(app, accountArchive(app), leveraged, "account-1-aaaaaa")
        assertEquals(report, AccountBacktestEngine.readReport(report.summaryFile))
        val positions = ArrayList<Map<String, String>>(); AccountReportCsv.forEach(report.positionsFile) { positions += it; true }
        // Each attempted entry has one row in the positions file.
        assertEquals(report.attempts, positions.size)
        assertEquals(report.completed, positions.count { it["status"] in setOf("TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT") })
        var net = 0.0; var entries = 0L
        // Only the __ACCOUNT__ rows hold account totals, and they sum to the run's realized net
        // and entries.
        AccountReportCsv.forEach(report.dailyFile) { if (it["strategy"] == "__ACCOUNT__") { net += it["net_cash"]!!.toDouble(); entries += it["entries"]!!.toLong() }; true }
        assertEquals(report.realizedNet, net, 1e-6)
        assertEquals(report.entered.toLong(), entries)
        // A capital value that does not parse must make readReport fail with an IOException.
        File(reports, "bad.account.properties").writeText(report.summaryFile.readText().replace("capital=", "capital=x"))
        try { AccountBacktestEngine.readReport(File(reports, "bad.account.properties")); fail() } catch (_: IOException) {}
    }

    @Test
    fun dataGapWithAnOpenPositionStopsAtTheLastKnownQuote() {
        val whole = accountRun(app, accountArchive(app), leveraged, "whole")
        var open = 0L
        AccountReportCsv.forEach(whole.positionsFile) {
            val trigger = it["trigger_ms"]!!.toLong()
            // Finds the first position still open more than two minutes after its trigger;
            // returning false stops the scan.
            if (trigger > 0 && it["finished_ms"]!!.toLong() > trigger + 120_000) { open = trigger; false } else true
        }
        // Removes five minutes starting with the minute after the trigger's bar, so the position
        // is open when data stops.
        val minute = ((open - T0) / 60_000L + 1).toInt()
        val cut = accountRun(app, accountArchive(app, skip = minute..minute + 4), leveraged, "cut")
        assertFalse(cut.complete)
        assertEquals(1, cut.gaps)
        // The run ends at the trigger time, with the position still open and the gap recorded.
        assertEquals(open, cut.finalSnapshot.timeMs)
        assertTrue(cut.finalSnapshot.openPositions > 0)
        assertTrue(cut.positionsFile.readText().contains("DATA_GAP_OPEN"))
        assertTrue(cut.eventsFile.readLines().last().startsWith("__ACCOUNT__,DATA_GAP,$open,"))
    }
}
