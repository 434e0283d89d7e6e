/*
 * Exports a loaded account snapshot as a full CSV file, in one of three layouts: positions,
 * financial events or per-strategy results. export asks which layout to write and builds the file
 * in the cache directory as background work through runWork. It then opens a create-document
 * picker with request code 710, and onActivityResult copies the cached file to the place the user
 * chose. exportFile links these two steps, so the picker result is only useful after export has
 * stored the file. Every cell goes through csv for quoting.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.LocalDate
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private var accountId = ""

    private lateinit var state: TextView

    private var pollState: PollState? = null

    private var loaded: JSONObject? = null

    private val teal = Color.rgb(85, 226, 178)

    private val box = Color.rgb(10, 23, 39)

    private val line = Color.rgb(25, 48, 78)

    private var day: LocalDate? = null

    private var method: String? = null

    /**
     * The last CSV written to the cache. It is read when the picker returns, and it is replaced
     * (and the old file deleted) on the next export.
     */
    private var exportFile: File? = null

    /**
     * Returns without showing anything when no snapshot has been loaded yet.
     */
    private fun export() {
        val snapshot = loaded ?: return
        val activity = this
        AlertDialog.Builder(this).setTitle("خروجی تمام ردیف‌های مطابق فیلتر").setItems(
            arrayOf("پوزیشن‌ها و درخواست‌های ورود", "رویدادهای مالی", "نتایج هر استراتژی")
        ) { _, type ->
            val selectedDay = day
            // The day and strategy filters are copied when the item is tapped, so the background
            // work uses the filters that were chosen at that moment.
            val selectedMethod = method
            activity.runWork("در حال آماده‌سازی خروجی کامل…") {
                val account = snapshot.getJSONObject("account")
                val fullPositions = LivePaperReportMath.objects(snapshot.optJSONArray("positions"))
                val fullEvents = LivePaperReportMath.objects(snapshot.optJSONArray("events"))
                // The millisecond timestamp gives each export its own file name, which is also
                // offered as the default title in the picker.
                val file = File(activity.cacheDir, "Rasad-live-account-${System.currentTimeMillis()}.csv")
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192).use { writer ->
                    // UTF-8 byte order mark so spreadsheet apps detect the encoding
                    writer.write("\uFEFF")
                    // Writes one row: each value is quoted by csv, values are joined by commas,
                    // then a newline is added.
                    fun line(values: List<String>) {
                        writer.write(values.joinToString(",") { activity.csv(it) })
                        writer.newLine()
                    }

                    val commonColumns = listOf("account_id", "market_key", "timeframe_minutes", "currency", "initial_capital", "contract_size", "leverage")
                    val common = account.getJSONObject("settings").let {
                        // These account values open every data row, in the same order as
                        // commonColumns; timeframe_minutes falls back to 1 when it is missing.
                        listOf(account.optString("id"), account.optString("market_key"), account.optInt("timeframe_minutes", 1).toString(), it.optString("currency"), it.optString("initial_capital"), it.optString("contract_size"), it.optString("leverage"))
                    }
                    // type is the index of the tapped item: 0 means positions, 1 means events, 2
                    // means strategy results.
                    if (type == 2) {
                        line(commonColumns + listOf("day_tehran", "strategy", "entries", "closed", "wins", "losses", "rejected", "closed_profit", "closed_loss", "closed_profit_percent", "closed_loss_percent", "cash_profit", "cash_loss", "cash_net", "cash_profit_percent", "cash_loss_percent", "cash_net_percent"))
                        val capital = LivePaperReportMath.amount(account.getJSONObject("settings"), "initial_capital")
                        val summaries = LivePaperReportMath.summarize(fullPositions, fullEvents, selectedDay).filter { selectedMethod == null || it.strategy == selectedMethod }
                        summaries.forEach {
                            // Percent columns divide by the initial capital; for example, a net of
                            // 250 with a capital of 10000 gives 2.5. When no day is selected, the
                            // day column reads ALL.
                            line(common + listOf(selectedDay?.toString() ?: "ALL", it.strategy, it.entries.toString(), it.closed.toString(), it.wins.toString(), it.losses.toString(), it.rejected.toString(), it.closedProfit.toString(), it.closedLoss.toString(), (it.closedProfit / capital * 100).toString(), (it.closedLoss / capital * 100).toString(), it.cashProfit.toString(), it.cashLoss.toString(), it.net.toString(), (it.cashProfit / capital * 100).toString(), (it.cashLoss / capital * 100).toString(), (it.net / capital * 100).toString()))
                        }
                    } else {
                        val baseColumns = if (type == 0) listOf("id", "signal_id", "strategy", "side", "status", "created_ms", "trigger_ms", "finished_ms", "entry", "stop", "tp1", "tp2", "lots", "remaining_lots", "fill_reference", "exit_reference", "gross_pnl", "fees", "financing", "net_pnl", "floating_pnl", "valuation_ms", "rejection") else listOf("time_ms", "position_id", "strategy", "type", "side", "lots", "price", "gross_pnl", "fee", "financing", "net_cash", "cash_change", "reason")
                        // Only event rows carry a snapshot of the account after the event; its
                        // fields get the after_ prefix in the header.
                        val snapshotColumns = if (type == 1) listOf("balance", "equity", "used_margin", "free_margin", "margin_level", "floating_pnl", "cash", "open_positions") else emptyList()
                        line(commonColumns + baseColumns + snapshotColumns.map { "after_$it" })
                        // Positions are matched to the day with positionMatches, and events by
                        // their time_ms; the strategy filter applies to both.
                        val rows = (if (type == 0) fullPositions else fullEvents).filter {
                            (selectedMethod == null || it.optString("strategy") == selectedMethod) && if (type == 0) LivePaperReportMath.positionMatches(it, selectedDay) else LivePaperReportMath.matches(it.optLong("time_ms"), selectedDay)
                        }
                        // JSON nulls and missing keys become empty cells, and so does a missing
                        // snapshot object, so every row keeps the header's column count.
                        rows.forEach { row ->
                            line(common + baseColumns.map { column -> if (row.isNull(column)) "" else row.opt(column)?.toString().orEmpty() } + snapshotColumns.map { column -> row.optJSONObject("snapshot")?.takeIf { !it.isNull(column) }?.opt(column)?.toString().orEmpty() })
                        }
                    }
                }
                activity.ui {
                    // The previous file is deleted only when it sits directly in cacheDir.
                    exportFile?.takeIf { it.parentFile == activity.cacheDir }?.delete()
                    exportFile = file
                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        setType("text/csv")
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_TITLE, file.name)
                    }, 710)
                }
            }
        }.setNegativeButton("انصراف", null).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 710 && resultCode == RESULT_OK) {
            val destination = data?.data ?: return
            val file = exportFile ?: return
            runWork("در حال ذخیره CSV…") {
                // When the content resolver returns no stream, error throws with a message that
                // the destination could not be opened, and the success text is not shown.
                contentResolver.openOutputStream(destination)?.use { output -> FileInputStream(file).use { it.copyTo(output) } } ?: error("فایل مقصد باز نشد")
                ui {
                    state.text = "خروجی کامل CSV ذخیره شد"
                    state.setTextColor(teal)
                }
            }
        }
    }

    // Quotes a CSV cell; values that a spreadsheet could read as a formula get an apostrophe prefix
    private fun csv(raw: String): String {
        // Prefixes an apostrophe to text starting with =, @, tab or carriage return. A leading +
        // or - is prefixed only when the text is not a number, so "-5" stays as it is but "-abc"
        // becomes "'-abc".
        val safe = if ((raw.startsWith("=") || raw.startsWith("@") || raw.startsWith("\t") || raw.startsWith("\r")) || ((raw.startsWith("+") || raw.startsWith("-")) && raw.toDoubleOrNull() == null)) "'$raw" else raw
        // Doubles inner quotes and wraps the cell in quotes, so a"b is written as "a""b".
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    /**
     * Maps a source key to its Persian display name; any other key is returned unchanged.
     */
    private fun sourceName(key: String) = when (key) {
        "trendo" -> "ترندو"
        "binance" -> "بایننس"
        "mt5" -> "متاتریدر ۵"
        "nobitex" -> "نوبیتکس"
        else -> key
    }
}
