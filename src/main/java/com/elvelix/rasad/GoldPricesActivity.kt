/*
 * Builds a right-to-left screen, entirely in code, that shows one gold price quote fetched with an
 * API key kept in TalaGoldVault. onCreate assembles the views. fetch() runs TalaGoldApi.fetch on a
 * single background thread and posts the outcome back through the main-thread Handler. The fields
 * busy, generation and task are read and written only on the main thread, and together they tie
 * each request to its result, so cancelFetch can make a late result be dropped. onResume and
 * onPause start and stop the one-second age ticker and the 30-second auto refresh, while
 * onSaveInstanceState and onCreate carry the auto flag and the last quote across recreation.
 */
package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.InterruptedIOException
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt

class GoldPricesActivity : Activity() {
  private val bg = Color.rgb(9,18,31); private val panel = Color.rgb(17,31,47); private val ink = Color.rgb(236,244,248); private val muted = Color.rgb(148,170,188); private val teal = Color.rgb(85,226,178); private val gold = Color.rgb(243,189,104)
  /**
   * quote holds the last accepted quote and stays null until the first success or a valid restore;
   * renderQuote and renderAge return early while it is null.
   */
  private lateinit var root: LinearLayout; private lateinit var price: TextView; private lateinit var stamp: TextView; private lateinit var quoteAge: TextView; private lateinit var state: TextView; private lateinit var keyState: TextView; private lateinit var keyInput: EditText; private lateinit var auto: CheckBox; private lateinit var progress: ProgressBar; private var quote: TalaGoldQuote? = null
  /**
   * generation grows on every fetch and every cancelFetch, and a posted result is applied only if
   * generation still equals the value captured when that request began. busy stops a second fetch
   * while one is in flight.
   */
  private val handler = Handler(Looper.getMainLooper()); private val executor = Executors.newSingleThreadExecutor(); private val api = TalaGoldApi(); private var busy = false; private var resumed = false; private var generation = 0; private var task: Future<*>? = null
  /**
   * Checks its conditions again when it runs, so a callback still queued after a pause or after
   * unchecking auto does nothing. fetch() reposts it after each applied result.
   */
  private val refresh = Runnable { if (resumed && auto.isChecked) fetch() }
  // Refreshes the displayed quote age every second while the screen is resumed.
  private val ageTicker = object : Runnable { override fun run() { if (resumed) { renderAge(); handler.postDelayed(this, 1000L) } } }
  /**
   * Uses the US locale to keep the digits Latin, and the fixed zone shows Tehran time whatever the
   * device zone is.
   */
  private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneId.of("Asia/Tehran"))
  /**
   * Groups with commas and prints up to eight fraction digits, dropping trailing zeros; for
   * example, 12345678.50 prints as 12,345,678.5.
   */
  private val prices = DecimalFormat("#,##0.########", DecimalFormatSymbols(Locale.US))

  /**
   * Converts dp to pixels and rounds; at density 2.75, dp(14) is 38.5, which becomes 39.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
  private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
  private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(14).toFloat() }
  private fun label(text: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) = TextView(this).apply { this.text = text; textSize = size; setTextColor(color); gravity = Gravity.RIGHT; setLineSpacing(dp(3).toFloat(), 1f); if (bold) setTypeface(typeface, Typeface.BOLD) }
  /**
   * Adds an empty view one pixel wide and dp(value) tall, which serves only as vertical spacing.
   */
  private fun gap(parent: LinearLayout, value: Int = 9) = parent.addView(View(this), LinearLayout.LayoutParams(1, dp(value)))
  /**
   * Adds the new card to root itself, so it may only be called after root is assigned in onCreate.
   */
  private fun card() = column().apply { background = shape(panel); setPadding(dp(14), dp(14), dp(14), dp(14)); root.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }) }
  /**
   * Builds a clickable TextView; with accent set, it draws dark text on teal, and it attaches
   * itself to parent with a top margin.
   */
  private fun button(parent: LinearLayout, title: String, accent: Boolean = false, action: () -> Unit) = label(title, 14f, if (accent) bg else ink, true).apply { gravity = Gravity.CENTER; setPadding(dp(10), dp(13), dp(10), dp(13)); background = shape(if (accent) teal else Color.rgb(31,48,65)); isClickable = true; isFocusable = true; setOnClickListener { action() }; parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = bg; window.navigationBarColor = bg
    root = column().apply { setBackgroundColor(bg); setPadding(dp(16), dp(16), dp(16), dp(24)) }
    // Wraps root in a ScrollView so the cards can scroll on short screens.
    setContentView(ScrollView(this).apply { addView(root) })

    button(root, "‹ بازگشت به رصد") { finish() }
    gap(root, 16)
    root.addView(label("طلای ۱۸ عیار ایران", 25f, ink, true))
    gap(root, 6)
    root.addView(label("نرخ مرجع از API رسمی پایگاه طلا · TALA.IR", 13f, teal))
    gap(root, 14)

    card().apply {
      addView(label("طلای ۱۸ عیار · gold18", 17f, gold, true)); gap(this)
      price = label("—", 34f, ink, true); addView(price)
      stamp = label("هنوز قیمت معتبر دریافت نشده است", 12f, muted); addView(stamp)
      quoteAge = label("", 12f, gold); addView(quoteAge)
      gap(this)
      state = label("برای دریافت نرخ، کلید سرویس TALA را وارد کنید.", 13f, muted); addView(state)
      // The bar stays hidden until fetch() shows it, and it is hidden again when a result is
      // applied or a fetch is cancelled.
      progress = ProgressBar(this@GoldPricesActivity, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; visibility = View.GONE }; addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)))
      button(this, "دریافت دوباره قیمت") { fetch() }
      // Restores the auto state from saved state, defaulting to off. Every toggle drops any
      // pending refresh, and turning it on while resumed fetches at once. Turning it off leaves a
      // running request alone, but that request's completion will not schedule another.
      auto = CheckBox(this@GoldPricesActivity).apply { text = "دریافت خودکار هر ۳۰ ثانیه، تا وقتی این صفحه باز است"; setTextColor(ink); textSize = 13f; isChecked = savedInstanceState?.getBoolean("auto") ?: false; setOnCheckedChangeListener { _, enabled -> handler.removeCallbacks(refresh); if (enabled && resumed) fetch() } }; addView(auto)
      addView(label("۳۰ ثانیه فاصله درخواست برنامه است؛ سرعت انتشار نرخ به سرویس بستگی دارد. عمر قیمت از زمان اعلام‌شده توسط منبع محاسبه می‌شود، نه زمان دریافت در گوشی.", 11f, muted))
    }

    card().apply {
      addView(label("فعال‌سازی منبع قیمت", 17f, teal, true)); gap(this)
      addView(label("این اتصال اختیاری به کلید API اختصاصی TALA نیاز دارد و ممکن است تهیه اشتراک لازم باشد. دریافت خودکار از سهمیه همان اشتراک مصرف می‌کند. کلید حساب صرافی یا رمز معاملاتی وارد نکنید.", 13f, gold))
      button(this, "درخواست دسترسی به وب‌سرویس طلا") { openPage("https://api.tala.ir/contact?requestType=demo") }
      button(this, "مشاهده تعرفه‌های سرویس") { openPage("https://api.tala.ir/#pricing") }
      button(this, "راهنمای رسمی API و دریافت کلید از پنل") { openPage("https://api.tala.ir/document") }
      gap(this)
      keyState = label("", 12f, muted); addView(keyState)
      // The masked field disables view state saving and autofill, so a typed key is neither
      // restored on recreation nor offered to autofill.
      keyInput = EditText(this@GoldPricesActivity).apply { hint = "کلید اختصاصی TALA"; setHintTextColor(muted); setTextColor(ink); textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setSingleLine(true); gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR; isSaveEnabled = false; setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO) }; addView(keyInput, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      button(this, "ذخیره کلید و دریافت قیمت", true) {
        val key = keyInput.text.toString().trim()
        // For a valid key, any running fetch is cancelled before saving, so a late result from the
        // old key is dropped. The field is then cleared and a fresh fetch starts. If saving fails,
        // the typed text stays in the field.
        when {
          key.isEmpty() -> setState("ابتدا کلید اختصاصی TALA را وارد کنید.", gold)
          // Accepts only printable ASCII from 33 to 126, with no spaces or control characters, up
          // to 1024 characters; a key with an inner space is rejected here.
          key.length > 1024 || key.any { it.code !in 33..126 } -> setState("قالب کلید معتبر نیست؛ فاصله یا نویسه غیرمجاز دارد.", gold)
          else -> { cancelFetch(); try { TalaGoldVault.save(this@GoldPricesActivity, key); keyInput.setText(""); updateKeyState(); fetch() } catch (_: Exception) { setState("ذخیره امن کلید انجام نشد. دوباره تلاش کنید.", gold) } }
        }
      }
      button(this, "حذف کلید ذخیره‌شده") {
        // Unchecking auto also fires its listener, which removes any queued refresh before the key
        // is cleared.
        cancelFetch(); auto.isChecked = false
        try { TalaGoldVault.clear(this@GoldPricesActivity); keyInput.setText(""); updateKeyState(); setState("کلید حذف شد؛ دریافت قیمت متوقف است.", gold) }
        catch (_: Exception) { setState("حذف کلید ذخیره‌شده انجام نشد.", gold) }
      }
      addView(label("کلید به صورت رمزگذاری‌شده روی همین گوشی نگهداری و فقط به api.tala.ir فرستاده می‌شود.", 11f, muted))
    }

    card().apply {
      addView(label("محدوده این منبع", 16f, ink, true)); gap(this)
      addView(label("این منبع فقط نرخ مرجع دارد؛ سیگنال طلا با تاریخچه مستقل و مدل قیمت مربوط محاسبه می‌شود. در این صفحه از قیمت‌های دریافت‌شده کندل یا نتیجه بک‌تست ساخته نمی‌شود.", 13f, muted))
      gap(this)
      addView(label("طلای ۱۸ عیار ایران با نماد XAUUSD و توکن‌های تترگلد / پکس‌گلد متفاوت است. نرخ مرجع قیمت قطعی خرید یا فروش شما نیست.", 12f, gold))
    }
    // Runs after keyState exists, so the key status shows on first display.
    updateKeyState()
    if (savedInstanceState != null) {
      try {
        val value = savedInstanceState.getString("price")?.let { BigDecimal(it) }
        val updated = savedInstanceState.getLong("updated", 0L)
        // Keeps a restored quote only with a positive price and a timestamp in (0, now]. A bad
        // number string makes the BigDecimal constructor throw, and the empty catch then discards
        // the restore.
        if (value != null && value.signum() > 0 && updated > 0L && updated <= System.currentTimeMillis()) {
          quote = TalaGoldQuote(value, updated); renderQuote(); setState("آخرین نرخ دریافت‌شده نمایش داده می‌شود.", muted)
        }
      } catch (_: Exception) { }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The price is stored as a plain decimal string, which onCreate parses back with the
    // BigDecimal constructor.
    outState.putBoolean("auto", auto.isChecked); quote?.let { outState.putString("price", it.value.toPlainString()); outState.putLong("updated", it.updatedMs) }; super.onSaveInstanceState(outState)
  }

  /**
   * The ticker is posted on every resume, because onPause removes it.
   */
  override fun onResume() { super.onResume(); resumed = true; handler.post(ageTicker); if (auto.isChecked) fetch() }
  /**
   * resumed is cleared first, so callbacks that run after this point return without effect;
   * cancelFetch then invalidates any result in flight.
   */
  override fun onPause() { resumed = false; handler.removeCallbacks(refresh); handler.removeCallbacks(ageTicker); cancelFetch(); super.onPause() }
  /**
   * shutdownNow interrupts the worker thread if a request is still running.
   */
  override fun onDestroy() { cancelFetch(); executor.shutdownNow(); super.onDestroy() }
  private fun setState(message: String, color: Int) { state.text = message; state.setTextColor(color) }
  private fun updateKeyState() { keyState.text = if (TalaGoldVault.hasKey(this)) "کلید رمزگذاری‌شده ذخیره شده است. برای تعویض، کلید جدید را وارد کنید." else "کلیدی ذخیره نشده است." }
  /**
   * The isInitialized checks let this run before the views exist. The stop message appears only
   * when a request was actually in flight.
   */
  private fun cancelFetch() { val wasBusy = busy; generation += 1; task?.cancel(true); task = null; api.cancel(); busy = false; if (::progress.isInitialized) progress.visibility = View.GONE; if (wasBusy && ::state.isInitialized) setState("دریافت متوقف شد؛ آخرین نرخ معتبر، در صورت وجود، حفظ شده است.", muted) }

  private fun fetch() {
    // Ignored while paused or while a request is in flight.
    if (!resumed || busy) return
    handler.removeCallbacks(refresh)
    // A key that cannot be read turns auto off and returns without sending a request.
    val key = try { TalaGoldVault.read(this) } catch (_: Exception) { auto.isChecked = false; setState("کلید ذخیره‌شده قابل خواندن نیست؛ کلید را دوباره وارد و ذخیره کنید.", gold); return }
    if (key.isEmpty()) { auto.isChecked = false; setState("برای این منبع، کلید API اختصاصی TALA لازم است.", gold); return }
    busy = true; progress.visibility = View.VISIBLE; setState("در حال دریافت نرخ از TALA…", muted)
    // Each request captures its own generation number, which the posted result later compares
    // against the field.
    val requestGeneration: Int = generation + 1; generation = requestGeneration
    task = executor.submit {
      var result: TalaGoldQuote? = null; var failure: String? = null; var stopAuto = false
      // TalaGoldFailure supplies its own message and may ask to stop auto refresh.
      // InterruptedIOException covers cancellation and timeouts; any other exception gets a
      // generic message.
      try { result = api.fetch(key) }
      catch (error: TalaGoldFailure) { failure = error.publicMessage; stopAuto = error.stopAutomatic }
      catch (_: InterruptedIOException) { failure = "دریافت متوقف شد یا اتصال به پایان مهلت رسید." }
      catch (_: Exception) { failure = "دریافت نرخ انجام نشد. اتصال اینترنت و دسترسی سرویس را بررسی کنید." }
      handler.post {
        // Results of cancelled or superseded requests are ignored.
        if (!resumed || isFinishing || isDestroyed || generation != requestGeneration) return@post
        // Runs only for the current request, so a cancelled request never clears the state of a
        // newer one.
        busy = false; task = null; progress.visibility = View.GONE
        result?.let {
          val current = quote
          // An older source timestamp keeps the current quote, while an equal one replaces it; for
          // example, if 10:00:05 is shown and 10:00:00 arrives, 10:00:05 stays.
          if (current != null && it.updatedMs < current.updatedMs) {
            setState("منبع نرخ قدیمی‌تری برگرداند؛ آخرین نرخ معتبر حفظ شد.", gold)
          } else {
            quote = it
            renderQuote()
            setState("پاسخ معتبر از منبع دریافت شد؛ زمان نرخ را بررسی کنید.", teal)
          }
        } ?: setState(failure ?: "دریافت نرخ انجام نشد.", gold)
        // Unchecking here fires the listener, which removes the queued refresh.
        if (stopAuto) auto.isChecked = false
        // The 30 seconds count from when a result is applied, not from when the request was sent.
        // Failures without stopAuto are retried on the same schedule, while dropped results
        // schedule nothing.
        if (auto.isChecked) handler.postDelayed(refresh, 30_000)
      }
    }
  }

  private fun renderQuote() {
    val current = quote ?: return
    price.text = "${prices.format(current.value)} تومان"
    stamp.text = "زمان نرخ منبع: ${timeFormat.format(Instant.ofEpochMilli(current.updatedMs))}\nبه وقت تهران"
    renderAge()
  }

  private fun renderAge() {
    val current = quote ?: return
    // Integer division truncates toward zero. At -500 ms the result is 0 seconds, so the clock
    // warning appears only from -1000 ms. At 3725000 ms the result is 3725 s, which shows as 1
    // hour and 2 minutes.
    val seconds = (System.currentTimeMillis() - current.updatedMs) / 1000
    quoteAge.text = when {
      seconds < 0L -> "زمان گوشی با زمان نرخ سازگار نیست؛ ساعت گوشی را بررسی کنید."
      seconds < 60L -> "از زمان نرخ منبع: $seconds ثانیه"
      seconds < 3600L -> "از زمان نرخ منبع: ${seconds / 60} دقیقه و ${seconds % 60} ثانیه"
      seconds < 86400L -> "از زمان نرخ منبع: ${seconds / 3600} ساعت و ${seconds % 3600 / 60} دقیقه"
      else -> "از زمان نرخ منبع: ${seconds / 86400} روز و ${seconds % 86400 / 3600} ساعت"
    }
  }

  /**
   * If no app can handle the view intent, a state message is shown instead of crashing.
   */
  private fun openPage(url: String) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { setState("مرورگر برای باز کردن راهنمای سرویس در دسترس نیست.", gold) } }
}
