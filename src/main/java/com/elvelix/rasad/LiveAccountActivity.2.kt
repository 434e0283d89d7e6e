/*
 * Builds, entirely in code, a scrolling report screen for a simulated trading account. The screen
 * has an account card with a collapsible action list, a status line and a summary area, a
 * collapsible filter panel (date, all-days, strategy and list type), daily and row sections, and a
 * CSV export button. Each launch setting is read from the saved Bundle when one exists, and
 * otherwise from the launching Intent. onCreate ends with applyFilter and then a forced refresh.
 */
package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.LocalDate

class LiveAccountActivity : Activity() {
    private val bg = Color.rgb(9, 18, 31)
    val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private lateinit var selectedId: String
    private var startIfEmpty = false
    private var setupPending = false
    private var page = 0
    private var exportFile: File? = null
    private lateinit var signalId: String
    /**
     * Starts as null and is set to an empty string just before a forced refresh when the user
     * applies the filter.
     */
    private var signature: String? = null
    private lateinit var scroll: ScrollView
    private lateinit var root: LinearLayout
    private lateinit var state: TextView
    private lateinit var sourceTitle: TextView
    private lateinit var pauseButton: TextView
    private lateinit var summaryBox: LinearLayout
    private lateinit var allDates: CheckBox
    private lateinit var dateInput: EditText
    private lateinit var strategyInput: Spinner
    private lateinit var viewInput: Spinner
    private lateinit var dailyBox: LinearLayout
    private lateinit var rowsBox: LinearLayout

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        window.statusBarColor = bg; window.navigationBarColor = bg
        // When there is no saved Bundle or no key, the value falls back to the Intent extra. A
        // missing extra becomes "" through orEmpty, so the lateinit field is always set.
        selectedId = saved?.getString("account_id") ?: intent.getStringExtra("account_id").orEmpty()
        signalId = saved?.getString("signal_id") ?: intent.getStringExtra("signal_id").orEmpty()
        // Once a saved Bundle exists, getBoolean returns false for a missing key instead of null,
        // so the Intent extra is never consulted after a restore. The same applies to
        // setupPending.
        startIfEmpty = saved?.getBoolean("start_if_empty") ?: intent.getBooleanExtra("start_if_empty", false)
        setupPending = saved?.getBoolean("setup_pending") ?: intent.getBooleanExtra("open_setup", false)
        // A fresh launch starts at page 0, and a restore with no "page" key also gives 0.
        page = saved?.getInt("page") ?: 0
        // The export file is kept only as a path string and rebuilt into a File here.
        exportFile = saved?.getString("export")?.let(::File)
        root = column().apply { setPadding(dp(16), dp(16), dp(16), dp(32)) }
        scroll = ScrollView(this).apply { setBackgroundColor(bg); isFillViewport = true; addView(root) }
        setContentView(scroll)
        button(root, "‹ بازگشت به بازار") { finish() }
        gap(root, 14)
        root.addView(label("گزارش معاملات فرضی", 25f, ink, true))
        gap(root)
        root.addView(label("خرید و فروش با قیمت زنده شبیه‌سازی می‌شود؛ سفارشی به صرافی ارسال نمی‌شود.", 13f, muted))
        gap(root, 12)

        val account = card(root)
        sourceTitle = label("در حال خواندن حساب…", 15f, teal, true); account.addView(sourceTitle)
        button(account, "تنظیم سرمایه و لات / حساب جدید", true, ::newAccount)
        // Starts hidden, and the button at 72 toggles it between GONE and VISIBLE.
        val accountActions = column().apply { visibility = View.GONE; account.addView(this) }
        button(accountActions, "حساب‌های قبلی", block = ::chooseAccount)
        pauseButton = button(accountActions, "توقف حساب فعال", block = ::pauseAccount)
        button(accountActions, "گزارش بک‌تست") { startActivity(Intent(this, AccountReportActivity::class.java)) }
        button(accountActions, "آرشیو سیگنال‌ها (گزارش قدیمی R)") { startActivity(Intent(this, ReportsActivity::class.java)) }
        button(account, "مدیریت حساب و گزارش‌های دیگر") {
            accountActions.visibility = if (accountActions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        state = label("", 13f, muted); root.addView(state)
        gap(root)
        summaryBox = column(); root.addView(summaryBox)

        val filters = card(root)
        val filterOptions = column().apply { visibility = View.GONE }
        button(filters, "روز گزارش و فیلتر استراتژی") {
            filterOptions.visibility = if (filterOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        filters.addView(filterOptions)
        gap(filterOptions)
        filterOptions.addView(label("تاریخ میلادی YYYY-MM-DD · روز کاری به وقت تهران", 12f, muted))
        dateInput = EditText(this).apply {
            // Defaults to today's date in LivePaperReportMath.zone. LocalDate.toString gives the
            // YYYY-MM-DD form described by the label above.
            setText(saved?.getString("date") ?: LocalDate.now(LivePaperReportMath.zone).toString()); setTextColor(ink)
            isSingleLine = true; gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR
            inputType = InputType.TYPE_CLASS_DATETIME
        }
        filterOptions.addView(dateInput)
        allDates = CheckBox(this).apply {
            text = "تمام روزهای این حساب"; setTextColor(ink)
            // On a fresh launch, the box is checked when a signal id was passed. For example, a
            // non-blank signal_id opens the report across all days.
            isChecked = saved?.getBoolean("all") ?: signalId.isNotBlank()
            setOnCheckedChangeListener { _, on -> dateInput.isEnabled = !on }
        }
        // The listener was attached after isChecked was set, so it did not run for the initial
        // value. This line syncs the date field once.
        filterOptions.addView(allDates); dateInput.isEnabled = !allDates.isChecked
        // Position 0 is the "all" entry, so every spinner index is one more than its index in
        // LivePaperReportMath.strategies.
        strategyInput = spinner(filterOptions, "استراتژی", listOf("همه استراتژی‌ها") + LivePaperReportMath.strategies)
        strategyInput.setSelection(saved?.getInt("strategy") ?: 0)
        viewInput = spinner(filterOptions, "فهرست", listOf(
            "تمام پوزیشن‌ها و درخواست‌های ورود",
            "رویدادهای مالی و خروج جزئی"
        ))
        viewInput.setSelection(saved?.getInt("events") ?: 0)
        button(filterOptions, "نمایش گزارش") {
            // Only when applyFilter returns true does the screen return to the first page, clear
            // the signature, refresh and collapse the panel. Otherwise nothing changes.
            if (applyFilter()) { page = 0; signature = ""; refresh(force = true); filterOptions.visibility = View.GONE }
        }
        // Both boxes are created here but added to root only at 117–118, below the two jump
        // buttons that scroll to them.
        dailyBox = column(); rowsBox = column()
        button(root, "دیدن خرید و فروش‌های ثبت‌شده") {
            // post defers the scroll until after layout, when rowsBox.top has its measured value.
            // The same holds for dailyBox below.
            scroll.post { scroll.smoothScrollTo(0, rowsBox.top) }
        }
        button(root, "سود و ضرر جداگانهٔ استراتژی‌ها") {
            scroll.post { scroll.smoothScrollTo(0, dailyBox.top) }
        }
        gap(root, 12)
        root.addView(dailyBox)
        root.addView(rowsBox)
        button(root, "خروجی CSV تمام ردیف‌های گزارش", block = ::export)
        gap(root, 14)
        // The initial applyFilter result is ignored, so the forced refresh runs either way.
        applyFilter(); refresh(force = true)
    }

}
