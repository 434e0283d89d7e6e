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
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AccountReportActivity : Activity() {
    private lateinit var root: LinearLayout; private lateinit var scroll: ScrollView
    private lateinit var sourceTitle: TextView; private lateinit var dateInput: EditText; private lateinit var allDates: CheckBox
    private lateinit var strategyInput: Spinner; private lateinit var viewInput: Spinner; private lateinit var progress: ProgressBar
    private lateinit var state: TextView; private lateinit var summaryBox: LinearLayout; private lateinit var dailyBox: LinearLayout
    private lateinit var rowsBox: LinearLayout
    private var page = 0
    private var report: AccountReport? = null
    private var exportFile: File? = null
    /**
     * Keeps the onCreate state bundle reachable after onCreate returns.
     */
    private var restored: Bundle? = null
    private var task: Future<*>? = null
    private val bg = Color.rgb(9, 18, 31)
    internal val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    /**
     * The default date is today in Tehran time, not the device's own time zone.
     */
    private val zone = ZoneId.of("Asia/Tehran")
    /**
     * A single worker runs submitted jobs one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Starts with one entry, so position 0 always maps to a name when state is saved.
     */
    private var strategies: List<String> = listOf("همه استراتژی‌ها")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); restored = savedInstanceState
        window.statusBarColor = bg; window.navigationBarColor = bg
        root = column().apply { setBackgroundColor(bg); setPadding(dp(16), dp(16), dp(16), dp(24)) }
        scroll = ScrollView(this).apply { addView(root) }; setContentView(scroll)
        button(root, "‹ بازگشت") { finish() }
        gap(root, 14); root.addView(label("حساب سرمایه و مارجین", 25f, ink, true))
        gap(root); root.addView(label("گزارش حساب شبیه‌سازی‌شده در بک‌تست؛ مبالغ این صفحه از حجم، قیمت و هزینه هر معامله محاسبه می‌شوند.", 13f, muted))
        gap(root, 12); val sources = card(root); sourceTitle = label("در حال خواندن اجراهای ذخیره‌شده…", 15f, teal, true); sources.addView(sourceTitle)
        button(sources, "انتخاب بک‌تست ذخیره‌شده") { choose() }
        button(sources, "اجرای بک‌تست با سرمایه") { startActivity(Intent(this, BacktestActivity::class.java)) }
        val filters = card(root); filters.addView(label("روز کاری و فهرست", 17f, teal, true)); gap(filters)
        filters.addView(label("تاریخ میلادی YYYY-MM-DD · ساعت تهران", 12f, muted))
        // Restores the typed date, falling back to today in Tehran. Left-to-right direction keeps
        // the ISO date readable inside the right-to-left Persian layout.
        dateInput = EditText(this).apply { setText(savedInstanceState?.getString("date") ?: LocalDate.now(zone).toString()); setTextColor(ink); textSize=16f; isSingleLine=true; gravity=Gravity.LEFT; textDirection=View.TEXT_DIRECTION_LTR; inputType=InputType.TYPE_CLASS_DATETIME }; filters.addView(dateInput)
        // isChecked is set before the listener is attached, so the listener never sees the
        // restored value. The trailing assignment syncs the date field by hand.
        allDates = CheckBox(this).apply { text="همه روزهای این بک‌تست"; setTextColor(ink); isChecked=savedInstanceState?.getBoolean("all") ?: false; setOnCheckedChangeListener { _, on -> dateInput.isEnabled = !on } }; filters.addView(allDates); dateInput.isEnabled = !allDates.isChecked
        strategyInput = spinner(filters, "استراتژی", strategies); viewInput = spinner(filters, "نوع فهرست", listOf("تمام پوزیشن‌ها و درخواست‌های ورود", "رویدادهای مالی و خروج‌های جزئی")); viewInput.setSelection(savedInstanceState?.getInt("events") ?: 0)
        filters.addView(label("نتیجه نهایی هر پوزیشن در روز بسته‌شدن آن جمع می‌شود؛ جریان نقدیِ کارمزد، خروج جزئی و نگهداری جداگانه در روز رخداد نمایش داده می‌شود. روز کاری از ۰۰:۰۰ تا ۲۴:۰۰ تهران است. موجودی و اکوئیتی برای کل حساب مشترک هستند؛ فیلتر استراتژی فقط سود و ضرر تفکیکی و فهرست ردیف‌ها را تغییر می‌دهد.", 12f, muted))
        button(filters, "نمایش گزارش", true) { apply() }
        // A width of -1 is MATCH_PARENT. The bar stays hidden until something makes it visible.
        state = label("", 13f, muted); root.addView(state); progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate=true; visibility=View.GONE }; root.addView(progress, LinearLayout.LayoutParams(-1, dp(12))); gap(root)
        summaryBox = column(); root.addView(summaryBox); dailyBox = column(); root.addView(dailyBox)
        button(root, "خروجی کامل CSV: پوزیشن‌ها، رویدادها، حساب یا روزانه") { askExport() }
        gap(root, 14); rowsBox = column(); root.addView(rowsBox); loadChoices()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // The strategy is saved by name. An out-of-range or invalid position (-1) saves null. The
        // path is null when no report is loaded.
        out.putString("path", report?.summaryFile?.absolutePath); out.putString("date", dateInput.text.toString()); out.putBoolean("all", allDates.isChecked); out.putString("strategy", strategies.getOrNull(strategyInput.selectedItemPosition)); out.putInt("events", viewInput.selectedItemPosition); out.putInt("page", page); out.putString("export", exportFile?.absolutePath); super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        // cancel(true) interrupts the running job, and shutdownNow drops any queued ones.
        task?.cancel(true); executor.shutdownNow(); super.onDestroy()
    }
}
