package com.elvelix.rasad

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Properties
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Replays an archive with BacktestEngine's fills, gaps and exits, but sizes and books every entry
 * through one AccountLedger shared by all strategies. Beside outBase it writes
 * `<name>.positions/events/snapshots/daily.csv` and the `<name>.account.properties` summary.
 */
object AccountBacktestEngine {
    private const val POSITIONS = "strategy,status,side,id,created_ms,trigger_ms,finished_ms,initial_lots,remaining_lots," +
        "fill_reference,entry,stop,tp1,tp2,exit_reference,net_cash,floating_pnl,gross_pnl,fees,financing,rejection"
    private const val EVENTS = "strategy,type,time_ms,position_id,lots,price,net_cash,gross_pnl,fee,financing," +
        "cash_change,balance,equity,used_margin,free_margin,margin_level,reason"
    private const val SNAPSHOTS = "time_ms,balance,equity,used_margin,free_margin,margin_level,floating_pnl,cash,open_positions"
    private const val DAILY = "strategy,day,entries,closed,rejected,profit_cash,loss_cash,net_cash,gross_profit,gross_loss,fees,financing"
    private const val SUFFIX = ".account.properties"
    /** Final exits; TP1 is a partial one. */
    private val CLOSING = setOf("TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT")
    private val LIVE = setOf("WAITING", "ACTIVE", "TP1")
    // Same-time signals are taken by creation time, then strategy name.
    private val order = AccountBacktestEngineExecuteThenBy<BtSignal>(AccountBacktestEngineExecuteCompareBy())

    private fun files(dir: File?, base: String) =
        listOf("positions", "events", "snapshots", "daily").map { File(dir, "$base.$it.csv") }

    private fun snapshotRow(s: AccountSnapshot) = listOf(s.timeMs, s.balance, s.equity, s.usedMargin, s.freeMargin,
        s.marginLevel ?: "", s.floatingPnl, s.cash, s.openPositions).joinToString(",")

    fun run(
        meta: HistoryMeta,
        settings: BtSettings,
        account: AccountSettings,
        outBase: File,
        onProgress: (Long) -> Unit = {}
    ): AccountReport {
        require(settings.startMs < settings.endMs)
        val (positionsFile, eventsFile, snapshotsFile, dailyFile) = files(outBase.parentFile, outBase.name)
        val summary = File(outBase.parentFile, outBase.name + SUFFIX)
        val created = listOf(positionsFile, eventsFile, snapshotsFile, dailyFile, summary)
        val daily = TreeMap<String, AccountReportActivity.Daily>()
        val active = ArrayList<AccountPosition>()
        var attempts = 0; var entered = 0; var completed = 0; var rejected = 0; var wins = 0; var losses = 0
        var bars = 0L; var gaps = 0; var complete = true; var scanned = 0L
        var previous: Long? = null; var lastDay: String? = null; var lastHour = -1L; var nextId = 1L
        val writers = listOf(positionsFile, eventsFile, snapshotsFile).map { it.bufferedWriter() }
        try {
            val (positions, events, snapshots) = writers
            positions.appendLine(POSITIONS); events.appendLine(EVENTS); snapshots.appendLine(SNAPSHOTS)
            val ledger = AccountLedger(account, settings.spread) { e ->
                val s = e.snapshot
                events.appendLine(listOf(e.strategy, e.type, e.timeMs, e.positionId, e.lots, e.price, e.netCash,
                    e.grossPnl, e.fee, e.financing, e.cashChange, s.balance, s.equity, s.usedMargin, s.freeMargin,
                    s.marginLevel ?: "", e.reason).joinToString(","))
                snapshots.appendLine(snapshotRow(s))
                if (e.type == "ENTRY") entered++
                if (e.type == "REJECTED") rejected++
                // Each event's net cash goes to its strategy's day and to the account's day.
                val day = AccountLedger.day(e.timeMs)
                for (name in setOf(e.strategy, "__ACCOUNT__")) {
                    val d = daily["$day,$name"] ?: AccountReportActivity.Daily(name, 0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                    daily["$day,$name"] = AccountReportActivity.Daily(name,
                        d.entries + if (e.type == "ENTRY") 1 else 0, d.closed + if (e.type in CLOSING) 1 else 0,
                        d.rejected + if (e.type == "REJECTED") 1 else 0, d.profit + max(0.0, e.netCash),
                        d.loss + max(0.0, -e.netCash), d.net + e.netCash, d.grossProfit + max(0.0, e.grossPnl),
                        d.grossLoss + min(0.0, e.grossPnl), d.fees + e.fee, d.financing + e.financing)
                }
            }
            fun write(p: AccountPosition) {
                val s = p.signal
                positions.appendLine(listOf(s.strategy, s.status, if (s.side == 1) "BUY" else "SELL", p.id, s.createdMs,
                    s.triggerMs, s.finishedMs, p.initialLots, p.remainingLots, p.fillReference, s.entry, s.stop, s.tp1, s.tp2,
                    p.exitReference, p.netCash, if (p.remainingLots > 0) ledger.floating(p) else 0.0, p.grossPnl, p.fees,
                    p.financing, p.rejection).joinToString(","))
                if (s.status in CLOSING) { completed++; if (p.netCash > 0) wins++ else if (p.netCash < 0) losses++ }
            }
            // Writes and drops every position whose signal has reached a final state.
            fun flush() = active.removeAll { p -> (p.signal.status !in LIVE).also { if (it) write(p) } }
            fun end(p: AccountPosition, status: String, reason: String, at: Long) {
                p.signal.status = status; p.signal.finishedMs = at; p.rejection = reason
                ledger.note(p, status, reason)
            }
            // At most one active signal per strategy and side, as in BacktestEngine.
            val scanner = SignalScanner(settings, { signal ->
                active += AccountPosition(nextId++, signal); attempts++
                active.sortWith { a, b -> order.compare(a.signal, b.signal) }
            }, { strategy, side -> active.none { it.signal.strategy == strategy && it.signal.side == side } })
            HistoricalSignalInput(meta, settings, scanner).use { input ->
            HistoryStore.forEach(meta) { bar ->
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("متوقف شد")
                if (bar.t >= settings.endMs) return@forEach false
                val last = previous
                if (last != null && bar.t - last != 60_000L) {
                    if (bar.t >= settings.startMs) gaps++
                    // Open positions are not closed at an invented price: the run stops at the
                    // last known quote and the report is marked incomplete.
                    if (ledger.positions.isNotEmpty()) {
                        complete = false
                        active.forEach { p ->
                            if (p.remainingLots > 0) { p.signal.status = "DATA_GAP_OPEN"; p.rejection = "STOPPED_AT_LAST_KNOWN_QUOTE" }
                            else end(p, "DATA_GAP", "DATA_GAP_BEFORE_ENTRY", bar.t)
                        }
                        ledger.note(null, "DATA_GAP", "STOPPED_AT_LAST_KNOWN_QUOTE")
                        return@forEach false
                    }
                    active.forEach { end(it, "DATA_GAP", "DATA_GAP_BEFORE_ENTRY", bar.t) }
                    flush()
                }
                previous = bar.t
                if (bar.t >= settings.startMs) {
                    bars++
                    ledger.mark(bar.t, bar.o)
                    val day = AccountLedger.day(bar.t)
                    if (lastDay != null && lastDay != day) ledger.rollover(bar.t)
                    lastDay = day
                    ledger.stopOutIfNeeded()
                    active.toList().forEach { p ->
                        val signal = p.signal
                        if (signal.status !in LIVE) return@forEach
                        with(BtBarPrices(bar, signal, settings)) {
                        var enteredThisBar = false
                        if (signal.status == "WAITING") {
                            if (bar.t >= signal.createdMs + MarketTimeframe.pendingMs(settings.timeframeMinutes)) {
                                end(p, "EXPIRED", "", bar.t); return@forEach
                            }
                            if (failedBeforeEntry) { end(p, "CANCELLED", "STOP_BEFORE_ENTRY", bar.t); return@forEach }
                            if (!touchedEntry) {
                                if (slHit) end(p, "CANCELLED", "STOP_BEFORE_ENTRY", bar.t)
                                return@forEach
                            }
                            if (openedThrough && abs(buyO - signal.entry) > signal.risk * .2) {
                                end(p, "MISSED", "ENTRY_GAP_DRIFT", bar.t); return@forEach
                            }
                            val fill = if (openedThrough) buyO else signal.entry
                            // The account is valued at the bid of the fill before sizing.
                            ledger.mark(bar.t, fill - if (expectedBuy) settings.spread else 0.0, false)
                            if (ledger.snapshot().equity <= 0.0) { ledger.reject(p, "NON_POSITIVE_EQUITY"); return@forEach }
                            if (!ledger.open(p, fill, if (openedThrough) -1L else bar.t)) return@forEach
                            // An intra-bar fill does not judge that bar's targets.
                            enteredThisBar = !openedThrough
                        }
                        // The stop wins an ambiguous bar.
                        if (slHit) {
                            ledger.close(p, p.remainingLots, stopPrice(enteredThisBar), if (signal.tp1Hit) "STOP_AFTER_TP1" else "STOP")
                            return@forEach
                        }
                        if (enteredThisBar || !tp1Hit) return@forEach
                        // Half leaves at TP1 when the lots split into two valid halves.
                        if (!signal.tp1Hit) {
                            if (p.tp1Lots > 0.0) ledger.close(p, p.tp1Lots, signal.tp1, "TP1", false) else {
                                signal.tp1Hit = true; signal.status = "TP1"
                                ledger.note(p, "TP1_NO_PARTIAL", "VOLUME_CANNOT_SPLIT_50_50")
                            }
                        }
                        if (tp2Hit) ledger.close(p, p.remainingLots, signal.tp2, "TP2", false)
                        }
                    }
                    // Margin is judged at the bar's worst price for the net exposure.
                    val delta = ledger.delta()
                    if (delta != 0.0) { ledger.mark(bar.t, if (delta > 0) bar.l else bar.h); ledger.stopOutIfNeeded() }
                    ledger.mark(bar.t, bar.c, false)
                    if (bar.t / 3_600_000L != lastHour) { lastHour = bar.t / 3_600_000L; snapshots.appendLine(snapshotRow(ledger.snapshot())) }
                    flush()
                }
                // Feeding comes after evaluation, so a signal made on this bar trades from the next.
                input.feed(bar)
                scanned++
                if (scanned % 2_000L == 0L) onProgress(bar.t)
                true
            }
            }
            if (complete) active.forEach { p ->
                p.signal.status = if (p.remainingLots > 0) "OPEN_AT_END" else "WAITING_AT_END"
                p.signal.finishedMs = min(settings.endMs, (previous ?: 0L) + 60_000)
            }
            active.forEach(::write)
            snapshots.appendLine(snapshotRow(ledger.snapshot()))
            writers.forEach { it.close() }
            dailyFile.bufferedWriter().use { out ->
                out.appendLine(DAILY)
                daily.forEach { (key, d) ->
                    out.appendLine(listOf(d.strategy, key.substringBefore(','), d.entries, d.closed, d.rejected, d.profit,
                        d.loss, d.net, d.grossProfit, d.grossLoss, d.fees, d.financing).joinToString(","))
                }
            }
            val report = AccountReport(account, ledger.snapshot(), meta.id, meta.name, meta.source, settings.startMs,
                min(settings.endMs, (previous ?: settings.startMs) + 60_000), bars, gaps, complete,
                "استراتژی ${MarketTimeframe.label(settings.timeframeMinutes)}؛ یک حساب مشترک برای " +
                    settings.strategies.joinToString() + "؛ اجرای قیمت M1؛ اسپرد ثابت ${settings.spread}؛ " +
                    "خروج ۵۰\u066a TP1 و ۵۰\u066a TP2/SL؛ SL مقدم بر TP در کندل مبهم؛ مارجین با بدترین قیمت هر کندل" +
                    if (complete) "" else "؛ اجرا در وقفه داده با پوزیشن باز متوقف شد",
                attempts, entered, completed, rejected, wins, losses, ledger.grossProfit, ledger.grossLoss, ledger.fees,
                ledger.financing, ledger.maxDrawdown, ledger.maxDrawdownPercent, ledger.marginCalls, ledger.stopOuts,
                positionsFile, eventsFile, snapshotsFile, dailyFile, summary, settings.timeframeMinutes)
            save(report)
            return report
        } catch (e: Exception) {
            // A failed or stopped run leaves no files behind.
            created.forEach { it.delete() }; throw e
        } finally { writers.forEach { it.close() } }
    }

    private fun save(r: AccountReport) {
        val s = r.settings; val f = r.finalSnapshot
        val p = Properties()
        listOf("mode" to s.mode, "capital" to s.initialCapital, "currency" to s.currency, "sizing" to s.sizing,
            "fixed" to s.fixedLots, "risk" to s.riskPercent, "contract" to s.contractSize, "min" to s.minLots,
            "step" to s.lotStep, "max" to s.maxLots, "leverage" to s.leverage, "fee" to s.feePercent,
            "slippage" to s.slippage, "longswap" to s.longSwapPerLotPerDay, "shortswap" to s.shortSwapPerLotPerDay,
            "positions" to s.maxPositions, "call" to s.marginCallPercent, "stopout" to s.stopOutPercent,
            "time_ms" to f.timeMs, "balance" to f.balance, "equity" to f.equity, "used_margin" to f.usedMargin,
            "free_margin" to f.freeMargin, "margin_level" to (f.marginLevel ?: ""), "floating_pnl" to f.floatingPnl,
            "cash" to f.cash, "open_positions" to f.openPositions, "history_id" to r.historyId,
            "history_name" to r.historyName, "source" to r.source, "start_ms" to r.startMs, "end_ms" to r.endMs,
            "bars" to r.bars, "gaps" to r.gaps, "complete" to r.complete, "notes" to r.notes, "attempts" to r.attempts,
            "entered" to r.entered, "completed" to r.completed, "rejected" to r.rejected, "wins" to r.wins,
            "losses" to r.losses, "gross_profit" to r.grossProfit, "gross_loss" to r.grossLoss, "fees" to r.fees,
            "financing" to r.financing, "max_drawdown" to r.maxDrawdown, "max_drawdown_percent" to r.maxDrawdownPercent,
            "margin_calls" to r.marginCalls, "stop_outs" to r.stopOuts, "timeframe_minutes" to r.timeframeMinutes
        ).forEach { (key, value) -> p.setProperty(key, value.toString()) }
        val temp = File(r.summaryFile.path + ".tmp")
        temp.outputStream().use { p.store(it, "Rasad account backtest") }
        if (!temp.renameTo(r.summaryFile)) { temp.delete(); throw IOException("ذخیره گزارش حساب ممکن نیست") }
    }

    /** Reads a summary that run wrote back into the same AccountReport; bad input throws IOException. */
    fun readReport(file: File): AccountReport {
        val p = Properties()
        try {
            file.inputStream().use { p.load(it) }
            fun text(key: String) = p.getProperty(key) ?: throw IOException("گزارش حساب ناقص است: $key")
            fun decimal(key: String) = text(key).toDouble()
            fun long(key: String) = text(key).toLong()
            fun int(key: String) = text(key).toInt()
            val (positions, events, snapshots, daily) = files(file.parentFile, file.name.removeSuffix(SUFFIX))
            return AccountReport(
                AccountSettings(AccountMode.valueOf(text("mode")), decimal("capital"), text("currency"),
                    AccountSizing.valueOf(text("sizing")), decimal("fixed"), decimal("risk"), decimal("contract"),
                    decimal("min"), decimal("step"), decimal("max"), decimal("leverage"), decimal("fee"),
                    decimal("slippage"), decimal("longswap"), decimal("shortswap"), int("positions"), decimal("call"),
                    decimal("stopout")),
                AccountSnapshot(long("time_ms"), decimal("balance"), decimal("equity"), decimal("used_margin"),
                    decimal("free_margin"), text("margin_level").takeIf { it.isNotEmpty() }?.toDouble(),
                    decimal("floating_pnl"), decimal("cash"), int("open_positions")),
                text("history_id"), text("history_name"), text("source"), long("start_ms"), long("end_ms"), long("bars"),
                int("gaps"), text("complete").toBooleanStrict(), text("notes"), int("attempts"), int("entered"),
                int("completed"), int("rejected"), int("wins"), int("losses"), decimal("gross_profit"),
                decimal("gross_loss"), decimal("fees"), decimal("financing"), decimal("max_drawdown"),
                decimal("max_drawdown_percent"), int("margin_calls"), int("stop_outs"),
                positions, events, snapshots, daily, file, int("timeframe_minutes"))
        } catch (e: IllegalArgumentException) {
            // Number, enum and boolean parsing failures all arrive here.
            throw IOException("گزارش حساب ${file.name} معتبر نیست", e)
        }
    }
}
