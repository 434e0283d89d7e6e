package com.elvelix.rasad

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

class BacktestActivity : android.app.Activity() {
    private lateinit var mainScroll: android.widget.ScrollView
    private lateinit var timeframeInput: android.widget.Spinner
    private lateinit var accountForm: AccountSettingsForm
    private lateinit var accountEnabled: CheckBox
    private val teal = android.graphics.Color.rgb(85, 226, 178)
    private val gold = android.graphics.Color.rgb(243, 189, 104)
    private lateinit var state: TextView
    private lateinit var resultBox: LinearLayout
    private var report: BtReport? = null
    private var selected: HistoryMeta? = null
    private lateinit var tickInput: android.widget.EditText
    private lateinit var spreadInput: android.widget.EditText
    private lateinit var costInput: android.widget.EditText
    private val strategies = LinkedHashMap<String, CheckBox>()

    private fun downloadProgress(start: Long, end: Long, source: String, crypto: String, time: Long) {
        // Share of the requested span reached, e.g. start 0, end 200, time 50 gives 25.
        val progress = ((time - start) * 100 / (end - start)).toInt()
        updateProgress(progress, "دریافت از $source · $crypto · $progress٪")
    }

    // Asks the engine to prepare the history, polls the job until it completes, then imports the candles into the archive.
    private fun downloadFromEngine(key: String, start: Long, end: Long, base: String, token: String) {
        val body = JSONObject().put("key", key).put("start_ms", start).put("end_ms", end)
        val job = JSONObject(request("$base/api/history/download", token, body.toString()))
        val id = job.getString("job_id")
        var complete = false
        while (!complete) {
            // InterruptedIOException is an IOException, so a cancelled poll goes through the same
            // failure path as a network error.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("متوقف شد")
            val status = JSONObject(request("$base/api/history/jobs?id=${URLEncoder.encode(id, "UTF-8")}", token))
            when (status.optString("status")) {
                "complete" -> complete = true
                "error" -> throw IOException(status.optString("error", "دریافت تاریخچه ناموفق بود"))
            }
            updateProgress(status.optInt("progress", 0), "دریافت موتور · ${status.optInt("progress", 0)}٪")
            // Sleeps only while unfinished, so a complete status goes straight to the import.
            if (!complete) Thread.sleep(1000L)
        }
        val connection = URL("$base/api/history/candles?key=${URLEncoder.encode(key, "UTF-8")}&start_ms=$start&end_ms=$end").openConnection() as HttpURLConnection
        val meta = try {
            // With redirects off, a 3xx comes back as the response code and fails the 200 check
            // below.
            connection.connectTimeout = 20_000; connection.readTimeout = 60_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Only exactly 200 is accepted here, while request accepts the whole 2xx range.
            if (connection.responseCode != 200) throw IOException("خواندن آرشیو موتور HTTP ${connection.responseCode}")
            // The label takes the key's text after its first ':', e.g. "x:BTCUSDT" gives "BTCUSDT
            // · M1"; a key without ':' is used whole.
            connection.inputStream.use { HistoryStore.importCsv(getArchive(), it, "${key.substringAfter(':')} · M1", "موتور $key، زمان UTC") }
        } finally { connection.disconnect() }
        ui {
            refresh(meta.id)
            state.text = "${meta.count} کندل از موتور روی گوشی ذخیره شد. حالا قطع اینترنت مانع بک‌تست نمی‌شود."
            state.setTextColor(teal)
        }
    }

    private fun request(address: String, token: String, body: String? = null): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000; connection.readTimeout = 60_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // A body turns the call into a JSON POST; without one it stays a GET.
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // errorStream may be null; the server message is cut to 160 characters.
            if (connection.responseCode !in 200..299) throw IOException("موتور HTTP ${connection.responseCode}: ${connection.errorStream?.bufferedReader()?.use { it.readText().take(160) }.orEmpty()}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    private fun runTest() {
        val meta = selected ?: return error(IllegalArgumentException("ابتدا آرشیو کندل را انتخاب کنید"))
        val settings = try {
            val (start, end) = dates()
            val selectedStrategies = strategies.filterValues { it.isChecked }.keys.toSet()
            require(selectedStrategies.isNotEmpty()) { "حداقل یک روش را انتخاب کنید" }
            val minStep = normalized(tickInput.text.toString()).toDouble()
            val spreadPrice = normalized(spreadInput.text.toString()).toDouble()
            // In account mode commission is forced to zero and the cost field is not parsed.
            val commission = if (accountEnabled.isChecked) 0.0 else normalized(costInput.text.toString()).toDouble()
            // NaN already fails the range checks, but "Infinity" parses and passes them, so
            // isFinite is what rejects it.
            require(minStep > 0 && spreadPrice >= 0 && commission >= 0 && listOf(minStep, spreadPrice, commission).all(Double::isFinite)) { "مقادیر قیمت و هزینه معتبر نیستند" }
            require(end > meta.firstMs && start <= meta.lastMs) { "بازه انتخابی با آرشیو هم‌پوشانی ندارد" }
            val timeframe = MarketTimeframe.supported[timeframeInput.selectedItemPosition]
            BtSettings(selectedStrategies, minStep, spreadPrice, commission, start, end, timeframe)
        } catch (error: Exception) { return error(error) }
        if (accountEnabled.isChecked) {
            val setup = try { accountForm.read() } catch (error: Exception) { return error(error) }
            // Settings are saved only after read() succeeds.
            accountForm.persist()
            // Timestamp plus six UUID characters keeps names distinct when two runs start in the
            // same millisecond.
            val outputFile = File(getAccountReports(), "account-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}")
            work("شبیه‌سازی حساب، حجم ورود و مارجین با سرمایه ${number(setup.initialCapital)} ${setup.currency}…") {
                val result = AccountBacktestEngine.run(meta, settings, setup, outputFile) { done ->
                    val progress = ((done - settings.startMs) * 100 / (settings.endMs - settings.startMs)).toInt()
                    // done can fall outside the requested range, so the shown percentage is
                    // clamped to 0..100.
                    updateProgress(progress, "بک‌تست حساب · ${progress.coerceIn(0, 100)}٪")
                }
                ui {
                    // Clears the plain report so an earlier non-account result is not kept
                    // alongside this one.
                    report = null; renderAccountReport(result)
                    state.text = if (result.complete) "بک‌تست حساب ذخیره شد؛ تمام ارقام شبیه‌سازی هستند" else "گزارش ناقص ذخیره شد؛ ارزش حساب فقط تا آخرین داده معتبر است"
                    state.setTextColor(if (result.complete) teal else gold)
                    // Posted so the scroll runs after the new report has been laid out and
                    // resultBox.top is current.
                    mainScroll.post { mainScroll.smoothScrollTo(0, resultBox.top) }
                }
            }
            return
        }
        val outputFile = File(getReports(), "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.csv")
        work("اجرای آفلاین؛ فقط کندل‌های بسته‌شده و گذشته هر لحظه استفاده می‌شوند…") {
            val result = BacktestEngine.run(meta, settings, outputFile) { done ->
                val progress = ((done - settings.startMs) * 100 / (settings.endMs - settings.startMs)).toInt()
                updateProgress(progress, "بک‌تست · ${progress.coerceIn(0, 100)}٪")
            }
            ui { report = result; renderReport(result); state.text = "بک‌تست ذخیره شد؛ نتایج فقط شبیه‌سازی هستند" }
        }
    }
}
