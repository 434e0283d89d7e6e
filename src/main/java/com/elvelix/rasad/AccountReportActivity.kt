package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.InterruptedIOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.roundToInt

internal class AccountReportActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    private val panel = Color.rgb(17, 31, 47)
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    private val red = Color.rgb(247, 127, 135)
    private val zone = ZoneId.of("Asia/Tehran")
    /**
     * Locale.US keeps ASCII digits in the formatted timestamps.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(zone)
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var root: LinearLayout
    private lateinit var state: TextView
    private lateinit var progress: ProgressBar
    private var scroll: ScrollView? = null

    private var sourceTitle: TextView? = null
    private var summaryBox: LinearLayout? = null
    private var dailyBox: LinearLayout? = null
    private var rowsBox: LinearLayout? = null
    private var viewInput: Spinner? = null
    private var strategyInput: Spinner? = null
    private var dateInput: EditText? = null
    private var allDates: CheckBox? = null

    private var choices: List<Pair<File, String>> = emptyList()
    private var report: AccountReport? = null
    private var strategies: List<String> = listOf("همه استراتژی‌ها")
    private var filter = Filter(null, null, false)
    private var page = 0
    private var busy = false
    private var task: Future<*>? = null
    private var restored: Bundle? = null
    private var exportFile: File? = null

    private fun dp(n: Int) = (n * resources.displayMetrics.density).roundToInt()

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    private fun label(text: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun gap(parent: LinearLayout, height: Int = 8) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun card(parent: LinearLayout) = column().apply {
        background = shape(panel)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    private fun button(
        parent: LinearLayout,
        title: String,
        accent: Boolean = false,
        click: () -> Unit,
    ) = label(
        title,
        14f,
        if (accent) bg else ink,
        true,
    ).apply {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(12), dp(10), dp(12))
        background = shape(if (accent) teal else Color.rgb(31, 48, 65))
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
        parent.addView(
            this,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )
    }

    // Spinner adapter whose rows use the dark theme colors
    private fun adapter(values: List<String>) =
        object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                style(super.getView(position, convertView, parent))

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                style(super.getDropDownView(position, convertView, parent)).apply { setBackgroundColor(panel) }

            private fun style(view: View): View {
                (view as? TextView)?.apply {
                    setTextColor(ink)
                    gravity = Gravity.RIGHT
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                }
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun spinner(parent: LinearLayout, title: String, values: List<String>): Spinner {
        parent.addView(label(title, 12f, muted))
        val input = Spinner(this)
        input.adapter = adapter(values)
        input.popupBackgroundDrawable = shape(panel)
        parent.addView(input, LinearLayout.LayoutParams(-1, dp(48)))
        return input
    }

    // Converts Persian and Arabic-Indic digits to ASCII digits and trims the result
    private fun normalize(value: String): String {
        val digits = value.map { char ->
            when (char) {
                in '۰'..'۹' -> '0' + char.code - 1776
                in '٠'..'٩' -> '0' + char.code - 1632
                else -> char
            }
        }.joinToString("")
        return digits.trim()
    }

    private fun num(value: Double, decimals: Int = 2): String =
        String.format(
            Locale.US,
            "%,.${decimals}f",
            if (abs(value) < 1e-10) 0.0 else value,
        )

    private fun price(value: Double): String =
        String.format(Locale.US, "%.8f", value).trimEnd('0').trimEnd('.')

    private fun signed(value: Double): String =
        if (value > 0) "+${num(value)}" else num(value)

    private fun tint(value: Double): Int =
        when {
            value > 0 -> teal
            value < 0 -> red
            else -> muted
        }

    private fun time(millis: Long): String =
        if (millis > 0) formatter.format(Instant.ofEpochMilli(millis)) else "—"

    private fun day(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    private fun ui(action: () -> Unit) {
        runOnUiThread {
            // Results can arrive after the screen closes; this skips updates to views that are
            // going away.
            if (isFinishing || isDestroyed) return@runOnUiThread
            try {
                action()
            } catch (error: Exception) {
                state.text =
                    "گزارش کامل نمایش داده نشد: ${error.message?.take(240) ?: error.javaClass.simpleName}"
                state.setTextColor(gold)
            }
        }
    }

    private fun work(message: String, operation: () -> Unit) {
        // Only one operation runs at a time, and a second request while busy is ignored rather
        // than queued.
        if (busy) return
        busy = true
        state.text = message
        state.setTextColor(muted)
        progress.visibility = View.VISIBLE
        // The executor has a single thread, so operations never overlap and run in submission
        // order.
        task = executor.submit {
            try {
                operation()
            } catch (error: Exception) {
                ui {
                    state.text =
                        when (error) {
                            is InterruptedException, is InterruptedIOException -> "عملیات متوقف شد"
                            else ->
                                "گزارش خوانده نشد: ${error.message?.take(240) ?: error.javaClass.simpleName}"
                        }
                    state.setTextColor(gold)
                }
            } finally {
                // busy is cleared on the UI thread, where it was also set. If the activity is
                // already finishing, this is skipped and busy stays true.
                ui {
                    busy = false
                    progress.visibility = View.GONE
                }
            }
        }
    }

}
