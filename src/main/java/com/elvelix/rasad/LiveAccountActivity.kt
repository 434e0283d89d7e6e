/*
 * A single Android activity that builds its whole screen in code, with no layout XML, and lays
 * every column out right-to-left. Fields hold the palette, which page and mode are shown, what is
 * selected, and references to the views that later updates fill in. A main-thread handler drives a
 * two-second refresh loop, and a single-thread executor runs background work one task at a time.
 * Small builder helpers convert dp to pixels, make rounded backgrounds, labels, spacers, cards,
 * buttons and styled spinners; each helper adds the view it builds to the parent it is given.
 */
package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONObject

class LiveAccountActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    private val panel = Color.rgb(17, 31, 47)
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val red = Color.rgb(247, 127, 135)
    private val gold = Color.rgb(243, 189, 104)

    /**
     * Runnables posted here run on the UI thread, so the tick can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread means submitted jobs run one after another, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Built on first access with the application context, which lives longer than this activity.
     */
    private val store by lazy { LivePaperStore(applicationContext) }

    /**
     * The zone is attached because an Instant carries no calendar fields until it has one, and
     * this pattern needs date and time fields.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
        .withZone(LivePaperReportMath.zone)
    private var page = 0
    private lateinit var method: String
    private var startIfEmpty = false
    private var accountDetails = false
    private var eventsMode = false
    private var busy = false
    private var resumed = false
    private var setupPending = false
    private var setupShown = false
    private var selectedId = ""
    private var signalId = ""
    private var signature = ""

    private var root: LinearLayout? = null
    private var sourceTitle: TextView? = null
    private var summaryBox: LinearLayout? = null
    private var rowsBox: LinearLayout? = null
    private var dailyBox: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var state: TextView? = null
    private var pauseButton: TextView? = null
    private var exportFile: File? = null
    private var loaded: JSONObject? = null
    private val expandedDaily = mutableSetOf<String>()
    private var choices = emptyList<JSONObject>()
    private var viewInput: Spinner? = null
    private var strategyInput: Spinner? = null
    private var dateInput: EditText? = null
    private var allDates: CheckBox? = null
    private var pendingJobs = 0
    /**
     * Uses the same zone as the formatter, so the starting day matches the dates it prints.
     */
    private var day = LocalDate.now(LivePaperReportMath.zone)

    // Refreshes every two seconds while the activity is resumed.
    private val tick = object : Runnable {
        override fun run() {
            // The next run is scheduled only inside this check, so the loop ends on the first tick
            // after resumed turns false.
            if (resumed) {
                refresh(false)
                handler.postDelayed(this, 2_000)
            }
        }
    }

    /**
     * Multiplies by screen density and rounds; for example 14 dp at density 2.75 is 38.5, which
     * rounds to 39 px.
     */
    private fun dp(value: Int) = (resources.displayMetrics.density * value).roundToInt()

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    private fun label(
        value: String,
        size: Float = 14f,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.RIGHT
        setLineSpacing(dp(3).toFloat(), 1f)
        // Keeps the current font family and only switches it to bold.
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    private fun gap(parent: LinearLayout, height: Int = 8) {
        // A spacer one pixel wide whose height is given in dp.
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun card(parent: LinearLayout) = column().apply {
        background = shape(panel)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        // -1 and -2 mean MATCH_PARENT and WRAP_CONTENT, so the card fills the parent's width and
        // is already attached when returned.
        parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    private fun button(
        parent: LinearLayout,
        value: String,
        primary: Boolean = false,
        action: () -> Unit,
    ) = label(
        value = value,
        size = 14f,
        color = if (primary) bg else ink,
        bold = true,
    ).apply {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(12), dp(10), dp(12))
        // A primary button draws its text in the page background colour on teal, so the text reads
        // dark on a light fill.
        background = shape(if (primary) teal else Color.rgb(31, 48, 65))
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
        parent.addView(
            this,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )
    }

    /**
     * The overrides read straight from the captured list; getItem gives null when the position is
     * out of range.
     */
    private fun adapter(values: List<String>) =
        object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            override fun getCount() = values.size

            override fun getItem(position: Int) = values.getOrNull(position)

            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The closed spinner's row is styled again on every call, since a recycled
                // convertView may come back with other settings.
                return (super.getView(position, convertView, parent) as TextView).apply {
                    text = values.getOrElse(position) { "" }
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    minHeight = (resources.displayMetrics.density * 46).roundToInt()
                    setPadding(
                        (resources.displayMetrics.density * 14).roundToInt(),
                        (resources.displayMetrics.density * 10).roundToInt(),
                        (resources.displayMetrics.density * 14).roundToInt(),
                        (resources.displayMetrics.density * 10).roundToInt(),
                    )
                    setTextColor(ink)
                    textSize = 15f
                    background = GradientDrawable().apply {
                        setColor(panel)
                    }
                }
            }
        }.apply {
            // Open dropdown rows use the platform layout, because getView's styling covers only
            // the closed spinner.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun spinner(
        parent: LinearLayout,
        value: String,
        values: List<String>,
    ) = Spinner(this).apply {
        // The caption is added before the spinner, so it sits above the control in the parent.
        parent.addView(label(value, 12f, muted))
        adapter = adapter(values)
        setPopupBackgroundDrawable(shape(panel))
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }
}
