/*
 * Keeps a local SQLite journal of trading positions, keyed by source and id and stored as JSON
 * text. Positions arrive either as pushed snapshots or as pages fetched from a remote engine over
 * HTTP. Every instance writes through one database helper held in the companion object, and the
 * first instance in a process closes out open rows of direct sources. ingest drops items whose
 * text matches the in-memory cache, then writes the rest in one transaction that never moves a row
 * back in state rank or update time. records reads rows back page by page as PositionRecord
 * values.
 */
package com.elvelix.rasad

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class PositionJournal(context: Context) {
    /**
     * The helper is created once per process under the class lock, from the application context,
     * so all journals share one connection.
     */
    private val db = synchronized(PositionJournal::class.java) {
        if (shared == null) shared = Database(context.applicationContext)
        shared!!.writableDatabase
    }
    /**
     * Maps source, a NUL character and id to the last JSON text written, so resending an identical
     * item skips the database.
     */
    private val seen = SeenCache()

    /**
     * This must follow db and seen, because invalidateOpen calls ingest, which uses both.
     */
    init {
        // Once per process, close out positions still left open by direct sources.
        synchronized(PositionJournal::class.java) {
            // "direct" and "direct:nobitex" are swept even when they have no rows, in which case
            // ingest gets an empty array and writes nothing.
            if (!recoveredDirect) {
                (sources().filter { it == "direct" || it.startsWith("direct:") } + listOf("direct", "direct:nobitex"))
                    .distinct()
                    .forEach { invalidateOpen(it) }
                recoveredDirect = true
            }
        }
    }

    @Synchronized
    fun ingest(source: String, snapshot: JSONObject) {
        // Either a "signals" or a "positions" array is accepted, and a snapshot with neither is
        // ignored.
        val items = snapshot.optJSONArray("signals") ?: snapshot.optJSONArray("positions") ?: return
        val changed = mutableListOf<Triple<String, Long, String>>()
        for (i in 0 until items.length()) {
            val s = items.optJSONObject(i) ?: continue
            val id = s.optString("id"); if (id.isBlank()) continue
            if (s.optBoolean("demo")) continue
            val data = s.toString(); val key = "$source\u0000$id"
            // The whole JSON text is compared, so a change in any field counts as a change.
            if (seen[key] == data) continue
            // The time falls back from updated_ms to finished_ms, then to trigger_ms, and finally
            // to 0.
            val updated = s.optLong("updated_ms", s.optLong("finished_ms", s.optLong("trigger_ms")))
            changed += Triple(id, updated, data)
        }
        if (changed.isEmpty()) return
        db.beginTransaction()
        try {
            changed.forEach { (id, updated, data) ->
                val row = JSONObject(data); val rank = stateRank(row.optString("status")); val values = ContentValues().apply {
                    put("source", source); put("id", id); put("updated", updated); put("data", data); put("state_rank", rank)
                }
                // Only overwrite rows that are not further along in state or time.
                if (db.update("positions", values, "source=? AND id=? AND state_rank<=? AND updated<=?", arrayOf(source, id, rank.toString(), updated.toString())) == 0)
                    // When the guarded update matches nothing, either the row is missing and gets
                    // inserted, or it is further along and the UNIQUE(source,id) conflict leaves
                    // it untouched. For example, a stored TP1 (rank 2) ignores an incoming ACTIVE
                    // (rank 1), but a STOP (rank 4) that is at least as recent replaces it.
                    db.insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // The cache is filled only after the commit, so items from a failed transaction are tried
        // again on the next snapshot.
        changed.forEach { (id, _, data) -> seen["$source\u0000$id"] = data }
    }

    /**
     * Lazily reads 250 rows at a time after the last rowid, so no cursor stays open between
     * yields. Rows whose trigger_ms is 0 or less are not yielded but still move the paging
     * position forward.
     */
    fun records(source: String? = null): Sequence<PositionRecord> = sequence {
        var after = 0L
        while (true) {
            val page = buildList {
                val selection = if (source == null) "rowid>?" else "rowid>? AND source=?"
                val args = if (source == null) arrayOf(after.toString()) else arrayOf(after.toString(), source)
                db.rawQuery("SELECT rowid,source,data FROM positions WHERE $selection ORDER BY rowid LIMIT 250", args).use { cursor: Cursor ->
                    while (cursor.moveToNext()) add(cursor.getLong(0) to record(cursor.getString(1), JSONObject(cursor.getString(2))))
                }
            }
            if (page.isEmpty()) break
            after = page.last().first
            for ((_, r) in page) if (r.triggerMs > 0L) yield(r)
        }
    }

    fun sources(): List<String> = db.rawQuery("SELECT DISTINCT source FROM positions ORDER BY source", null).use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0)) }
    }

    @Synchronized
    fun invalidateOpen(source: String) {
        // WAITING rows become CANCELLED, and ACTIVE or TP1 rows become DATA_GAP with a null
        // result, each stamped with the current time.
        val updated = org.json.JSONArray()
        db.rawQuery("SELECT data FROM positions WHERE source=?", arrayOf(source)).use { c: Cursor ->
            while (c.moveToNext()) {
                val s = JSONObject(c.getString(0))
                when (s.optString("status")) {
                    "WAITING" -> { val now = System.currentTimeMillis(); updated.put(s.put("status", "CANCELLED").put("updated_ms", now).put("finished_ms", now)) }
                    "ACTIVE", "TP1" -> { val now = System.currentTimeMillis(); updated.put(s.put("status", "DATA_GAP").put("updated_ms", now).put("finished_ms", now).put("result_r", JSONObject.NULL)) }
                }
            }
        }
        // Going through ingest applies the rank guard: CANCELLED and DATA_GAP rank 3, above every
        // open state, so they replace the rows unless a stored time is later than now.
        ingest(source, JSONObject().put("signals", updated))
    }

    @Throws(IOException::class, JSONException::class)
    fun syncEngine(base: String, token: String): Int {
        // The source is derived before the token is checked, so a malformed base fails first, from
        // URL or require.
        val source = engineSource(base); if (token.isBlank()) throw IOException("کد اتصال موتور وارد نشده است")

        var after = 0L
        var count = 0
        // Pages through the engine by the after cursor until has_more is false, and an interrupt
        // ends the loop with the exception below.
        while (!Thread.currentThread().isInterrupted) {
            val connection = URL("${base.trim().trimEnd('/')}/api/positions?after=$after&limit=500").openConnection() as HttpURLConnection
            val snapshot = try {
                connection.connectTimeout = 15000; connection.readTimeout = 15000; connection.useCaches = false
                // A redirect is not followed, so a 3xx status falls to the error branch.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "application/json")
                when (connection.responseCode) {
                    404 -> throw IOException("گزارش کامل به موتور رصد نسخه ۰٫۳ یا جدیدتر نیاز دارد؛ موتور داخل فایل ZIP را اجرا کنید")
                    200 -> JSONObject(connection.inputStream.use { input ->
                        val bytes = java.io.ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The check runs before each write, so the collected body never goes
                            // past 4,000,000 bytes.
                            if (bytes.size() + read > 4_000_000) throw IOException("پاسخ گزارش بیش از اندازه است")
                            bytes.write(buffer, 0, read)
                        }
                        bytes.toString("UTF-8")
                    })
                    else -> throw IOException(FeedErrors.http(connection.responseCode, "دفتر پوزیشن‌های موتور"))
                }
            } finally { connection.disconnect() }
            // Engine pages must carry "positions", even though ingest also accepts "signals".
            val positions = snapshot.optJSONArray("positions") ?: throw IOException("پاسخ دفتر پوزیشن‌ها معتبر نیست")
            // The count includes items that ingest skips: blank ids, demo items and unchanged
            // items.
            ingest(source, snapshot); count += positions.length()
            if (!snapshot.optBoolean("has_more")) return count
            val next = snapshot.optLong("next_after", -1L)
            // A missing next_after reads as -1 and fails this check, so a page that claims more
            // without a growing cursor cannot loop forever.
            if (next <= after) throw IOException("صفحه‌بندی گزارش موتور پیشرفت نمی‌کند")
            after = next
        }
        throw IOException("دریافت گزارش متوقف شد")
    }

    internal fun record(source: String, s: JSONObject): PositionRecord {
        // A result is kept only for TP2, STOP and STOP_AFTER_TP1, and only when it is present and
        // finite.
        val status = s.optString("status"); val value = if (status in listOf("TP2", "STOP", "STOP_AFTER_TP1") && !s.isNull("result_r")) s.optDouble("result_r").takeIf(Double::isFinite) else null
        // For example, a DATA_GAP row with finished_ms 0 and updated_ms 500 gets 500, while an
        // open status with no finished_ms gets 0.
        val finished = s.optLong("finished_ms").takeIf { it > 0L } ?: if (status !in listOf("ACTIVE", "TP1", "WAITING")) s.optLong("updated_ms") else 0L
        return PositionRecord(s.optString("id"), source, s.optString("key"), s.optString("strategy"), s.optString("side"),
            s.optDouble("entry"), s.optDouble("stop"), s.optDouble("tp1"), s.optDouble("tp2"), s.optLong("trigger_ms"),
            finished, status, value, s.optDouble("fill_reference", 0.0), s.optBoolean("demo"))
    }
    companion object {
        /**
         * Both fields are read and written only under the class lock.
         */
        private var recoveredDirect = false
        private var shared: Database? = null
        /**
         * Any other status, including CANCELLED, DATA_GAP and an empty one, ranks 3, between TP1
         * and the final states.
         */
        private fun stateRank(status: String): Int = when (status) { "WAITING" -> 0; "ACTIVE" -> 1; "TP1" -> 2; "TP2", "STOP" -> 4; "STOP_AFTER_TP1" -> 4; else -> 3 }
        fun engineSource(base: String): String {
            val uri = URL(base.trim())
            require(uri.protocol in listOf("http", "https") && uri.userInfo == null && uri.query == null && uri.ref == null) {
                "نشانی موتور باید HTTP/HTTPS و بدون اطلاعات ورود یا پارامتر باشد"
            }
            return "engine:${uri.protocol.lowercase(Locale.US)}://${uri.host.lowercase(Locale.US)}" +
                (if (uri.port >= 0 && uri.port != uri.defaultPort) ":${uri.port}" else "") +
                uri.path.trimEnd('/')
        }
    }

    private class Database(context: Context) : SQLiteOpenHelper(context, "positions.sqlite", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE positions (source TEXT NOT NULL,id TEXT NOT NULL,updated INTEGER NOT NULL,data TEXT NOT NULL,state_rank INTEGER NOT NULL DEFAULT 0,UNIQUE(source,id))")
            db.execSQL("CREATE INDEX positions_source ON positions(source)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version 1 rows get the new column at 0 and then have their rank rebuilt from the
            // stored status; left at 0, any equally recent or newer incoming state would overwrite
            // them.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE positions ADD COLUMN state_rank INTEGER NOT NULL DEFAULT 0")
                db.rawQuery("SELECT rowid,data FROM positions", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val values = ContentValues().apply {
                            put("state_rank", stateRank(JSONObject(cursor.getString(1)).optString("status")))
                        }
                        db.update("positions", values, "rowid=?", arrayOf(cursor.getLong(0).toString()))
                    }
                }
            }
        }
    }

}
