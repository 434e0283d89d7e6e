/*
 * Shows a right-to-left screen for choosing a market price source from a fixed list and reading
 * each source's status and description. onCreate builds the static header and a spinner,
 * preselecting the source implied by stored preferences. The spinner's selection listener calls
 * show, which rebuilds the details panel for the chosen entry each time. The main button on that
 * panel does one of three things: it returns to MainActivity with the source id, opens
 * GoldPricesActivity, or opens the source's website through open.
 */
package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

class DataSourcesActivity : Activity() {
    /**
     * id is matched against stored preferences and drives the branching in show. label fills the
     * spinner and the panel heading, state is the colored status line, and action is the main
     * button text. An empty website means no extra site button is added.
     */
    private data class Source(val id: String, val label: String, val state: String, val description: String, val action: String, val website: String = "")

    /**
     * Palette shared by every view here; bg also serves as the text color on accent buttons so
     * dark text sits on the teal fill.
     */
    private val bg = Color.rgb(9, 18, 31)
    private val panel = Color.rgb(17, 31, 47)
    private val ink = Color.rgb(236, 244, 248)
    private val muted = Color.rgb(148, 170, 188)
    private val teal = Color.rgb(85, 226, 178)
    private val gold = Color.rgb(243, 189, 104)
    /**
     * Assigned in onCreate before the selection listener is attached; show writes into it, so
     * running show earlier would throw because the property is still uninitialized.
     */
    private lateinit var details: LinearLayout

    /**
     * List order matters: spinner positions index straight into this list, and index 0 is the
     * fallback when the stored id matches no entry.
     */
    private val sources = listOf(
        Source(
            "nobitex", "نوبیتکس", "اتصال مستقیم · رمزارز و توکن طلا",
            "قیمت و تاریخچه از خود نوبیتکس خوانده می‌شود. فهرست نمادها جست‌وجو دارد و می‌توانید تا ۱۰ نماد را هم‌زمان رصد کنید. بازارهای تتر و تومان موجودند. XAUT و PAXG توکن طلا هستند؛ نرخ طلای ۱۸ عیار یا XAUUSD بروکر نیستند.",
            "اتصال به نوبیتکس", "https://nobitex.ir"
        ),
        Source(
            "trendo", "ترندو · XAUUSD",
            "اتصال مستقیم به منبع ترندو",
            "قیمت اونس طلا XAUUSD و نمادهای قابل دریافت، از سرویس عمومی ترندو خوانده می‌شود. این انتخاب به متاتریدر یا نرخ بروکر دیگری تغییر نمی‌کند. زمان دریافت گوشی با زمان رویداد منبع یکی نیست؛ اگر زمان منبع موجود نباشد، همین موضوع روی بازار نشان داده می‌شود. دسترسی شبکه و تاریخچه موجود منبع، طول بک‌تست را تعیین می‌کند.",
            "اتصال به ترندو · XAUUSD", "https://trendo.com/fa/"
        ),
        Source(
            "mt5", "بروکر متاتریدر ۵",
            "نیازمند موتور ویندوز و ترمینال بروکر",
            "نرخ و کندل از ترمینال متاتریدر ۵ متصل به موتور شما می‌آید. نشانی موتور و کد اتصال را وارد کنید. فقط نمادهای واقعی همان بروکر نشان داده می‌شوند؛ نام بروکر یا منبع به ترندو تغییر داده نمی‌شود.",
            "تنظیم اتصال موتور", ""
        ),
        Source(
            "tala", "طلای ۱۸ عیار ایران",
            "قیمت مرجع · نیازمند کلید وب‌سرویس طلا",
            "این بخش از وب‌سرویس رسمی طلا نرخ مرجع طلای ۱۸ عیار را می‌خواند و به کلید دسترسی شما نیاز دارد. نرخ با زمان اعلام منبع نمایش داده می‌شود. این اتصال فعلاً تاریخچه کندل، سیگنال یا بک‌تست ندارد و صرافی معاملاتی نیست. برای توکن‌های طلا، منبع نوبیتکس در دسترس است.",
            "بازکردن قیمت طلای ۱۸ عیار", "https://api.tala.ir/document"
        ),
        Source(
            "tradingview", "تریدینگ‌ویو",
            "مشاهده در وب · دریافت داده در اپ فعال نیست",
            "تریدینگ‌ویو API عمومی برای دریافت داده بازار و مقدار اندیکاتورها ارائه نمی‌کند. بازکردن نمودار وب، داده‌ای به موتور استراتژی رصد منتقل نمی‌کند. تا مسیر مجاز و قابل استفاده‌ای برای دریافت داده وجود نداشته باشد، این گزینه منبع سیگنال یا بک‌تست برنامه نمی‌شود.",
            "بازکردن تریدینگ‌ویو", "https://www.tradingview.com"
        ),
        Source(
            "gocharting", "گوچارتینگ",
            "مشاهده در وب · اتصال داده نیازمند دسترسی تجاری",
            "برای واردکردن داده از گوچارتینگ باید دسترسی و مستندات API مجاز آن سرویس فراهم شود. در این نسخه اتصال داده گوچارتینگ فعال نیست. بازکردن سایت فقط نمودار آن سرویس را نمایش می‌دهد؛ نرخ آن با منبع دیگری جایگزین نمی‌شود.",
            "بازکردن گوچارتینگ", "https://gocharting.com/developers"
        ),
        Source(
            "binance", "بایننس",
            "اتصال مستقیم · وابسته به دسترسی منطقه",
            "قیمت و کندل بازار نقدی بایننس دریافت می‌شود. این منبع ممکن است برای برخی کشورها یا شبکه‌ها خطای محدودیت منطقه بدهد. در صورت خطا، منبع دیگری پنهانی انتخاب نمی‌شود؛ می‌توانید نوبیتکس یا ترندو را خودتان انتخاب کنید.",
            "اتصال به بایننس", "https://www.binance.com"
        )
    )

    /**
     * Converts dp to pixels with rounding; for example, 14 at density 2.625 is 36.75, which rounds
     * to 37.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Builds a right-aligned TextView with dp(5) of extra line spacing; bold keeps the current
     * typeface family and only changes its style.
     */
    private fun text(value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.RIGHT
            setLineSpacing(dp(5).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun space(parent: LinearLayout, height: Int = 12) {
        // A 1-pixel-wide blank view used purely as a vertical gap whose height is given in dp.
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * A styled, focusable TextView acting as a button: accent gives a teal fill with bg-colored
     * text, and otherwise a panel fill with ink text. The label is reused as contentDescription.
     */
    private fun button(value: String, accent: Boolean = false, action: () -> Unit) =
        text(value, 15f, if (accent) bg else ink, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(14), dp(12), dp(14))
            background = GradientDrawable().apply {
                setColor(if (accent) teal else panel)
                cornerRadius = dp(14).toFloat()
            }
            isFocusable = true
            contentDescription = value
            setOnClickListener { action() }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // RTL direction makes child placement follow right-to-left order, matching the Persian
            // text.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(bg)
            setPadding(dp(18), dp(14), dp(18), dp(14))
        }
        root.addView(button("بازگشت به بازار") { finish() })
        space(root)
        root.addView(text("انتخاب منبع قیمت", 24f, ink, true))
        space(root, 8)
        root.addView(text("وضعیت دسترسی هر منبع را قبل از اتصال ببینید.", 13f, muted))
        space(root)
        val prefs = getSharedPreferences("rasad", MODE_PRIVATE)
        // Engine feed mode always maps to mt5, whatever direct_provider holds; otherwise the
        // stored direct provider is used, defaulting to nobitex when the key is absent.
        val current = if (prefs.getString("feed_mode", "direct") == "engine") "mt5"
            else prefs.getString("direct_provider", "nobitex")
        val picker = Spinner(this)
        val labels = sources.map { it.label }
        // Overrides recolor the stock spinner rows for the dark theme; the casts depend on the
        // stock layout's root view being a TextView.
        picker.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(ink); textSize = 16f
                }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getDropDownView(position, convertView, parent) as TextView).apply {
                    setTextColor(ink); setBackgroundColor(panel)
                    setPadding(dp(14), dp(15), dp(14), dp(15)); textSize = 16f
                }
        }
        root.addView(picker, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
        space(root)
        details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        // A height of 0 with weight 1 lets the scrolling details area take the leftover vertical
        // space while the header stays fixed.
        root.addView(ScrollView(this).apply { addView(details) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        picker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The position maps directly into sources because labels was built from the same list
            // in the same order.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = show(sources[position])
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The listener is attached first so this selection leads to show for the current source; a
        // missing id gives -1, which is raised to 0.
        picker.setSelection(sources.indexOfFirst { it.id == current }.coerceAtLeast(0))
        setContentView(root)
    }

    private fun show(source: Source) {
        // Clears the previous source's views, so repeated selections never stack panels.
        details.removeAllViews()
        details.addView(text(source.label, 22f, ink, true))
        space(details, 10)
        // Reference-only sources get a gold status line and a non-accent main button; the rest get
        // teal and an accent button.
        val reference = listOf("tradingview", "gocharting", "tala").contains(source.id)
        details.addView(text(source.state, 15f, if (reference) gold else teal, true))
        space(details, 12)
        details.addView(text(source.description, 15f, muted))
        space(details, 20)
        details.addView(button(source.action, !reference) {
            when (source.id) {
                "nobitex", "trendo", "binance", "mt5" -> {
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .putExtra("configure_source", source.id)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
                "tala" -> startActivity(Intent(this, GoldPricesActivity::class.java))
                else -> open(source.website)
            }
        })
        // Adds a separate site button only when a website exists and the main button does not
        // already open it. That covers nobitex, trendo, tala and binance; mt5 has no website.
        if (source.website.isNotBlank() && source.id !in listOf("tradingview", "gocharting")) {
            space(details, 12)
            details.addView(button("سایت یا راهنمای رسمی منبع") { open(source.website) })
        }
        space(details, 18)
        details.addView(text("منبع فعال بازار فقط با دکمه اتصال تغییر می‌کند. بازکردن سایت‌ها یا مشاهده نرخ مرجع، منبع فعال را تغییر نمی‌دهد.", 12f, muted))
    }

    /**
     * Opens the URL in an external viewer; if starting it throws, for example because no app
     * handles the link, a long toast is shown instead of crashing.
     */
    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "مرورگر برای بازکردن این نشانی در دسترس نیست", Toast.LENGTH_LONG).show()
        }
    }
}
