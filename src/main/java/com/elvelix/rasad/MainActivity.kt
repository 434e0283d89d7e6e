/*
 * Builds the market screen in code and keeps it in step with the shared FeedState. While the
 * screen is resumed, a one-second tick calls render and refreshLevels. render rewrites the status
 * line every time, but redraws the chart and the visible tab's cards only when a signature of
 * their inputs changes. refreshLevels gathers chart levels from the pinned signal, the snapshot
 * and both paper accounts on a single worker thread. DirectPicker keeps per-provider watch lists
 * as comma-separated preferences and loads catalogues on that same worker, and lastSignature is
 * cleared wherever a redraw must be forced.
 */
package com.elvelix.rasad

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// ── Palette ────────────────────────────────────────────────────────────────
internal val BG = Color.rgb(9, 18, 31)
/**
 * PANEL fills cards and dropdowns, BORDER plain buttons, inactive tabs and the selected card, TEAL
 * accents, buys and fresh quotes, GOLD warnings and stale quotes, RED sells.
 */
internal val PANEL = Color.rgb(17, 31, 47)
internal val BORDER = Color.rgb(34, 53, 71)
internal val INK = Color.rgb(236, 244, 248)
internal val MUTED = Color.rgb(148, 170, 188)
internal val TEAL = Color.rgb(85, 226, 178)
internal val GOLD = Color.rgb(243, 189, 104)
internal val RED = Color.rgb(255, 125, 139)

/**
 * The launcher: the market screen. A title row, the feed's status line, the timeframe and connect
 * controls, the chart of the selected market, and four tabs: the watch list, the signals, the
 * direct source's symbols and the engine settings. FeedState has no listeners, so a one-second
 * tick redraws while the screen is resumed.
 */
class MainActivity : Activity() {
    /** One market of a provider's catalogue; toString is the text searched and put in the box. */
    internal data class MarketChoice(val symbol: String, val label: String, val unit: String) {
        /**
         * For symbol "BTCUSDT" and label "BTC / USDT" this gives "BTCUSDT · BTC / USDT"; a blank
         * or repeated label gives "BTCUSDT" alone.
         */
        override fun toString() = if (label.isBlank() || label == symbol) symbol else "$symbol · $label"
    }

    /** The search box's dropdown: [all] is the catalogue for the picker's provider and quote. */
    internal inner class SearchAdapter : BaseAdapter(), Filterable {
        /**
         * Written on the UI thread by rebuildChoices and read by SearchFilter.performFiltering,
         * which Android runs on a background thread.
         */
        @Volatile var all: List<MarketChoice> = emptyList()
        /**
         * Set only by SearchFilter.publishResults; the picker's item-click handler maps dropdown
         * positions back to choices through this list.
         */
        var filtered: List<MarketChoice> = emptyList()
        private val searchFilter = SearchFilter(this@MainActivity, this)
        override fun getCount() = filtered.size
        override fun getItem(position: Int) = filtered[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getFilter() = searchFilter
        /**
         * Reuses a recycled TextView when one is given, otherwise builds a padded PANEL row, and
         * shows the same string the filter matches.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            ((convertView as? TextView) ?: text("", 15f).apply { setBackgroundColor(PANEL); setPadding(dp(14), dp(12), dp(14), dp(12)) })
                .apply { text = filtered[position].toString() }
    }

    /** The direct source's panel: provider, quote filter, catalogue search and the watch list. */
    internal inner class DirectPicker {
        /**
         * Cleared by a posted runnable at the end of init; DirectPickerInitListener ignores the
         * quote spinner while it is true.
         */
        var initializing = true
        /**
         * The dropdown entry picked by the user, or null. It is cleared when the text is edited
         * away from it, when the provider or quote changes, and after add.
         */
        var selected: MarketChoice? = null
        /**
         * A missing or unknown saved id falls back to nobitex. Because it reads prefs,
         * DirectPicker can only be built after onCreate assigns prefs.
         */
        var provider = prefs.getString("direct_provider", "nobitex").let { if (it in providers) it!! else "nobitex" }
        val providerSpinner = Spinner(this@MainActivity)
        val quote = Spinner(this@MainActivity)
        val search = AutoCompleteTextView(this@MainActivity)
        val adapter = SearchAdapter()
        val view = column()
        private val note = text("", 12f, MUTED)
        private val watch = column()
        /**
         * Keyed by provider id, filled on the worker thread and read on the UI thread. Only
         * successful loads are stored, so a failed provider is requested again on the next
         * rebuild.
         */
        private val catalogs = ConcurrentHashMap<String, List<MarketChoice>>()

        init {
            view.addView(text("منبع مستقیم و نمادها", 18f, INK, true))
            providerSpinner.adapter = TimeframeAdapter(this@MainActivity, providerLabels)
            // provider is always one of providers here, so the index is never -1.
            providerSpinner.setSelection(providers.indexOf(provider))
            providerSpinner.onItemSelectedListener = DirectPickerProviderListener(this)
            view.addView(providerSpinner, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
            quote.adapter = TimeframeAdapter(this@MainActivity, quotes)
            quote.onItemSelectedListener = DirectPickerInitListener(this)
            view.addView(quote, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
            search.hint = "جست‌وجوی نماد، مثلاً BTC"
            search.setTextColor(INK); search.setHintTextColor(MUTED); search.threshold = 1
            search.setDropDownBackgroundDrawable(ColorDrawable(PANEL))
            search.setAdapter(adapter)
            search.addTextChangedListener(DirectPickerSearchWatcher(this))
            // Positions refer to the current filtered list; an out-of-range position leaves
            // selected null.
            search.setOnItemClickListener { _, _, position, _ -> selected = adapter.filtered.getOrNull(position) }
            view.addView(search)
            view.addView(note)
            button(view, "افزودن به فهرست رصد") { add() }
            view.addView(watch)
            button(view, "اتصال به این منبع", accent = true) {
                // The chosen provider becomes the saved direct source before the service is
                // restarted.
                prefs.edit().putString("feed_mode", "direct").putString("direct_provider", provider).apply()
                // Connects to the first watched symbol as "provider:symbol", for example
                // "binance:BTCUSDT". With an empty list it keeps the current selection.
                connectFeed(symbols(provider).firstOrNull()?.let { "$provider:$it" } ?: FeedState.selected)
            }
            // The first rebuild finds no cached catalogue, so it starts loading the saved
            // provider's list.
            rebuildChoices(); renderWatch()
            // Spinners report their first selection after layout; until then changes are not the user's.
            handler.post { initializing = false }
        }

        /** Shows [id]'s panel through the provider spinner's own listener. */
        fun open(id: String) {
            // An unknown id maps to position 0, which is nobitex.
            val position = providers.indexOf(id).coerceAtLeast(0)
            providerSpinner.setSelection(position)
            // setSelection reports its change later, if at all, so the listener is called now to
            // switch at once. The later callback then finds the same provider and does nothing.
            providerSpinner.onItemSelectedListener?.onItemSelected(providerSpinner, null, position, position.toLong())
        }

        fun rebuildChoices() {
            // On a cache miss this shows an empty list and starts a load; the load's success
            // callback calls rebuildChoices again.
            val catalog = catalogs[provider] ?: emptyList<MarketChoice>().also { load(provider) }
            // Quote position 0 means every unit. For example, position 1 keeps only choices whose
            // unit is "USDT".
            val unit = quote.selectedItemPosition.takeIf { it > 0 }?.let(quotes::get)
            adapter.all = catalog.filter { unit == null || it.unit == unit }
            // Refilters with the text already typed so the dropdown matches the new catalogue.
            adapter.filter.filter(search.text)
        }

        private fun load(id: String) {
            // The note stays until the load's callback clears it or replaces it with an error.
            note.text = "در حال دریافت فهرست نمادها…"
            worker.execute {
                val result = runCatching {
                    when (id) {
                        "nobitex" -> NobitexApi.options().values.map { MarketChoice(it.symbol, it.label, it.unit) }.sortedWith(CatalogSymbolComparator())
                        "trendo" -> TrendoApi.options().values.map { MarketChoice(it.symbol, it.label, it.unit) }.sortedWith(CatalogSymbolComparator())
                        else -> binance.map { MarketChoice(it, it.removeSuffix("USDT") + " / USDT", "USDT") }.sortedWith(CatalogSymbolComparator())
                    }
                }
                result.getOrNull()?.let { catalogs[id] = it }
                runOnUiThread {
                    // The user may have switched provider during the load. The catalogue is still
                    // cached, but this provider's note and list are no longer on screen.
                    if (id != provider) return@runOnUiThread
                    note.text = result.exceptionOrNull()?.let { "فهرست نمادها دریافت نشد (${it.message ?: "خطای شبکه"})؛ نماد را کامل تایپ کنید" } ?: ""
                    // The rebuild now finds the cached catalogue, so it does not load again.
                    if (result.isSuccess) rebuildChoices()
                }
            }
        }

        private fun add() {
            // Without a dropdown pick, the typed text is trimmed and upper-cased, so " btcusdt "
            // becomes "BTCUSDT".
            val symbol = selected?.symbol ?: search.text.toString().trim().uppercase(Locale.ROOT)
            val list = symbols(provider)
            // Checks run in order: validity, then duplicates, then the ten-symbol limit.
            val message = when {
                !valid(provider, symbol) -> "نماد «$symbol» برای این منبع معتبر نیست"
                symbol in list -> "این نماد در فهرست هست"
                list.size >= 10 -> "حداکثر ۱۰ نماد را می‌توان هم‌زمان رصد کرد"
                else -> null
            }
            if (message != null) { Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show(); return }
            saveSymbols(provider, list + symbol)
            selected = null; search.setText("", false)
            renderWatch()
        }

        fun renderWatch() {
            // Rebuilt from preferences each time, so the rows always match the saved list.
            watch.removeAllViews()
            val list = symbols(provider)
            // providerLabels is parallel to providers, so the same index names the provider.
            watch.addView(text("فهرست رصد ${providerLabels[providers.indexOf(provider)]}: ${list.size} از ۱۰", 13f, MUTED))
            for (symbol in list) {
                val row = LinearLayout(this@MainActivity).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; gravity = Gravity.CENTER_VERTICAL }
                row.addView(text(symbol, 15f, INK, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Reads the list again on click, so a removal keeps any changes saved since this
                // row was drawn.
                button(row, "حذف") { saveSymbols(provider, symbols(provider) - symbol); renderWatch() }
                watch.addView(row)
            }
        }
    }

    // The order must match the provider spinner's positions and DirectPickerProviderListener's
    // mapping; providerLabels is parallel to it.
    private val providers = listOf("nobitex", "binance", "trendo")
    private val providerLabels = listOf("نوبیتکس", "بایننس", "ترندو")
    // Index 0 is the no-filter entry; other entries are compared with MarketChoice.unit.
    private val quotes = listOf("همه واحدها", "USDT", "تومان", "USD")
    /** Binance has no catalogue call in the app: a short list, and any other symbol can be typed. */
    private val binance = listOf("BTCUSDT", "ETHUSDT", "BNBUSDT", "SOLUSDT", "XRPUSDT", "PAXGUSDT")
    private val handler = Handler(Looper.getMainLooper())
    // Catalogue loads and level lookups share this one thread, so they run one at a time in
    // submission order. onDestroy shuts it down.
    private val worker = Executors.newSingleThreadExecutor()
    // Reposts itself each second on the main thread. onResume starts it and onPause removes it, so
    // it never runs while paused.
    private val tick = object : Runnable { override fun run() { render(); refreshLevels(); handler.postDelayed(this, 1_000) } }
    // One shared empty series keeps the chart's identity check and the render signature stable
    // when a market has no bars.
    private val noBars = JSONArray()
    private lateinit var prefs: SharedPreferences
    private lateinit var status: TextView
    private lateinit var connect: TextView
    private lateinit var chart: CandleChart
    private lateinit var caption: TextView
    private lateinit var picker: DirectPicker
    private lateinit var url: EditText
    private lateinit var code: EditText
    // Insertion order keeps the tab buttons in the order they were created; panels uses the same
    // ids.
    private val tabs = LinkedHashMap<String, TextView>()
    private val panels = HashMap<String, LinearLayout>()
    /** The tab on screen: "market", "signals", "symbols" or "engine". */
    var tab = "market"
    // Public so TimeframeSelectionListener can clear it. An empty value makes the next render
    // redraw everything.
    var lastSignature = ""
    /** The signal the user tapped or a notification named, and the levels drawn for the selection. */
    private var pinned: JSONObject? = null
    // The id of the signal to mark. It is saved across recreation, while pinned is rebuilt from it
    // by render.
    private var highlight = ""
    // Set either from a pin at once, or from refreshLevels' result, and its JSON text is part of
    // the render signature.
    private var levels: JSONObject? = null
    // At most one levels lookup is in flight; ticks arriving meanwhile return early.
    private var levelsBusy = false

    // At density 2.5, dp(14) is 35 pixels.
    fun dp(n: Int) = (n * resources.displayMetrics.density).roundToInt()
    fun timeframeLabel(minutes: Int) = MarketTimeframe.label(minutes)

    /** Lower case, one form of the Persian/Arabic letters and digits, single plain spaces. */
    fun normalizeSearch(s: String) = s.lowercase(Locale.ROOT).map {
        // Digits map by offset from their zero, so '۳' becomes '3'. ZWNJ, no-break space and tab
        // become plain spaces, which the steps after this collapse.
        when (it) { 'ي', 'ى' -> 'ی'; 'ك' -> 'ک'; '\u200c', '\u00a0', '\t' -> ' '; in '۰'..'۹' -> '0' + (it - '۰'); in '٠'..'٩' -> '0' + (it - '٠'); else -> it }
    }.joinToString("").trim().replace(Regex(" +"), " ")

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(14).toFloat() }
    private fun text(value: String, size: Float = 14f, color: Int = INK, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); gravity = Gravity.RIGHT
        setLineSpacing(dp(3).toFloat(), 1f); if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    // Adds itself to parent: full width in a vertical parent, content width in a horizontal one.
    // It returns the view so callers can keep or restyle it.
    private fun button(parent: LinearLayout, value: String, accent: Boolean = false, action: () -> Unit) = text(value, 14f, if (accent) BG else INK, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(12), dp(11), dp(12), dp(11)); background = shape(if (accent) TEAL else BORDER)
        isFocusable = true; contentDescription = value; setOnClickListener { action() }
        parent.addView(this, LinearLayout.LayoutParams(if (parent.orientation == LinearLayout.VERTICAL) MATCH_PARENT else WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(dp(3), dp(4), dp(3), dp(4)) })
    }
    // A null array gives an empty list, and entries that are not objects are skipped.
    private fun rows(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }
    // Binance, and any other id, uses "direct_symbols".
    private fun symbolsKey(provider: String) = when (provider) { "nobitex" -> "nobitex_symbols"; "trendo" -> "trendo_symbols"; else -> "direct_symbols" }
    // A missing key gives an empty list, and "BTCUSDT,,ETHUSDT" gives two symbols.
    private fun symbols(provider: String) = prefs.getString(symbolsKey(provider), "").orEmpty().split(',').filter(String::isNotBlank)
    // apply updates the in-memory preferences at once, so a following symbols() call sees the new
    // list.
    private fun saveSymbols(provider: String, list: List<String>) = prefs.edit().putString(symbolsKey(provider), list.joinToString(",")).apply()
    // For Binance, "BTCUSDT" passes, while "BTC" (too short) and lowercase text fail.
    private fun valid(provider: String, symbol: String) = when (provider) {
        "nobitex" -> NobitexApi.validSymbol(symbol)
        "trendo" -> TrendoApi.validSymbol(symbol)
        else -> Regex("[A-Z0-9]{5,24}").matches(symbol)
    }

    // Order matters: prefs before DirectPicker, which reads it; the picker before handle, which
    // may call picker.open; all views before the first render.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BG; window.navigationBarColor = BG
        prefs = getSharedPreferences("rasad", MODE_PRIVATE)
        val root = column().apply { setPadding(dp(16), dp(14), dp(16), dp(24)) }
        val title = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; gravity = Gravity.CENTER_VERTICAL }
        title.addView(text("رصد بازار", 24f, INK, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        button(title, "منبع قیمت") { startActivity(Intent(this, DataSourcesActivity::class.java)) }
        root.addView(title)
        status = text("", 12f, MUTED); root.addView(status)
        val controls = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; gravity = Gravity.CENTER_VERTICAL }
        val values = MarketTimeframe.supported
        controls.addView(Spinner(this).apply {
            adapter = TimeframeAdapter(this@MainActivity, values.map(::timeframeLabel))
            // A saved value missing from the list selects position 0. When the saved value is
            // present, the listener's first callback matches it and does nothing.
            setSelection(values.indexOf(prefs.getInt("timeframe_minutes", 1)).coerceAtLeast(0))
            onItemSelectedListener = TimeframeSelectionListener(values, prefs, this@MainActivity)
        }, LinearLayout.LayoutParams(0, dp(52), 1f))
        connect = button(controls, "اتصال", accent = true) {
            // Toggles the feed by FeedState.running; the reset signature makes the button and
            // status redraw at once.
            if (FeedState.running) stopService(Intent(this, FeedService::class.java)) else connectFeed(FeedState.selected)
            lastSignature = ""; render()
        }
        root.addView(controls)
        chart = CandleChart(this)
        (lastNonConfigurationInstance as? ChartViewport.SavedState)?.let(chart::restoreViewState)
        root.addView(chart, LinearLayout.LayoutParams(MATCH_PARENT, dp(300)))
        caption = text("", 12f, GOLD); root.addView(caption)
        val tabRow = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL }
        for ((id, label) in listOf("market" to "بازارها", "signals" to "سیگنال‌ها", "symbols" to "نمادها", "engine" to "موتور")) {
            tabs[id] = button(tabRow, label) { tab = id; renderTabs(); lastSignature = ""; render() }
                .apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(dp(2), dp(8), dp(2), dp(8)) } }
            // Each panel is appended to root in tab order, directly after the caption.
            panels[id] = column().also(root::addView)
        }
        // Inserted just before the first panel, so the tab row sits above all four panels.
        root.addView(tabRow, root.indexOfChild(panels["market"]))
        picker = DirectPicker()
        panels.getValue("symbols").addView(picker.view)
        val engine = panels.getValue("engine")
        engine.addView(text("موتور معاملاتی شما (متاتریدر ۵)", 18f, INK, true))
        // Only the address is filled from preferences; the connection code is kept by TokenVault
        // and never shown.
        url = EditText(this).apply { hint = "نشانی موتور روی رایانه/VPS، با http:// یا https://"; setText(prefs.getString("url", "")); setTextColor(INK); setHintTextColor(MUTED); inputType = InputType.TYPE_TEXT_VARIATION_URI }
        code = EditText(this).apply { hint = "کد اتصال (خالی: کد ذخیره‌شده می‌ماند)"; setTextColor(INK); setHintTextColor(MUTED); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        engine.addView(url); engine.addView(code)
        button(engine, "ذخیره و اتصال به موتور", accent = true) { connectEngine() }
        button(engine, "حذف کد اتصال") { TokenVault.clear(this); Toast.makeText(this, "کد اتصال حذف شد", Toast.LENGTH_SHORT).show() }
        root.addView(text("بخش‌های دیگر", 16f, INK, true))
        button(root, "نتیجهٔ خرید و فروش‌های مجازی") { startActivity(Intent(this, AutoPaperReportActivity::class.java)) }
        button(root, "حساب پیشرفته") { startActivity(Intent(this, LiveAccountActivity::class.java)) }
        button(root, "بک‌تست") { startActivity(Intent(this, BacktestActivity::class.java)) }
        button(root, "گزارش بک‌تست") { startActivity(Intent(this, AccountReportActivity::class.java)) }
        button(root, "آرشیو سیگنال‌ها (گزارش قدیمی R)") { startActivity(Intent(this, ReportsActivity::class.java)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(BG); isFillViewport = true; addView(root) })
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // After recreation the saved tab and highlight win and the intent is not handled again;
        // pinned starts null, so render re-pins from highlight.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getString("tab", tab); highlight = savedInstanceState.getString("signal", "")
        } else handle(intent)
        renderTabs(); render()
    }

    // setIntent keeps getIntent current, and the cleared signature forces a full redraw of the new
    // tab.
    override fun onNewIntent(next: Intent) { super.onNewIntent(next); setIntent(next); handle(next); renderTabs(); lastSignature = ""; render() }
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    // Interrupts a running load or lookup. refreshLevels' callback checks isDestroyed before
    // touching levels.
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
    override fun onSaveInstanceState(out: Bundle) { out.putString("tab", tab); out.putString("signal", highlight); super.onSaveInstanceState(out) }
    /** The zoom and pan survive a rotation; SavedState is not Parcelable, so it is not in the Bundle. */
    override fun onRetainNonConfigurationInstance(): Any = chart.saveViewState()

    /** A signal notification's tab and signal, or a source chosen on DataSourcesActivity. */
    private fun handle(intent: Intent?) {
        if (intent?.getStringExtra("open_tab") == "signals") {
            // Clearing pinned lets render pin the named signal once it appears in a snapshot.
            tab = "signals"; highlight = intent.getStringExtra("signal_id").orEmpty(); pinned = null
        }
        when (val source = intent?.getStringExtra("configure_source")) {
            "nobitex", "binance", "trendo" -> { tab = "symbols"; picker.open(source) }
            "mt5" -> tab = "engine"
        }
    }

    private fun connectEngine() {
        val address = url.text.toString().trim()
        // An empty address stops here with a toast, before anything is saved or started.
        if (address.isEmpty()) { Toast.makeText(this, "نشانی موتور را وارد کنید", Toast.LENGTH_LONG).show(); return }
        prefs.edit().putString("url", address).putString("feed_mode", "engine").apply()
        // The code is saved only when one was typed, and the field is cleared afterwards; an empty
        // field keeps the stored code.
        code.text.toString().trim().takeIf(String::isNotEmpty)?.let { TokenVault.save(this, it); code.setText("") }
        connectFeed(FeedState.selected)
    }

    /** Starts or restarts FeedService with the saved settings; it reads no extras, only the action. */
    fun connectFeed(key: String) {
        // The selection is set before the service starts, and the screen returns to the market
        // tab.
        FeedState.selected = key
        startForegroundService(Intent(this, FeedService::class.java).setAction("RECONNECT"))
        tab = "market"; renderTabs(); lastSignature = ""; render()
    }

    fun renderTabs() {
        for ((id, button) in tabs) {
            button.background = shape(if (id == tab) TEAL else BORDER); button.setTextColor(if (id == tab) BG else INK)
            panels[id]?.visibility = if (id == tab) View.VISIBLE else View.GONE
        }
    }

    private fun statusLine(): String {
        val state = when {
            !FeedState.running -> "اتصال خاموش"
            FeedState.mode == "engine" -> "حالت موتور"
            else -> "اتصال مستقیم"
        }
        // receivedAt is measured on the elapsedRealtime clock, and 0 means nothing has arrived;
        // 5,000 ms ago shows as 5 seconds.
        val age = if (FeedState.receivedAt > 0) "آخرین داده ${(SystemClock.elapsedRealtime() - FeedState.receivedAt) / 1000} ثانیه پیش" else "هنوز داده‌ای نرسیده"
        // A negative rtt means none is known, so that part is left out.
        val rtt = if (FeedState.rtt >= 0) "رفت و برگشت ${FeedState.rtt} میلی‌ثانیه" else ""
        // Blank parts are dropped. Each non-blank error or note starts on its own line after the
        // summary.
        return listOf(state, FeedState.transport, age, rtt).filter(String::isNotBlank).joinToString(" · ") +
            listOf(FeedState.error, FeedState.signalNote, FeedState.journalError).filter(String::isNotBlank).joinToString("") { "\n$it" }
    }

    // digits is clamped to 0..12, so 2 formats 1234.5 as "1234.50". NaN and infinities show a
    // dash, and Locale.US keeps Latin digits and a dot.
    private fun price(value: Double, digits: Int) = if (value.isFinite()) String.format(Locale.US, "%.${digits.coerceIn(0, 12)}f", value) else "—"

    /** Refreshes the status line; redraws the chart and the tab's list only when what they show changed. */
    fun render() {
        status.text = statusLine(); status.setTextColor(if (FeedState.error.isBlank()) MUTED else GOLD)
        connect.text = if (FeedState.running) "قطع اتصال" else "اتصال"
        val snapshot = FeedState.snapshot
        val markets = rows(snapshot?.optJSONArray("markets"))
        // When the selected key is not in the snapshot, the first market is chosen; with no
        // markets, the selection is kept.
        if (markets.none { it.optString("key") == FeedState.selected }) markets.firstOrNull()?.let { FeedState.selected = it.optString("key") }
        val key = FeedState.selected
        val series = FeedState.charts[key] ?: noBars
        // Newest first, by created_ms.
        val signals = rows(snapshot?.optJSONArray("signals")).sortedByDescending { it.optLong("created_ms") }
        // Pins the highlighted signal once the snapshot contains it; pinned then stays set so this
        // runs only once.
        if (pinned == null && highlight.isNotEmpty()) signals.firstOrNull { it.optString("id") == highlight }?.let { pin(it) }
        // Snapshot and series count by object identity, so only a newly assigned object changes
        // the signature; levels contribute their JSON text.
        val signature = listOf(tab, key, System.identityHashCode(snapshot), System.identityHashCode(series), FeedState.chartError, highlight, levels).joinToString("|")
        if (signature == lastSignature) return
        lastSignature = signature
        val market = markets.firstOrNull { it.optString("key") == key }
        chart.marketKey = key
        if (chart.bars !== series) chart.bars = series
        // NaN when the market or its bid is missing.
        chart.livePrice = market?.optJSONObject("quote")?.optDouble("bid") ?: Double.NaN
        chart.levels = levels
        chart.invalidate()
        caption.text = listOfNotNull(FeedState.chartError.ifBlank { null }, levels?.let(ChartLevelSelection::statusText)).joinToString("\n")
        // Only the market and signals panels are rebuilt here; the symbols and engine panels keep
        // their own views.
        val list = panels.getValue(tab)
        if (tab == "market") {
            list.removeAllViews()
            if (markets.isEmpty()) list.addView(text(if (FeedState.running) "در انتظار نخستین قیمت…" else "برای دیدن قیمت‌ها، منبع و نمادها را انتخاب و وصل کنید", 14f, MUTED))
            for (row in markets) {
                val quote = row.optJSONObject("quote"); val digits = row.optInt("digits", 2)
                val card = column().apply { background = shape(if (row.optString("key") == key) BORDER else PANEL); setPadding(dp(14), dp(10), dp(14), dp(10)) }
                card.addView(text(row.optString("label").ifBlank { row.optString("symbol") }, 16f, INK, true))
                card.addView(text("خرید ${price(quote?.optDouble("bid") ?: Double.NaN, digits)} · فروش ${price(quote?.optDouble("ask") ?: Double.NaN, digits)}", 14f))
                // connected defaults to true when absent, so only an explicit false or a stale
                // flag marks a card stale.
                val fresh = row.optBoolean("fresh") && row.optBoolean("connected", true)
                // Age is in whole seconds, so 2,500 ms shows as 2.
                card.addView(text((if (fresh) "تازه" else "قدیمی یا قطع") + " · ${row.optLong("age_ms") / 1000} ثانیه" + row.optString("note").let { if (it.isBlank()) "" else " · $it" }, 12f, if (fresh) TEAL else GOLD))
                // Clearing levels removes the old market's lines; the next tick's refreshLevels
                // fetches the new market's.
                card.setOnClickListener { FeedState.selected = row.optString("key"); levels = null; render() }
                list.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
        } else if (tab == "signals") {
            list.removeAllViews()
            if (signals.isEmpty()) list.addView(text("هنوز سیگنالی ثبت نشده", 14f, MUTED))
            for (row in signals) {
                // Digits come from the signal's market in the snapshot, or 2 when that market is
                // absent.
                val id = row.optString("id"); val digits = markets.firstOrNull { it.optString("key") == row.optString("key") }?.optInt("digits", 2) ?: 2
                val card = column().apply { background = shape(if (id == highlight) BORDER else PANEL); setPadding(dp(14), dp(10), dp(14), dp(10)) }
                val side = if (row.optString("side") == "SELL") "فروش" else "خرید"
                // The key's part after ':' is shown, so "binance:BTCUSDT" shows "BTCUSDT".
                card.addView(text("$side ${row.optString("key").substringAfter(':')} · ${row.optString("strategy")} · ${timeframeLabel(row.optInt("timeframe_minutes", 1))}", 15f, if (side == "فروش") RED else TEAL, true))
                card.addView(text(ChartLevelSelection.statusText(row), 13f))
                // A missing field reads as NaN and shows a dash.
                card.addView(text(listOf("ورود" to "entry", "حد ضرر" to "stop", "هدف ۱" to "tp1", "هدف ۲" to "tp2").joinToString(" · ") { (name, field) -> "$name ${price(row.optDouble(field), digits)}" }, 12f, MUTED))
                card.setOnClickListener { highlight = id; pin(row); render() }
                list.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
        }
    }

    /** Pins a signal's levels on the chart and selects its market. */
    private fun pin(row: JSONObject) {
        // When normalize returns null, this returns before assigning, and the previous pin and
        // selection stay.
        pinned = ChartLevelSelection.normalize(row, row.optString("key"), row.optInt("timeframe_minutes", 1)) ?: return
        // The pin's levels show at once; refreshLevels then merges in the market's other levels.
        FeedState.selected = row.optString("key"); levels = pinned; refreshLevels()
    }

    /** Levels for the selected market: the pin, the snapshot's signals and both paper accounts' positions (SQLite, so off the UI thread). */
    private fun refreshLevels() {
        val key = FeedState.selected
        // Skips while a lookup is running or no market is selected; the next tick retries.
        if (levelsBusy || key.isBlank()) return
        val tf = prefs.getInt("timeframe_minutes", 1)
        val asked = pinned
        // The pin counts only when it belongs to the selected market.
        val pin = asked?.takeIf { it.optString("key") == key }
        val signals = rows(FeedState.snapshot?.optJSONArray("signals"))
        levelsBusy = true
        worker.execute {
            val result = try {
                // Automatic positions are marked so they can be told apart from live ones after
                // merging.
                val auto = rows(AutoPaperController.viewForMarket(this, key, tf).optJSONArray("positions")).onEach { it.put("automatic", true) }
                val live = rows(LivePaperController.viewForMarket(this, key, tf)?.optJSONArray("positions"))
                ChartLevelSelection.resolve(pin, signals + auto + live)
            } catch (_: Exception) { pin }
            // levelsBusy is always cleared. The result is kept only if the market and pin are
            // unchanged and the activity is alive, and the render then redraws because levels are
            // in the signature.
            runOnUiThread { levelsBusy = false; if (key == FeedState.selected && asked === pinned && !isDestroyed) { levels = result; render() } }
        }
    }
}
