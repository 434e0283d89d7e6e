/*
 * Turns the live-paper engine's account snapshots, settings, open or closed positions and account
 * events into flat JSONObjects with snake_case keys. Each event embeds a full snapshot built by
 * the same snapshot function. The position, strategy, status, timestamp, lot and P&L keys written
 * here are the ones LivePaperReportMath reads back when it summarizes reports.
 */
package com.elvelix.rasad

import org.json.JSONObject

/** JSON bridge for live-paper state. */
object LivePaperJson {
    /**
     * A missing margin level is written as JSONObject.NULL, so the key stays present as an
     * explicit JSON null instead of being dropped.
     */
    fun snapshot(s: AccountSnapshot): JSONObject = JSONObject()
        .put("time_ms", s.timeMs)
        .put("balance", s.balance)
        .put("equity", s.equity)
        .put("used_margin", s.usedMargin)
        .put("free_margin", s.freeMargin)
        .put("margin_level", s.marginLevel ?: JSONObject.NULL)
        .put("floating_pnl", s.floatingPnl)
        .put("cash", s.cash)
        .put("open_positions", s.openPositions)

    /**
     * Enum fields are stored by their constant name, so renaming a constant changes the stored
     * text.
     */
    fun settings(s: AccountSettings): JSONObject = JSONObject()
        .put("mode", s.mode.name)
        .put("initial_capital", s.initialCapital)
        .put("currency", s.currency)
        .put("sizing", s.sizing.name)
        .put("fixed_lots", s.fixedLots)
        .put("risk_percent", s.riskPercent)
        .put("contract_size", s.contractSize)
        .put("min_lots", s.minLots)
        .put("lot_step", s.lotStep)
        .put("max_lots", s.maxLots)
        .put("leverage", s.leverage)
        .put("fee_percent", s.feePercent)
        .put("slippage", s.slippage)
        .put("long_swap_per_lot_per_day", s.longSwapPerLotPerDay)
        .put("short_swap_per_lot_per_day", s.shortSwapPerLotPerDay)
        .put("max_positions", s.maxPositions)
        .put("margin_call_percent", s.marginCallPercent)
        .put("stop_out_percent", s.stopOutPercent)

    /**
     * The market key and timeframe come from the caller because the record does not supply them.
     * Signal fields and position accounting are merged into one row.
     */
    fun position(record: LivePaperEngine.Setup, market: String, tf: Int): JSONObject {
        val position = record.position
        val s = position.signal
        return JSONObject()
            .put("id", position.id)
            .put("signal_id", record.signalId)
            .put("key", market)
            .put("timeframe_minutes", tf)
            .put("strategy", s.strategy)
            .put("side", if (s.side == 1) "BUY" else "SELL")
            .put("order", s.order)
            .put("entry", s.entry).put("stop", s.stop)
            .put("tp1", s.tp1).put("tp2", s.tp2)
            .put("created_ms", s.createdMs)
            .put("trigger_ms", s.triggerMs)
            .put("finished_ms", s.finishedMs)
            .put("status", s.status)
            .put("tp1_hit", s.tp1Hit)
            .put("lots", position.initialLots)
            .put("remaining_lots", position.remainingLots)
            .put("fill_reference", position.fillReference)
            .put("exit_reference", position.exitReference)
            .put("gross_pnl", position.grossPnl)
            .put("fees", position.fees)
            .put("financing", position.financing)
            .put("net_pnl", position.netCash)
            .put("rejection", position.rejection)
    }

    /**
     * Unlike position, side here has three outcomes: 1 is BUY, -1 is SELL, and anything else is an
     * empty string.
     */
    fun event(e: AccountEvent): JSONObject = JSONObject()
        .put("time_ms", e.timeMs)
        .put("position_id", e.positionId)
        .put("strategy", e.strategy)
        .put("type", e.type)
        .put("side", if (e.side == 1) "BUY" else if (e.side == -1) "SELL" else "")
        .put("lots", e.lots)
        .put("price", e.price)
        .put("gross_pnl", e.grossPnl)
        .put("fee", e.fee)
        .put("financing", e.financing)
        .put("net_cash", e.netCash)
        .put("cash_change", e.cashChange)
        .put("snapshot", snapshot(e.snapshot))
        .put("reason", e.reason)
}
