/*
 * Shows the saved report of one paper-trading account and lets the user switch accounts, pause the
 * active one or be sent into setup. Store reads and the controller stop run one at a time on a
 * background executor, and their results are posted back to the main thread through ui. runWork
 * counts jobs in flight, and busy stays true until every queued job has finished. The setup dialog
 * waits for busy to clear. While the screen is resumed, a 60-second tick reloads the report
 * quietly.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Executors
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private val muted = Color.rgb(148, 170, 188)
    private val red = Color.rgb(247, 127, 135)

    /**
     * Bound to the main looper, so tick and everything it calls run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs jobs in the order they were queued, so a later refresh always finishes
     * after an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var state: TextView
    private lateinit var summaryBox: LinearLayout
    private lateinit var dailyBox: LinearLayout
    private lateinit var rowsBox: LinearLayout
    private lateinit var dateInput: EditText
    private lateinit var allDates: CheckBox
    private lateinit var strategyInput: Spinner
    private lateinit var viewInput: Spinner

    private var startIfEmpty = false
    private var setupPending = false
    private var setupShown = false
    private var resumed = false
    private var busy = false
    /**
     * Changed only on the UI thread. For example, with two jobs queued, the first to finish brings
     * this to 1 and busy stays true.
     */
    private var pendingJobs = 0
    private var loaded: JSONObject? = null
    private var exportFile: File? = null
    private var method: String? = null
    private var eventsMode = false
    private var day: LocalDate? = null
    private var choices: List<JSONObject> = emptyList()
    private var selectedId = ""
    private var signalId = ""
    private var signature = ""

    /**
     * Reset to 0 whenever a different account or intent is loaded.
     */
    private var page = 0

    // Periodic quiet refresh while the screen is in the foreground.
    private val tick = object : Runnable {
        // The chain ends once the screen is paused. A quiet refresh is dropped while a job is
        // running, but the next tick is still scheduled.
        override fun run() {
            if (!resumed) return
            refresh(false)
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Posting right away gives an immediate refresh on resume.
        handler.post(tick)
    }

    override fun onPause() {
        resumed = false
        // Removing the pending tick stops a second chain from starting on the next resume, which
        // would double the refresh rate.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Interrupts any running job. Results it posts later are dropped by ui's finishing and
        // destroyed check.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("start_if_empty", startIfEmpty)
        out.putBoolean("setup_pending", setupPending)
        out.putString("account_id", selectedId)
        out.putString("signal_id", signalId)
        out.putInt("page", page)
        out.putString("date", dateInput.text.toString())
        out.putBoolean("all", allDates.isChecked)
        out.putInt("strategy", strategyInput.selectedItemPosition)
        out.putInt("events", viewInput.selectedItemPosition)
        // Stored as null when no export file exists.
        out.putString("export", exportFile?.absolutePath)
        super.onSaveInstanceState(out)
    }

    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        setIntent(next)
        startIfEmpty = next.getBooleanExtra("start_if_empty", false)
        setupPending = next.getBooleanExtra("open_setup", false)
        // Cleared so that a new intent asking for setup can open it again.
        setupShown = false
        selectedId = next.getStringExtra("account_id") ?: ""
        signalId = next.getStringExtra("signal_id") ?: ""
        // Opening a specific signal resets the filters so it is visible.
        if (signalId.isNotBlank()) {
            allDates.isChecked = true
            viewInput.setSelection(0)
            strategyInput.setSelection(0)
        }
        // If the date is invalid, a toast is shown and the previous day, method and eventsMode
        // stay in effect.
        applyFilter()
        page = 0
        signature = ""
        refresh(true)
    }

    /**
     * When skipIfBusy is set and a job is pending, the work is silently dropped. A failure shows
     * its message in red, or a fixed fallback text if there is none.
     */
    private fun runWork(message: String = "", skipIfBusy: Boolean = false, work: () -> Unit) {
        if (skipIfBusy && busy) return
        pendingJobs++
        busy = true
        if (message.isNotBlank()) {
            state.text = message
            state.setTextColor(muted)
        }
        executor.execute {
            try {
                work()
            } catch (e: Exception) {
                ui {
                    state.text = e.message ?: "خواندن یا ذخیره حساب ناموفق بود"
                    state.setTextColor(red)
                }
            } finally {
                // The count drops on the UI thread after work's own ui posts, so setup is checked
                // only after the job's results are applied.
                ui {
                    pendingJobs--
                    busy = pendingJobs > 0
                    maybeOpenSetup()
                }
            }
        }
    }

    /**
     * Runs once no job is pending, so the dialog never opens in the middle of a load. setupShown
     * keeps it from reopening until the next intent.
     */
    private fun maybeOpenSetup() {
        if (setupPending && !busy && !setupShown) {
            setupPending = false
            setupShown = true
            newAccount()
        }
    }

    private fun ui(block: () -> Unit) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                block()
            }
        }
    }

    private fun refresh(force: Boolean) {
        // Captured before the job starts, so a selection made while it is queued does not change
        // which account this job reads.
        val requested = selectedId
        runWork(if (force) "در حال خواندن گزارش ذخیره‌شده…" else "", !force) {
            val accounts = store.accountList()
            // Fall back to the current account, then to the first saved one.
            val id = requested.ifBlank { store.current()?.optString("id").orEmpty().ifBlank { accounts.firstOrNull()?.optString("id").orEmpty() } }
            val report = if (id.isNotBlank()) store.report(id) else null
            ui {
                choices = accounts
                selectedId = id
                loaded = report
                render(force)
                // Asks for setup only when there is no report, the feed is not in demo mode, and
                // at least one market has a positive bid and is fresh and not demo. If the market
                // is not ready, startIfEmpty stays set and a later refresh tries again.
                if (startIfEmpty && report == null && !FeedState.demo && LivePaperReportMath.objects(FeedState.snapshot?.optJSONArray("markets")).any { (it.optJSONObject("quote")?.optDouble("bid", 0.0) ?: 0.0) > 0.0 && it.optBoolean("fresh") && !it.optBoolean("demo") }) {
                    startIfEmpty = false
                    setupPending = true
                } else if (report != null) {
                    startIfEmpty = false
                }
            }
        }
    }

    private fun applyFilter(): Boolean {
        return try {
            day = if (allDates.isChecked) null else LocalDate.parse(normalize(dateInput.text.toString()))
            // Position 0 gives index -1, so method is null. Position 2 selects strategies[1].
            method = LivePaperReportMath.strategies.getOrNull(strategyInput.selectedItemPosition - 1)
            eventsMode = viewInput.selectedItemPosition == 1
            true
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "تاریخ را به شکل 2026-09-26 وارد کنید",
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    private fun chooseAccount() {
        // Ignored while a job is pending, so the list cannot be stale.
        if (busy) return
        if (choices.isEmpty()) {
            Toast.makeText(this, "هنوز حسابی ایجاد نشده است", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = choices.map { accountName(it) }
        AlertDialog.Builder(this)
            .setTitle("حساب‌های ذخیره‌شده")
            .setItems(labels.toTypedArray()) { _, which ->
                selectedId = choices[which].optString("id")
                // Clearing the signal drops the focus set by an intent.
                signalId = ""
                page = 0
                signature = ""
                refresh(true)
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    private fun pauseAccount() {
        val report = loaded ?: return
        val account = report.optJSONObject("account") ?: return
        // Only an ACTIVE account can be paused. Any other state returns without a dialog.
        if (account.optString("state") != "ACTIVE") return
        AlertDialog.Builder(this)
            .setTitle("توقف حساب تمرینی")
            .setMessage("ورود تازه متوقف می‌شود. پوزیشن باز با آخرین قیمت معتبر نگه داشته می‌شود و نتیجه ادامه آن نامشخص خواهد بود؛ سود یا ضرر خروج ساخته نمی‌شود. برای ادامه، حساب جدید بسازید.")
            .setNegativeButton("انصراف", null)
            .setPositiveButton("توقف و حفظ سوابق") { _, _ ->
                runWork("در حال توقف…") {
                    LivePaperController.stop(applicationContext)
                    // selectedId is read on the worker thread when the job runs, after the stop
                    // has finished.
                    val report = store.report(selectedId)
                    ui {
                        loaded = report
                        signature = ""
                        render(true)
                    }
                }
            }
            .show()
    }

    private fun render(force: Boolean) {
        try {
            renderAccount(force)
        } catch (e: Exception) {
            summaryBox.removeAllViews()
            dailyBox.removeAllViews()
            rowsBox.removeAllViews()
            signature = ""
            state.text = "خواندن گزارش کامل نشد: ${e.message ?: "داده حساب معتبر نیست"}"
            state.setTextColor(red)
        }
    }

}
