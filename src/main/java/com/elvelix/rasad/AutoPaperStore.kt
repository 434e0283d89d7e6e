/*
 * Stores automatic paper-trading positions and their events as JSON text in one SQLite database,
 * shared by every instance through a single helper. positions() and events() read all rows back,
 * while commit() writes a batch of both inside one transaction. Events are deduplicated by
 * position id, type and time. A repeat is accepted only when its stored result matches, and any
 * failure rolls back the whole batch. Callers see event ids as row ids shifted by a fixed offset,
 * and both readers use the same offset.
 */
package com.elvelix.rasad

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class AutoPaperStore(context: Context) {
    /**
     * The helper is created once under the class lock from the application context, so later
     * instances reuse its writable database.
     */
    private val db = synchronized(AutoPaperStore::class.java) {
        if (shared == null) shared = Database(context.applicationContext)
        shared!!.writableDatabase
    }

    /**
     * Ties on creation time fall back to auto_id, both descending.
     */
    fun positions(): List<JSONObject> = db.rawQuery(
        "SELECT data FROM auto_positions ORDER BY created DESC,auto_id DESC", null
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) }
    }

    fun events(): List<JSONObject> = db.rawQuery(
        "SELECT id,data FROM auto_events ORDER BY time_ms,id", null
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // event_id is derived, not stored: row id 7 becomes 1_000_000_000_007, the same
                // value commit returns for a fresh insert.
                add(JSONObject(cursor.getString(1)).put("event_id", EVENT_BASE + cursor.getLong(0)))
            }
        }
    }

    /**
     * Locks only this instance, so two commits through the same store object never interleave.
     */
    @Synchronized
    fun commit(positions: List<JSONObject>, events: List<JSONObject>): List<JSONObject> {
        if (positions.isEmpty() && events.isEmpty()) return emptyList()
        val output = mutableListOf<JSONObject>()
        db.beginTransaction()
        try {
            positions.forEach { position ->
                val values = ContentValues().apply {
                    put("auto_id", position.getString("auto_id"))
                    put("source", position.getString("source"))
                    put("market_key", position.getString("key"))
                    put("timeframe", position.getInt("timeframe_minutes"))
                    put("signal_id", position.getString("signal_id"))
                    put("created", position.getLong("created_ms"))
                    put("status", position.getString("status"))
                    put("data", position.toString())
                }
                // REPLACE lets a later commit overwrite the row with the same auto_id, and also
                // deletes any other row sharing the source, market, timeframe and signal tuple. A
                // missing JSON field throws and aborts the batch.
                if (db.insertWithOnConflict("auto_positions", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                    throw IllegalStateException("ذخیره پوزیشن خودکار ناموفق بود")
                }
            }
            events.forEach { source ->
                val event = JSONObject(source.toString())
                val positionId = event.getString("auto_id")
                // For example auto_id a1, type CLOSE and time_ms 5000 give the key a1|CLOSE|5000.
                val key = "$positionId|${event.getString("type")}|${event.getLong("time_ms")}"
                val values = ContentValues().apply {
                    put("event_key", key)
                    put("auto_id", positionId)
                    put("time_ms", event.getLong("time_ms"))
                    put("data", event.toString())
                }
                // IGNORE yields -1 on a duplicate event_key instead of throwing; only newly
                // inserted events are returned to the caller.
                val inserted = db.insertWithOnConflict("auto_events", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                if (inserted != -1L) {
                    output += event.put("event_id", EVENT_BASE + inserted)
                } else {
                    // An event with this key is already stored; it must carry the same result.
                    val existing = db.rawQuery(
                        "SELECT data FROM auto_events WHERE event_key=?", arrayOf(key)
                    ).use { if (it.moveToFirst()) it.getString(0) else null }
                        ?: throw IllegalStateException("ذخیره رویداد تسویه ناموفق بود")
                    val old = JSONObject(existing)
                    val same = old.optString("auto_id") == positionId &&
                        old.optString("type") == event.optString("type") &&
                        old.optDouble("net_cash") == event.optDouble("net_cash") &&
                        old.optDouble("position_net_pnl") == event.optDouble("position_net_pnl") &&
                        old.optDouble("price") == event.optDouble("price") &&
                        old.optDouble("quantity") == event.optDouble("quantity") &&
                        old.optBoolean("position_closed") == event.optBoolean("position_closed")
                    // Any differing field throws, which also discards the positions already
                    // written in this call.
                    if (!same) throw IllegalStateException("رویداد تکراری با نتیجه متفاوت است")
                }
            }
            // Reached only if every row succeeded; endTransaction in finally commits or rolls back
            // on that basis.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return output
    }

    /**
     * Schema version 1 with a no-op upgrade. The indexes order positions by market tuple and
     * creation time, and events by position and time.
     */
    private class Database(context: Context) : SQLiteOpenHelper(context, "auto-paper.sqlite", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE auto_positions(" +
                    "auto_id TEXT PRIMARY KEY," +
                    "source TEXT NOT NULL," +
                    "market_key TEXT NOT NULL," +
                    "timeframe INTEGER NOT NULL," +
                    "signal_id TEXT NOT NULL," +
                    "created INTEGER NOT NULL," +
                    "status TEXT NOT NULL," +
                    "data TEXT NOT NULL," +
                    "UNIQUE(source,market_key,timeframe,signal_id))"
            )
            db.execSQL("CREATE INDEX auto_positions_market ON auto_positions(source,market_key,timeframe,created)")
            db.execSQL(
                "CREATE TABLE auto_events(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "event_key TEXT UNIQUE NOT NULL," +
                    "auto_id TEXT NOT NULL," +
                    "time_ms INTEGER NOT NULL," +
                    "data TEXT NOT NULL)"
            )
            db.execSQL("CREATE INDEX auto_events_position ON auto_events(auto_id,time_ms)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        // Added to auto_events row ids to form event_id.
        private const val EVENT_BASE = 1_000_000_000_000L
        private var shared: Database? = null
    }
}
