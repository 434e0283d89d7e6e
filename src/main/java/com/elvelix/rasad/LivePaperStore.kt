/*
 * Stores paper-trading accounts, their positions and their event log as JSON text in one SQLite
 * database that every instance in the process shares. The read methods parse the stored JSON;
 * viewForMarket and report also add a floating profit figure to each position, using the account's
 * last bid and ask. All writes go through commit, which replaces the account and position rows and
 * appends events in a single transaction. The first construction in a process freezes every
 * account still marked ACTIVE, flagging its open positions and cancelling its waiting ones.
 */
package com.elvelix.rasad

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class LivePaperStore(context: Context) {
    /**
     * The helper is created once under the class lock and then reused, and it is bound to the
     * application context rather than to the context passed in.
     */
    private val db = synchronized(LivePaperStore::class.java) {
        if (shared == null) shared = Database(context.applicationContext)
        shared!!.writableDatabase
    }

    /**
     * This block runs after db is assigned, because the property is declared above it, so
     * freezePersisted already has a database to use.
     */
    init {
        // Accounts still active from a previous process are frozen once per process.
        synchronized(LivePaperStore::class.java) { if (!recovered) { freezePersisted("PROCESS_RESTART"); recovered = true } }
    }

    /**
     * Rows come newest first, and equal created values are ordered by id descending, so the order
     * is stable.
     */
    fun accountList(): List<JSONObject> = db.rawQuery("SELECT data FROM accounts ORDER BY created DESC,id DESC", null).use { c ->
        buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) }
    }

    /**
     * Uses the same ordering as accountList, so this is that list's first entry, or null when
     * there are no accounts.
     */
    fun current(): JSONObject? = db.rawQuery("SELECT data FROM accounts ORDER BY created DESC,id DESC LIMIT 1", null).use {
        if (it.moveToFirst()) JSONObject(it.getString(0)) else null
    }

    /**
     * Returns the newest account that matches market_key and timeframe_minutes (a missing
     * timeframe counts as 1), and also source when sourceFilter is given. Returns null if none
     * match. The transaction makes the account and its positions come from one snapshot, and
     * returning early only ends it, because nothing has been written.
     */
    fun viewForMarket(marketKey: String, timeframeMinutes: Int, sourceFilter: String? = null): JSONObject? {
        db.beginTransactionNonExclusive()
        try {
            val account = accountList().firstOrNull {
                it.optString("market_key") == marketKey && it.optInt("timeframe_minutes", 1) == timeframeMinutes &&
                    (sourceFilter == null || it.optString("source") == sourceFilter)
            } ?: return null
            val positions = JSONArray()
            var recent = 0
            db.rawQuery("SELECT data FROM paper_positions WHERE account_id=? ORDER BY created DESC,signal_id", arrayOf(account.getString("id"))).use { c ->
                while (c.moveToNext()) {
                    val p = JSONObject(c.getString(0))
                    // Open and waiting positions are always kept; only the 30 newest finished ones are.
                    if (!(p.optDouble("remaining_lots", 0.0) > 0 || p.optString("status") == "WAITING") && recent++ >= 30) continue
                    positions.put(p)
                }
            }
            // Only the returned copies receive floating_pnl; nothing is written back to the
            // database.
            updateFloating(account, positions)
            db.setTransactionSuccessful()
            return JSONObject().put("account", account).put("positions", positions)
        } finally { db.endTransaction() }
    }

    /**
     * Throws IllegalArgumentException for an unknown id. Unlike viewForMarket, it returns every
     * position, plus all events in time order, each tagged with its row id and account id.
     */
    fun report(accountId: String): JSONObject {
        db.beginTransactionNonExclusive()
        try {
            val account = db.rawQuery("SELECT data FROM accounts WHERE id=?", arrayOf(accountId)).use {
                if (!it.moveToFirst()) throw IllegalArgumentException("حساب پیدا نشد")
                JSONObject(it.getString(0))
            }
            val positions = JSONArray(); val events = JSONArray()
            db.rawQuery("SELECT data FROM paper_positions WHERE account_id=? ORDER BY created DESC,signal_id", arrayOf(accountId)).use { c -> while (c.moveToNext()) positions.put(JSONObject(c.getString(0))) }
            db.rawQuery("SELECT id,data FROM paper_events WHERE account_id=? ORDER BY time_ms,id", arrayOf(accountId)).use { c -> while (c.moveToNext()) events.put(JSONObject(c.getString(1)).put("event_id", c.getLong(0)).put("account_id", accountId)) }
            updateFloating(account, positions)
            val result = JSONObject().put("account", account).put("positions", positions).put("events", events)
            db.setTransactionSuccessful(); return result
        } finally { db.endTransaction() }
    }

    /**
     * BUY positions are valued at the bid and every other side at the ask, as side × remaining
     * lots × contract size × (price − fill_reference). Example: SELL 0.5 lots, contract 100, ask
     * 1.2010, fill 1.2000 gives −1 × 0.5 × 100 × 0.0010 = −0.05. The method does nothing if bid,
     * ask or contract_size is missing or not finite.
     */
    private fun updateFloating(account: JSONObject, positions: JSONArray) {
        val bid = account.optDouble("last_bid", Double.NaN); val ask = account.optDouble("last_ask", Double.NaN)
        val contract = account.getJSONObject("settings").optDouble("contract_size", Double.NaN)
        if (!bid.isFinite() || !ask.isFinite() || !contract.isFinite()) return
        for (i in 0 until positions.length()) {
            val p = positions.getJSONObject(i); val side = if (p.optString("side") == "BUY") 1 else -1
            p.put("floating_pnl", side * p.optDouble("remaining_lots", 0.0) * contract * ((if (side == 1) bid else ask) - p.optDouble("fill_reference", 0.0)))
                .put("valuation_ms", account.optLong("valuation_ms"))
        }
    }

    /**
     * Positions are replaced by (account_id, signal_id) and events are always appended. Any failed
     * insert throws, so the whole batch rolls back. Returns copies of the events carrying their
     * new event_id and account_id, and leaves the inputs unchanged.
     */
    @Synchronized fun commit(account: JSONObject, positions: List<JSONObject>, events: List<JSONObject>): List<JSONObject> {
        val id = account.getString("id"); val committed = ArrayList<JSONObject>()
        db.beginTransaction()
        try {
            val a = ContentValues(); a.put("id", id); a.put("created", account.getLong("created_ms")); a.put("data", account.toString())
            // insertWithOnConflict returns -1 on failure, and check turns that into an
            // IllegalStateException, which skips setTransactionSuccessful.
            check(db.insertWithOnConflict("accounts", null, a, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "ذخیره حساب ناموفق بود" }
            for (p in positions) {
                val v = ContentValues(); v.put("account_id", id); v.put("signal_id", p.getString("signal_id")); v.put("created", p.getLong("created_ms")); v.put("data", p.toString())
                check(db.insertWithOnConflict("paper_positions", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "ذخیره پوزیشن ناموفق بود" }
            }
            for (e in events) {
                val v = ContentValues(); v.put("account_id", id); v.put("time_ms", e.getLong("time_ms")); v.put("data", e.toString())
                val eventId = db.insertOrThrow("paper_events", null, v)
                committed += JSONObject(e.toString()).put("event_id", eventId).put("account_id", id)
            }
            db.setTransactionSuccessful(); return committed
        } finally { db.endTransaction() }
    }

    /**
     * Positions with remaining lots become DATA_GAP and WAITING ones become CANCELLED, with the
     * reason stored in rejection. Only these changed positions are rewritten, together with the
     * FROZEN account and an ACCOUNT_FROZEN event whose amounts are zero. getJSONObject throws if
     * the account has no snapshot.
     */
    private fun freezePersisted(why: String) {
        for (account in accountList().filter { it.optString("state") == "ACTIVE" }) {
            val now = System.currentTimeMillis(); val id = account.getString("id")
            val positions = report(id).getJSONArray("positions"); val dirty = ArrayList<JSONObject>()
            for (i in 0 until positions.length()) { val p = positions.getJSONObject(i); if (p.optDouble("remaining_lots", 0.0) > 0) { p.put("status", "DATA_GAP").put("rejection", why); dirty += p } else if (p.optString("status") == "WAITING") { p.put("status", "CANCELLED").put("finished_ms", now).put("rejection", why); dirty += p } }
            account.put("state", "FROZEN").put("reason", why).put("updated_ms", now)
            val event = JSONObject().put("time_ms", now).put("position_id", 0).put("strategy", "__ACCOUNT__").put("type", "ACCOUNT_FROZEN").put("net_cash", 0).put("gross_pnl", 0).put("fee", 0).put("financing", 0).put("reason", why).put("snapshot", account.getJSONObject("snapshot"))
            commit(account, dirty, listOf(event))
        }
    }

    /**
     * This is schema version 1, and onUpgrade leaves existing tables as they are.
     */
    private class Database(context: Context) : SQLiteOpenHelper(context, "live-paper.sqlite", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE accounts(id TEXT PRIMARY KEY,created INTEGER NOT NULL,data TEXT NOT NULL)")
            db.execSQL("CREATE TABLE paper_positions(account_id TEXT NOT NULL,signal_id TEXT NOT NULL,created INTEGER NOT NULL,data TEXT NOT NULL,PRIMARY KEY(account_id,signal_id))")
            db.execSQL("CREATE TABLE paper_events(id INTEGER PRIMARY KEY AUTOINCREMENT,account_id TEXT NOT NULL,time_ms INTEGER NOT NULL,data TEXT NOT NULL)")
            db.execSQL("CREATE INDEX paper_events_account ON paper_events(account_id,time_ms)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * Both fields are read and written only while holding the LivePaperStore class lock.
     */
    companion object { private var shared: Database? = null; private var recovered = false }
}
