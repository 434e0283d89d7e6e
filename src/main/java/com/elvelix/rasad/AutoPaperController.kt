/*
 * Runs automatic paper trading as one synchronized singleton. Settings come from shared
 * preferences, positions are loaded from AutoPaperStore into an AutoPaperEngine, and signals,
 * quotes and snapshots from a single source and timeframe are filtered and passed to the engine.
 * Each public entry point calls initialize first, so the store and engine exist before any
 * `engine!!` use. After each change, save decides whether to commit the engine's dirty rows and
 * pending events, then publishes the result on PaperEventBus. A failed commit sets halted, after
 * which feed input is ignored and views read positions straight from the store.
 */
package com.elvelix.rasad

import android.content.Context

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

object AutoPaperController {
  /**
   * Last accepted remote quote per source, market and timeframe. Identity joins received time,
   * exchange time, bid and ask, so a repeated quote can be told apart from a new one.
   */
  private data class RemoteQuote(val identity: String, val receivedMs: Long)

  private var store: AutoPaperStore? = null
  private var engine: AutoPaperEngine? = null
  private var enabledValue = true
  private var startedMs = 0L
  private var budgetValue = 1_000.0
  private var feeValue = 0.0
  private var savedAt = 0L
  private var initialized = false
  /**
   * Status of each position, keyed by auto_id, as last written to the store. save compares dirty
   * rows against it and writes at once when any status differs.
   */
  private val persistedStatus = mutableMapOf<String, String>()
  @Volatile
  var error: String = ""
    private set
  private var halted = false
  /**
   * accept only takes events whose source equals this value. It stays empty until beginSession
   * sets it.
   */
  private var source = ""
  private var timeframe = 1
  /**
   * register ignores any signal created before the later of this and startedMs.
   */
  private var sessionStartedMs = 0L
  private val remoteQuotes = mutableMapOf<String, RemoteQuote>()

  @Synchronized
  fun initialize(context: Context) {
    if (initialized) return
    val now = System.currentTimeMillis()
    val appContext = context.applicationContext
    val preferences = appContext.getSharedPreferences("rasad_auto_paper", Context.MODE_PRIVATE)
    enabledValue = preferences.getBoolean("enabled", true)
    // A stored budget that is missing, unparsable, non-finite or outside (0, 1e9] falls back to
    // 1000. For example, "abc" or "0" both give 1000.0.
    budgetValue = preferences.getString("budget", "1000")?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= 1_000_000_000.0 } ?: 1_000.0
    feeValue = preferences.getString("fee_percent", "0")?.toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..10.0 } ?: 0.0
    startedMs = preferences.getLong("started_ms", 0L)
    // On first run there is no start time, so now is recorded and all settings are written back
    // with a synchronous commit. A failed write makes check throw before the store is opened.
    if (startedMs <= 0L) {
      startedMs = now
      check(
        preferences.edit()
          .putBoolean("enabled", enabledValue)
          .putString("budget", budgetValue.toString())
          .putString("fee_percent", feeValue.toString())
          .putLong("started_ms", startedMs)
          .commit(),
      ) { "ذخیره تنظیمات خرید مجازی ناموفق بود" }
    }
    val database = AutoPaperStore(context)
    val loaded = database.positions()
    val loadedEngine = AutoPaperEngine(loaded, budgetValue, feeValue)
    loaded.forEach { persistedStatus[it.getString("auto_id")] = it.optString("status") }
    // Recovered engine state is committed before any feed input arrives. persistedStatus is then
    // refreshed from the rows just written, and the engine is told they are committed.
    loadedEngine.recover(now)
    database.commit(loadedEngine.dirtyRows(), loadedEngine.pendingEvents())
    loadedEngine.dirtyRows().forEach { persistedStatus[it.getString("auto_id")] = it.optString("status") }
    loadedEngine.committed()
    store = database
    engine = loadedEngine
    sessionStartedMs = now
    savedAt = now
    initialized = true
    // While automatic mode is enabled, LivePaperController is stopped.
    if (enabledValue) LivePaperController.stop(context)
  }

  @Synchronized
  fun enabled(context: Context): Boolean {
    initialize(context)
    return enabledValue
  }

  @Synchronized
  fun isEnabled(context: Context): Boolean {
    return enabled(context)
  }

  @Synchronized
  fun beginSession(context: Context, newSource: String, newTimeframe: Int, now: Long = System.currentTimeMillis()) {
    initialize(context)
    // Switching feeds gaps every active position of the previous session as FEED_RESTARTED. Cached
    // remote quotes are cleared, so identity checks start fresh under the new source and
    // timeframe.
    if (source.isNotEmpty()) gapAll(now, "FEED_RESTARTED")
    source = newSource
    timeframe = newTimeframe
    sessionStartedMs = now
    remoteQuotes.clear()
    save(now, force = true)
  }

  @Synchronized
  fun configure(context: Context, enabled: Boolean, budget: Double, feePercent: Double = 0.0) {
    require(budget.isFinite() && budget > 0 && budget <= 1_000_000_000.0) { "مبلغ هر پوزیشن باید بیشتر از صفر و حداکثر یک میلیارد باشد" }
    require(feePercent.isFinite() && feePercent in 0.0..10.0) { "کارمزد باید بین صفر و ۱۰ درصد باشد" }
    initialize(context)
    val now = System.currentTimeMillis()
    // The start time resets only when going from disabled to enabled. Enabling at time T means
    // register ignores signals created before T.
    val nextStarted = if (enabled && !enabledValue) now else startedMs
    // Preferences are committed before any in-memory field changes. If the commit fails, check
    // throws and the controller keeps its previous settings.
    val committed = context.applicationContext.getSharedPreferences("rasad_auto_paper", Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", enabled)
      .putString("budget", budget.toString())
      .putString("fee_percent", feePercent.toString())
      .putLong("started_ms", nextStarted)
      .commit()
    check(committed) { "ذخیره تنظیمات خرید مجازی ناموفق بود" }
    // Pausing gaps the active positions and forces a save while enabledValue is still true.
    if (!enabled && enabledValue) {
      gapAll(now, "USER_PAUSED")
      save(now, force = true)
    }
    if (enabled && !enabledValue) {
      LivePaperController.stop(context)
      remoteQuotes.clear()
    }
    enabledValue = enabled
    budgetValue = budget
    feeValue = feePercent
    startedMs = nextStarted
    engine?.setDefaults(budget, feePercent)
  }

  @Synchronized
  fun signal(context: Context, eventSource: String, data: JSONObject, observedMs: Long = System.currentTimeMillis()) {
    initialize(context)
    // Demo data is dropped. The save is not forced, so it may wait for the throttle in save.
    if (!accept(eventSource, data) || data.optBoolean("demo")) return
    register(eventSource, data, observedMs)
    save(observedMs, force = false)
  }

  @Synchronized
  fun quote(context: Context, eventSource: String, market: JSONObject) {
    initialize(context)
    if (!accept(eventSource, market) || market.optBoolean("demo")) return
    val now = System.currentTimeMillis()
    val received = market.optLong("received_ms", now)
    val gapLimit = market.optLong("observation_gap_limit_ms", 8_000L).coerceIn(1_000L, 60_000L)
    // Market data older than its gap limit, clamped to 1–60 s, is recorded as a gap instead of
    // being applied. With the default 8000 ms, data received 10000 ms ago becomes a
    // PROCESSING_DELAY gap.
    if (now - received > gapLimit) engine!!.gap(eventSource, market.optString("key"), now, "PROCESSING_DELAY")
    else {
      engine!!.setMarket(eventSource, market)
      engine!!.quote(eventSource, market)
    }
    save(now, force = false)
  }

  @Synchronized
  fun snapshot(
    context: Context,
    eventSource: String,
    data: JSONObject,
    receivedMs: Long = System.currentTimeMillis(),
    executeQuotes: Boolean = true,
  ) {
    initialize(context)
    // The source is checked directly, because the snapshot object itself carries no market key for
    // accept.
    if (!enabledValue || halted || eventSource != source || data.optBoolean("demo")) return
    val now = System.currentTimeMillis()
    // A snapshot that reached this point more than 3 s after receipt gaps every active position
    // and is not applied.
    if (now - receivedMs > 3_000L) {
      gapAll(now, "PROCESSING_DELAY")
      save(now, force = true)
      return
    }
    val rows = data.optJSONArray("markets") ?: return
    val enabledKeys = mutableSetOf<String>()
    // Apply every accepted market state before registering signals, which
    // are only taken for markets present in this snapshot.
    for (index in 0 until rows.length()) {
      val market = rows.optJSONObject(index) ?: continue
      if (!accept(eventSource, market) || market.optBoolean("demo")) continue
      enabledKeys += market.optString("key")
      engine!!.setMarket(eventSource, market)
    }
    val signalRows = data.optJSONArray("signals") ?: JSONArray()
    for (index in 0 until signalRows.length()) {
      val signal = signalRows.optJSONObject(index) ?: continue
      if (!accept(eventSource, signal) || signal.optString("key") !in enabledKeys || signal.optBoolean("demo")) continue
      register(eventSource, signal, receivedMs)
    }
    // When executeQuotes is false, market states and signals are applied but no quote or
    // continuity check runs.
    if (executeQuotes) {
      for (index in 0 until rows.length()) {
        val market = rows.optJSONObject(index) ?: continue
        if (!accept(eventSource, market) || market.optBoolean("demo")) continue
        remoteQuote(eventSource, market, receivedMs)
      }
    }
    // The snapshot's receipt time, not the current time, is used for the save throttle.
    save(receivedMs, force = false)
  }

  private fun remoteQuote(eventSource: String, market: JSONObject, observedMs: Long) {
    val key = market.optString("key")
    val quote = market.optJSONObject("quote")
    val gapLimit = market.optLong("observation_gap_limit_ms", 8_000L).coerceIn(1_000L, 60_000L)
    // connected defaults to true when absent, but fresh must be present and true, and a quote
    // object is required.
    val valid = market.optBoolean("fresh") && market.optBoolean("connected", true) && quote != null
    val receivedMs = quote?.optLong("received_ms", 0L) ?: 0L
    // The key includes the timeframe, so the same market on another timeframe keeps a separate
    // history.
    val remoteKey = "$eventSource|$key|$timeframe"
    val previous = remoteQuotes[remoteKey]
    val identity = quote?.let { "${it.optLong("received_ms")}|${it.optLong("exchange_ms")}|${it.optDouble("bid")}|${it.optDouble("ask")}" }.orEmpty()
    // Three cases. An earlier received time (for example 4000 after 5000) is a QUOTE_TIME_REVERSED
    // gap and is not cached. An identical quote only checks continuity. Anything else is cached
    // and executed.
    if (valid && receivedMs > 0L) {
      if (previous != null && receivedMs < previous.receivedMs) {
        engine!!.gap(eventSource, key, observedMs, "QUOTE_TIME_REVERSED")
      } else if (previous?.identity == identity) {
        engine!!.verifyContinuity(eventSource, key, observedMs, fresh = true, gapLimitMs = gapLimit)
      } else {
        remoteQuotes[remoteKey] = RemoteQuote(identity, receivedMs)
        engine!!.quote(
          eventSource,
          key,
          quote!!.optDouble("bid"),
          quote.optDouble("ask"),
          quote.optLong("exchange_ms", 0L),
          observedMs,
          fresh = true,
          gapLimitMs = gapLimit,
          evidenceMs = receivedMs,
        )
      }
    } else {
      // A stale, disconnected or missing quote still runs the continuity check, marked not fresh,
      // so the gap limit can apply.
      engine!!.verifyContinuity(eventSource, key, observedMs, fresh = false, gapLimitMs = gapLimit)
    }
  }

  private fun accept(eventSource: String, data: JSONObject): Boolean {
    // A missing timeframe_minutes counts as the current timeframe, so it is accepted. A blank key
    // is always rejected.
    return enabledValue && !halted && eventSource == source && data.optInt("timeframe_minutes", timeframe) == timeframe && data.optString("key").isNotBlank()
  }

  private fun register(eventSource: String, signal: JSONObject, observedMs: Long) {
    // A signal without created_ms reads as 0 and is dropped, because the session start is set to a
    // positive time during initialize.
    if (signal.optLong("created_ms") < max(startedMs, sessionStartedMs)) return
    engine!!.register(eventSource, signal, observedMs)
  }

  @Synchronized
  fun disconnected(context: Context, reason: String = "FEED_DISCONNECTED", now: Long = System.currentTimeMillis()) {
    initialize(context)
    // Once halted, no gaps are recorded and nothing is saved.
    if (halted) return
    gapAll(now, reason)
    remoteQuotes.clear()
    save(now, force = true)
  }

  @Synchronized
  fun heartbeat(context: Context, now: Long = System.currentTimeMillis()) {
    initialize(context)
    if (!enabledValue || halted) return
    engine!!.heartbeat(now)
    save(now, force = false)
  }

  /**
   * Issues one gap per source and key pair, even when several active positions share that market.
   */
  private fun gapAll(now: Long, reason: String) {
    val currentEngine = engine ?: return
    currentEngine.allRows()
      .filter { it.optString("status") in setOf("OPEN", "PARTIAL", "WAITING") }
      .distinctBy { it.optString("source") to it.optString("key") }
      .forEach { currentEngine.gap(it.optString("source"), it.optString("key"), now, reason) }
  }

  /**
   * Without force, a write happens only when there are pending events, a changed status, or at
   * least 2 s since the last save. For example, dirty rows with unchanged statuses 1500 ms after a
   * save are held back. force bypasses this throttle but not the check for nothing to write.
   */
  private fun save(now: Long, force: Boolean) {
    if (halted) return
    val currentEngine = engine ?: return
    val dirty = currentEngine.dirtyRows()
    val events = currentEngine.pendingEvents()
    val statusChanged = dirty.any { persistedStatus[it.optString("auto_id")] != it.optString("status") }
    if (!force && events.isEmpty() && !statusChanged && now - savedAt < 2_000L) return
    if (dirty.isEmpty() && events.isEmpty()) return
    try {
      val next = store!!.commit(dirty, events)
      dirty.forEach { persistedStatus[it.getString("auto_id")] = it.optString("status") }
      currentEngine.committed()
      savedAt = now
      PaperEventBus.publish(next)
    } catch (failure: Exception) {
      // Once halted, later saves return early and feed entry points ignore input. The exception is
      // still rethrown to the caller.
      halted = true
      error = "ثبت خرید مجازی متوقف شد؛ ذخیره گزارش ناموفق بود: ${failure.message ?: "خطای حافظه"}"
      throw failure
    }
  }

  private fun metadata(): JSONObject = JSONObject()
    .put("enabled", enabledValue)
    .put("budget", budgetValue)
    .put("fee_percent", feeValue)
    .put("started_ms", startedMs)
    .put("session_started_ms", sessionStartedMs)
    .put("source", source)
    .put("timeframe_minutes", timeframe)
    .put("error", error)
    .put("halted", halted)
    .put("updated_ms", System.currentTimeMillis())

  @Synchronized
  fun report(context: Context): JSONObject {
    initialize(context)
    // While halted, the engine's in-memory rows may be ahead of the store, so the stored positions
    // are reported instead.
    val rows = if (halted) store!!.positions() else engine!!.allRows()
    return metadata()
      .put("positions", JSONArray(rows.sortedByDescending { it.optLong("created_ms") }))
      .put("events", JSONArray(store!!.events()))
  }

  @Synchronized
  fun viewForMarket(
    context: Context,
    marketKey: String,
    timeframeMinutes: Int,
    sourceFilter: String? = null,
  ): JSONObject {
    initialize(context)
    val rows = if (halted) store!!.positions() else engine!!.allRows()
    val visible = rows
      .filter {
        (marketKey.isBlank() || it.optString("key") == marketKey) &&
          it.optInt("timeframe_minutes", 1) == timeframeMinutes &&
          (sourceFilter == null || it.optString("source") == sourceFilter)
      }
      .sortedByDescending { it.optLong("created_ms") }
    // Active positions are always kept; closed ones are capped at the newest 100.
    var closed = 0
    // The cap relies on the newest-first sort. With 3 active and 150 closed rows, 103 are returned
    // and total_positions is 153.
    val bounded = visible.filter {
      if (it.optString("status") in setOf("WAITING", "OPEN", "PARTIAL")) true else closed++ < 100
    }
    return metadata()
      .put("positions", JSONArray(bounded))
      .put("total_positions", visible.size)
  }
}
