/*
 * Tests AutoPaperEngine and AutoPaperReportMath directly, without an activity. Hand-built signal
 * JSON is registered and bid/ask quotes are fed at fixed offsets from the base time t. Rows are
 * looked up by signal_id from allRows. The engine tests cover fills at the ask for buys and at the
 * bid for sells, half exits at TP1, the stop after TP1 and its fee arithmetic, the currency
 * fallback, expiry, quote gaps and late registration. The last test feeds mixed rows to summarize
 * and ranking and checks counts, totals and per-strategy averages.
 */
package com.elvelix.rasad

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoPaperRulesTest {
    private val t = 1_700_000_000_000L
    private val key = "binance:BTCUSDT"

    /**
     * levels is read by index as entry, stop, tp1 and tp2. Expiry defaults to 300,000 ms after t.
     */
    private fun signal(id: String, side: String, order: String, levels: List<Double>, expires: Long = t + 300_000) = JSONObject()
        .put("id", id).put("key", key).put("timeframe_minutes", 1).put("strategy", "SP2L").put("side", side).put("order", order)
        .put("entry", levels[0]).put("stop", levels[1]).put("tp1", levels[2]).put("tp2", levels[3])
        .put("status", "WAITING").put("created_ms", t).put("expires_ms", expires)
    /**
     * Every quote uses market "s" and the one key, with the same time passed for both time
     * arguments and true as the last argument.
     */
    private fun AutoPaperEngine.q(bid: Double, ask: Double, at: Long) = quote("s", key, bid, ask, at, at, true)
    private fun AutoPaperEngine.row(id: String) = allRows().single { it.getString("signal_id") == id }

    @Test fun fillsAtAskOrBidTakesHalfAtTp1AndStopsTheRest() {
        val e = AutoPaperEngine(feePercent = 0.1)
        e.register("s", signal("buy", "BUY", "LIMIT", listOf(100.0, 95.0, 110.0, 120.0)), t + 1)
        e.register("s", signal("sell", "SELL", "STOP", listOf(90.0, 111.0, 80.0, 70.0)), t + 1)
        // The LIMIT buy at 100 fills at ask 99.5. The STOP sell at 90 keeps waiting because bid 99
        // is still above it.
        e.q(99.0, 99.5, t + 2)
        val buy = e.row("buy")
        assertEquals(99.5, buy.getDouble("entry_price"), 0.0)
        assertEquals("WAITING", e.row("sell").getString("status"))
        // Bid 110 reaches tp1 110, so half the buy is closed and remaining_fraction drops to 0.5.
        e.q(110.0, 110.2, t + 3)
        assertEquals("PARTIAL", e.row("buy").getString("status"))
        assertEquals(0.5, e.row("buy").getDouble("remaining_fraction"), 1e-12)
        e.q(89.8, 90.3, t + 4)
        // q is the quantity for 1000 of notional at 99.5. The net is −1.0 entry fee (1000 × 0.1%),
        // plus half the gain to 110 less 0.1% of that exit, plus half the move to bid 89.8 less
        // its fee. The stopped half therefore exits at the bid, not at the 95 stop.
        val q = 1000 / 99.5
        val net = -1.0 + (110 - 99.5) * q / 2 - 110 * q / 2 * 0.001 + (89.8 - 99.5) * q / 2 - 89.8 * q / 2 * 0.001
        assertEquals("CLOSED" to "STOP_AFTER_TP1", e.row("buy").let { it.getString("status") to it.getString("reason") })
        assertEquals(net, e.row("buy").getDouble("net_pnl"), 1e-9)
        // The same tick that stops the buy also fills the sell STOP at 90, and it fills at the bid
        // 89.8.
        assertEquals(89.8, e.row("sell").getDouble("entry_price"), 0.0)
        // TP1 and TP2 on one tick, exits of a sell at the ask
        e.q(69.5, 69.9, t + 5)
        assertEquals("CLOSED" to "TP2", e.row("sell").let { it.getString("status") to it.getString("reason") })
        // pendingEvents keeps the order in which events happened across both positions.
        assertEquals(listOf("ENTRY", "TP1", "STOP_AFTER_TP1", "ENTRY", "TP1", "TP2"), e.pendingEvents().map { it.getString("type") })
    }

    @Test fun signalCurrencyHoldsWhenTheMarketGivesNone() {
        val e = AutoPaperEngine()
        e.setMarket("s", JSONObject().put("key", "mt5:GOLD"))
        // The market set for "s" carries no currency, so both currency fields of the row take the
        // signal's quote_currency, USD.
        e.register("s", signal("gold", "BUY", "LIMIT", listOf(100.0, 95.0, 110.0, 120.0)).put("key", "mt5:GOLD").put("quote_currency", "USD"), t + 1)
        assertEquals("USD" to "USD", e.row("gold").let { it.getString("quote_currency") to it.getString("currency") })
    }

    @Test fun expiryGapAndLateSignals() {
        val e = AutoPaperEngine()
        e.register("s", signal("open", "BUY", "LIMIT", listOf(100.0, 95.0, 110.0, 120.0)), t + 1)
        e.register("s", signal("wait", "BUY", "LIMIT", listOf(50.0, 45.0, 60.0, 70.0)), t + 1)
        e.register("s", signal("expire", "BUY", "LIMIT", listOf(50.0, 45.0, 60.0, 70.0), expires = t + 100), t + 1)
        // Registered 30,001 ms after its creation time, this signal is recorded with the
        // not-observed reason instead of waiting.
        e.register("s", signal("late", "BUY", "LIMIT", listOf(50.0, 45.0, 60.0, 70.0)), t + 30_001)
        assertEquals("SIGNAL_NOT_OBSERVED_WHILE_WAITING", e.row("late").getString("reason"))
        e.q(99.9, 100.0, t + 2)
        // A heartbeat at exactly the third signal's expires_ms marks it EXPIRED without any quote.
        e.heartbeat(t + 100)
        assertEquals("EXPIRED", e.row("expire").getString("status"))
        // The next quote comes 8,998 ms after the last one (t + 2 to t + 9,000). The open position
        // becomes UNKNOWN with a null net_pnl, and the waiting signal is cancelled.
        e.q(101.0, 101.1, t + 9_000)
        assertEquals("UNKNOWN" to "QUOTE_RECEIVE_GAP", e.row("open").let { it.getString("status") to it.getString("reason") })
        assertTrue(e.row("open").isNull("net_pnl"))
        assertEquals("CANCELLED", e.row("wait").getString("status"))
    }

    /**
     * A null net or floating value is stored as JSONObject.NULL, so the row has the key with a
     * JSON null.
     */
    private fun row(strategy: String, status: String, net: Double?, invested: Double = 0.0, currency: String = "USDT",
                    trigger: Long = t, floating: Double? = null, realized: Double = 0.0) = JSONObject()
        .put("strategy", strategy).put("status", status).put("currency", currency).put("trigger_ms", trigger).put("finished_ms", t + 1)
        .put("net_pnl", net ?: JSONObject.NULL).put("invested_notional", invested).put("floating_pnl", floating ?: JSONObject.NULL)
        .put("realized_pnl", realized)

    @Test fun summarizeAndRankingPerUnit() {
        val rows = listOf(
            row("SP2L", "CLOSED", 30.0, 200.0), row("SP2L", "CLOSED", -10.0, 200.0), row("Pro-BTB", "CLOSED", 20.0, 100.0),
            row("Micro-MAP", "OPEN", null, floating = 5.0, realized = -1.0), row("Micro-MAP", "PARTIAL", null),
            row("SP2L", "CLOSED", 5.0, 100.0, trigger = 0), row("SP2L", "CLOSED", 100.0, 100.0, currency = "USD"))
        // With USDT chosen, neither the USD row nor the row with trigger 0 counts toward profit.
        // That gives profit 30 + 20 = 50, loss 10, net 40, and netPct 40 / (200 + 200 + 100) = 8.
        val s = AutoPaperReportMath.summarize(rows, "USDT")
        assertEquals(listOf(3, 2, 1, 1, 1), listOf(s.closed, s.open, s.markedOpen, s.unmarkedOpen, s.unknown))
        assertEquals(listOf(50.0, 10.0, 40.0, 8.0, 5.0, -1.0), listOf(s.profit, s.loss, s.net, s.netPct, s.floating, s.realizedOpen))
        val ranked = AutoPaperReportMath.ranking(rows, "USDT")
        // Pro-BTB averages 20/100 = 20%. SP2L averages 15% and −5% to 5%, winning one of two.
        // Micro-MAP has no closed row, so its average is null and it ranks last.
        assertEquals(listOf("Pro-BTB", "SP2L", "Micro-MAP"), ranked.map { it.strategy })
        assertEquals(listOf(20.0, 5.0, null), ranked.map { it.averageReturnPct })
        assertEquals(50.0, ranked[1].winRate!!, 0.0)
    }
}
