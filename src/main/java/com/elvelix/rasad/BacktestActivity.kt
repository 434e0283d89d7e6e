package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt

class BacktestActivity : Activity() {
    private lateinit var accountEnabled: CheckBox
    private lateinit var accountForm: AccountSettingsForm
    private var busy = false
    private var selected: HistoryMeta? = null
    private var report: BtReport? = null
    private var exportFile: File? = null
    private var task: Future<*>? = null
    private lateinit var availability: TextView
    private lateinit var state: TextView
    private lateinit var nameInput: EditText
    private lateinit var spreadInput: EditText
    private lateinit var costInput: EditText
    private lateinit var tickInput: EditText
    private lateinit var startInput: EditText
    private lateinit var endInput: EditText
    private lateinit var datasets: Spinner
    private lateinit var timeframeInput: Spinner
    private lateinit var progress: ProgressBar
    private lateinit var mainScroll: ScrollView
    private lateinit var resultBox: LinearLayout
    private lateinit var root: LinearLayout
    private var csvOffset = 0
    private var reportPage = 0

    private val bg = Color.rgb(9, 18, 31)
    val panel = Color.rgb(17, 31, 47)
    val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    /**
     * One worker thread, so background jobs run one at a time in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Insertion order is kept, so strategies come back in the order they were added.
     */
    private val strategies = LinkedHashMap<String, CheckBox>()
    private var items: List<HistoryMeta> = emptyList()
    private val dateFmt: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * The UTC zone makes times render the same on every device, and lets the formatter handle an
     * Instant, which has no zone of its own.
     */
    private val dateTimeFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    /**
     * mkdirs() runs on every call, so the folder is recreated if it was deleted; an existing
     * folder is left as is.
     */
    private fun getArchive() = File(filesDir, "offline-history").apply { mkdirs() }
    private fun getReports() = File(getArchive(), "reports").apply { mkdirs() }
    private fun getAccountReports() = File(getArchive(), "account-reports").apply { mkdirs() }

    /**
     * Posts to the main thread and drops the block once the activity is finishing or destroyed, so
     * work finishing late on the executor never touches views that are gone.
     */
    private fun ui(block: () -> Unit) = runOnUiThread {
        if (!isFinishing && !isDestroyed) block()
    }

    /**
     * Rounds to whole pixels, e.g. density 2.625 × 14 = 36.75 → 37 px.
     */
    private fun dp(value: Int) = (resources.displayMetrics.density * value).roundToInt()

    private fun col() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    private fun label(value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(3).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun gap(parent: LinearLayout, value: Int = 10) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(value)))
    }

    private fun card(): LinearLayout {
        val content = col().apply {
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = shape(panel)
        }
        // Appends to root, so root must be set before any card is built. -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        root.addView(content, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        return content
    }

    private fun action(parent: LinearLayout, title: String, primary: Boolean = false, block: () -> Unit) {
        val button = label(title, 14f, if (primary) bg else ink, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(9), dp(12), dp(9), dp(12))
            background = shape(if (primary) teal else Color.rgb(31, 48, 65))
            setOnClickListener { block() }
            isFocusable = true
        }
        parent.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
    }

    private fun edit(parent: LinearLayout, caption: String, value: String, number: Boolean = false): EditText {
        parent.addView(label(caption, 12f, muted))
        val input = EditText(this).apply {
            setText(value)
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 15f
            isSingleLine = true
            // Inputs stay left-aligned and left-to-right inside the RTL layout, so numbers and
            // dates read in their usual order.
            gravity = Gravity.LEFT
            textDirection = View.TEXT_DIRECTION_LTR
            inputType = if (number) {
                // Signed decimal allows negative and fractional values.
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }
        parent.addView(input, LinearLayout.LayoutParams(-1, -2))
        gap(parent, 5)
        return input
    }
}
