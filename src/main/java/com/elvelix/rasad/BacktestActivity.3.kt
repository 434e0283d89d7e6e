package com.elvelix.rasad

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.InterruptedIOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class BacktestActivity : Activity() {
    private val gold = Color.rgb(243, 189, 104)
    private val executor = Executors.newSingleThreadExecutor()
    private var task: Future<*>? = null
    private lateinit var state: TextView
    private lateinit var progress: ProgressBar
    private lateinit var datasets: Spinner
    private lateinit var availability: TextView
    private lateinit var startInput: EditText
    private lateinit var endInput: EditText
    private lateinit var tickInput: EditText
    private lateinit var spreadInput: EditText
    private lateinit var costInput: EditText
    private lateinit var accountForm: AccountSettingsForm
    private lateinit var accountEnabled: CheckBox
    private lateinit var timeframeInput: Spinner

    private var items: List<HistoryMeta> = emptyList()
    private var selected: HistoryMeta? = null
    private var busy = false
    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * A zone is required to format an Instant with date fields.
     */
    private val dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    private fun updateMode(legacyCosts: LinearLayout) {
        accountForm.view.visibility = if (accountEnabled.isChecked) View.VISIBLE else View.GONE
        legacyCosts.visibility = if (accountEnabled.isChecked) View.GONE else View.VISIBLE
    }


    override fun onPause() {
        // onPause can run before the form exists, so nothing is persisted until setup has assigned
        // it.
        if (::accountForm.isInitialized) {
            accountForm.persist()
            getSharedPreferences("rasad_backtest_account", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", accountEnabled.isChecked)
                .putString("tick", tickInput.text.toString())
                .putString("spread", spreadInput.text.toString())
                .putString("cost_r", costInput.text.toString())
                .putInt("timeframe_minutes", MarketTimeframe.supported[timeframeInput.selectedItemPosition])
                .apply()
        }
        super.onPause()
    }

    /**
     * cancel(true) interrupts a running job; error() then shows the stopped message instead of a
     * failure.
     */
    override fun onDestroy() { task?.cancel(true); executor.shutdownNow(); super.onDestroy() }

    // Converts Persian and Arabic-Indic digits (and the Arabic decimal separator) to ASCII.
    private fun normalized(value: String) = value.map { ch ->
        when (ch) {
            in '\u06f0'..'\u06f9' -> ('0'.code + ch.code - '\u06f0'.code).toChar()
            in '\u0660'..'\u0669' -> ('0'.code + ch.code - '\u0660'.code).toChar()
            '\u066b' -> '.'
            else -> ch
        }
    }.joinToString("").trim()

    private fun dates(): Pair<Long, Long> {
        val start = LocalDate.parse(normalized(startInput.text.toString()), dateFmt).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // The end date is inclusive, so the range runs to the next UTC midnight, exclusive;
        // 2024-01-01 to 2024-01-01 spans 86,400,000 ms.
        val end = LocalDate.parse(normalized(endInput.text.toString()), dateFmt).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // Equal start and end dates still pass, because the end was pushed one day forward; only
        // an end date before the start throws.
        require(start < end) { "تاریخ شروع باید قبل از پایان باشد" }
        return start to end
    }

    private fun preset(year: Boolean) {
        // Presets end on the last candle's UTC date, or today in UTC when nothing is selected.
        val end = selected?.let { Instant.ofEpochMilli(it.lastMs).atOffset(ZoneOffset.UTC).toLocalDate() }
            ?: LocalDate.now(ZoneOffset.UTC)
        endInput.setText(end.toString())
        startInput.setText((if (year) end.minusYears(1) else end.minusMonths(1)).toString())
    }

    private fun refresh(selectId: String? = selected?.id) {
        items = HistoryStore.list(getArchive())
        val labels = if (items.isEmpty()) listOf("آرشیوی موجود نیست") else items.map {
            "${it.name} · ${it.count} کندل"
        }
        datasets.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {}.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        datasets.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With no archives the list shows one placeholder label, so position 0 maps to
                // null here.
                selected = items.getOrNull(position)
                accountForm.selectHistory(selected)
                val m = selected
                availability.text = m?.let {
                    "${it.count} کندل M1 · ${"%.1f".format(Locale.US, it.file.length() / 1048576.0)} MB\n" +
                        "${dateTimeFmt.format(Instant.ofEpochMilli(it.firstMs))} ← ${dateTimeFmt.format(Instant.ofEpochMilli(it.lastMs))} UTC\n" +
                        "${it.source}\nفاصله‌های داده: ${it.gaps} · کندل باز حذف‌شده: ${it.ignoredOpen} · اختلاف ساعت فایل: ${it.offsetMinutes} دقیقه"
                } ?: "ابتدا یک فایل وارد کنید یا تاریخچه را دریافت کنید."
            }
        }
        // Reselects the previous dataset after reload; if its id is gone, the spinner's own
        // selection stays.
        val index = items.indexOfFirst { it.id == selectId }
        if (index >= 0) datasets.setSelection(index)
    }

    private fun work(message: String, job: () -> Unit) {
        if (busy) {
            Toast.makeText(this, "عملیات قبلی هنوز در حال اجراست", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        state.text = message
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        task = executor.submit {
            // Errors are shown only while the activity is alive, but busy is always cleared so a
            // new job can start.
            try { job() } catch (e: Exception) { ui { if (!isFinishing && !isDestroyed) error(e) } }
            finally { ui { busy = false; if (!isDestroyed) progress.visibility = View.GONE } }
        }
    }
    private fun error(e: Exception) {
        state.text = if (e is InterruptedException || e is InterruptedIOException || Thread.currentThread().isInterrupted)
            "عملیات متوقف شد؛ آرشیوهای قبلی محفوظ‌اند"
        else "انجام نشد: ${e.message?.take(240) ?: e.javaClass.simpleName}"; state.setTextColor(gold)
    }

    private fun updateProgress(value: Int, message: String) = ui {
        if (!isDestroyed) { progress.isIndeterminate = false; progress.progress = value.coerceIn(0, 100); state.text = message }
    }

}
