package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

class AccountReportActivity : Activity() {
    private lateinit var sourceTitle: TextView
    private lateinit var state: TextView
    private lateinit var dateInput: EditText
    private lateinit var allDates: CheckBox
    private lateinit var strategyInput: Spinner
    private lateinit var viewInput: Spinner
    private val zone: ZoneId = ZoneId.of("Asia/Tehran")
    private var report: AccountReport? = null
    private var choices: List<Pair<File, String>> = emptyList()
    private var strategies: List<String> = listOf("همه استراتژی‌ها")
    private var filter = Filter(null, null, false)
    private var page = 0
    private var busy = false
    private var exportFile: File? = null
    private var restored: Bundle? = null

    private fun loadChoices() {
        // A saved instance state takes priority over the launching intent when choosing which
        // report file to reopen.
        val requested = restored?.getString("path") ?: intent.getStringExtra("report_path")
        work("در حال خواندن بک‌تست‌های حساب ذخیره‌شده…") {
            val dir = File(filesDir, "offline-history/account-reports")
            val next = (dir.listFiles()?.filter {
                it.isFile && it.name.endsWith(".account.properties")
            }?.sortedByDescending { it.lastModified() }?.map {
                val r = AccountBacktestEngine.readReport(it)
                it to "${r.historyName} · ${time(r.finalSnapshot.timeMs)} · ${num(r.settings.initialCapital)} ${r.settings.currency}"
            } ?: emptyList())
            // If the requested path is no longer listed, this falls back to the most recently
            // modified report.
            val selected = next.firstOrNull { it.first.absolutePath == requested } ?: next.firstOrNull()
            if (selected == null) {
                ui {
                    choices = next
                    sourceTitle.text = "هنوز بک‌تست سرمایه‌ای ذخیره نشده است"
                    state.text = "از «اجرای بک‌تست با سرمایه» موجودی اولیه، حجم و مشخصات حساب را تنظیم کنید."
                }
                return@work
            }
            val loadedReport = AccountBacktestEngine.readReport(selected.first)
            // A restored date that is blank or fails to parse falls back to the day of the
            // report's final snapshot.
            val day = if (restored == null) day(loadedReport.finalSnapshot.timeMs) else try {
                LocalDate.parse(normalize(restored?.getString("date") ?: ""))
            } catch (e: Exception) { day(loadedReport.finalSnapshot.timeMs) }
            val showAll = restored?.getBoolean("all") ?: false
            val nextStrategy = restored?.getString("strategy")?.takeIf { it != "همه استراتژی‌ها" }
            // The events view is stored as an int, and only 1 selects events.
            val nextFilter = Filter(if (showAll) null else day, nextStrategy, (restored?.getInt("events") ?: 0) == 1)
            val loaded = load(loadedReport, nextFilter, restored?.getInt("page") ?: 0)
            val nextNames = names(loadedReport)
            val export = restored?.getString("export")
            ui {
                // The page comes from the loaded result, not from the requested page number.
                choices = next; report = loadedReport; filter = nextFilter; page = loaded.rows.page
                dateInput.setText(day.toString()); updateNames(nextNames, nextStrategy)
                // Clearing restored makes later reloads follow the intent path and default
                // filters.
                exportFile = export?.let { File(it) }; restored = null; render(loadedReport, loaded)
            }
        }
    }

    private fun names(report: AccountReport): List<String> {
        // The three built-in names always come first, and the linked set drops duplicates while
        // keeping first-seen order.
        val values = linkedSetOf("SP2L", "Pro-BTB", "Micro-MAP")
        AccountReportCsv.forEach(report.dailyFile) { row ->
            val strategy = row["strategy"]
            // Rows tagged "__ACCOUNT__" are account totals, not strategies, so they are left out
            // of the list.
            if (strategy != null && strategy != "__ACCOUNT__") values += strategy
            true
        }
        return values.toList()
    }

    private fun updateNames(names: List<String>, selected: String?) {
        strategies = listOf("همه استراتژی‌ها") + names
        strategyInput.adapter = adapter(strategies)
        // Index 0 is the "all strategies" entry. A null or unknown name gives -1, which is raised
        // to 0.
        strategyInput.setSelection(strategies.indexOf(selected).coerceAtLeast(0))
    }

    private fun choose() {
        if (busy) return
        // With no choices loaded, this rescans storage instead of opening an empty dialog.
        if (choices.isEmpty()) return loadChoices()
        AlertDialog.Builder(this).setTitle("انتخاب یک حساب بک‌تست مستقل")
            .setItems(choices.map { it.second }.toTypedArray()) { _, index ->
                val showAll = allDates.isChecked
                val events = viewInput.selectedItemPosition == 1
                work("در حال خواندن حساب انتخاب‌شده…") {
                    val next = AccountBacktestEngine.readReport(choices[index].first)
                    val day = day(next.finalSnapshot.timeMs)
                    // The strategy filter is reset because the newly chosen report may not contain
                    // the old strategy.
                    val nextFilter = Filter(if (showAll) null else day, null, events)
                    val loaded = load(next, nextFilter, 0)
                    val nextNames = names(next)
                    ui {
                        report = next; filter = nextFilter; page = 0
                        dateInput.setText(day.toString()); updateNames(nextNames, null)
                        render(next, loaded)
                    }
                }
            }.setNegativeButton("بستن", null).show()
    }

    /**
     * On an unparseable date this shows a toast and returns null, and callers then stop.
     */
    private fun readFilter(): Filter? = try {
        Filter(if (allDates.isChecked) null else LocalDate.parse(normalize(dateInput.text.toString())),
            if (strategyInput.selectedItemPosition > 0) strategies.getOrNull(strategyInput.selectedItemPosition) else null,
            viewInput.selectedItemPosition == 1)
    } catch (e: Exception) {
        Toast.makeText(this, "تاریخ را مانند 2026-09-25 وارد کنید", Toast.LENGTH_LONG).show(); null
    }

    private fun apply() {
        val current = report ?: return
        val nextFilter = readFilter() ?: return
        work("در حال محاسبه گزارش روز و خواندن تمام ردیف‌ها…") {
            val loaded = load(current, nextFilter, 0)
            ui { filter = nextFilter; page = loaded.rows.page; render(current, loaded) }
        }
    }

    private fun load(report: AccountReport, filter: Filter, requestedPage: Int): Loaded {
        val snapshot = snapshots(report, filter.day)
        val daily = daily(report, filter)
        val sourceFile = if (filter.events) report.eventsFile else report.positionsFile
        // The day bounds form a half-open range [start, end) in the Tehran zone.
        val start = filter.day?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val end = filter.day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        val rows = AccountReportCsv.page(sourceFile, requestedPage) { row ->
            val method = AccountReportCsv.required(row, "strategy")
            val strategyMatch = filter.strategy == null || method == filter.strategy
            val dateMatch = if (start == null || end == null) true else if (filter.events) {
                val time = AccountReportCsv.long(row, "time_ms"); time >= start && time < end
            } else {
                // A position matches when its open period overlaps the selected day.
                val created = AccountReportCsv.long(row, "created_ms")
                // A finished_ms of 0 or less marks a position that is still open, so it is treated
                // as open until the final snapshot.
                val finished = AccountReportCsv.long(row, "finished_ms").takeIf { it > 0L } ?: report.finalSnapshot.timeMs
                created < end && finished >= start
            }
            strategyMatch && dateMatch
        }
        // The closed-trade summary always reads the positions file, even when the table is showing
        // events.
        return Loaded(snapshot, daily, AccountClosedTradeReport.summarize(report.positionsFile, filter.day, filter.strategy), rows)
    }

}
