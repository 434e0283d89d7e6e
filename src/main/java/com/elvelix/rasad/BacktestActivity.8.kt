package com.elvelix.rasad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class BacktestActivity : Activity() {
    private var report: BtReport? = null
    private lateinit var state: TextView
    internal val panel = Color.rgb(17,31,47)
    private val muted = Color.rgb(148,170,188)
    private var items: List<HistoryMeta> = emptyList()
    /**
     * UTC keeps the dialog title independent of the device time zone.
     */
    private val dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    // Finds the stored history entry for the current report, loads its bars in the
    // background, and then draws the candle chart and its levels in a dialog.
    private fun showSignalChart(row: List<String>) {
        val meta = items.firstOrNull{it.id==report?.historyId} ?: return error(IllegalArgumentException("آرشیو اصلی این گزارش دیگر روی گوشی موجود نیست"))
        // Column 0 holds the signal time in epoch milliseconds; a non-numeric value throws here.
        val t = row[0].toLong()
        work("خواندن کندل‌های ذخیره‌شده…") {
            // The window runs from 90 minutes before the signal to 30 minutes after (5,400,000 and
            // 1,800,000 ms), 120 minutes in all, matching the 120 passed.
            val bars = HistoryStore.preview(meta, t-90*60*1000, t+30*60*1000, 120)
            ui {
                val root = col(); root.setPadding(dp(12),dp(12),dp(12),dp(12)); root.setBackgroundColor(panel)
                root.addView(label("نمودار اجرای M1 آرشیو · تاریخی، بدون اتصال؛ تایم‌فریم تحلیل در گزارش نوشته شده است",12f,muted))
                val chart = CandleChart(this)
                chart.setBars(JSONArray().also{a->bars.forEach{a.put(JSONObject().put("t",it.t).put("o",it.o).put("h",it.h).put("l",it.l).put("c",it.c))}})
                // Columns 4 to 7 are entry, stop, tp1 and tp2, in that order.
                chart.setLevels(JSONObject().put("entry",row[4].toDouble()).put("stop",row[5].toDouble()).put("tp1",row[6].toDouble()).put("tp2",row[7].toDouble()))
                root.addView(chart,LinearLayout.LayoutParams(-1,dp(250)))
                AlertDialog.Builder(this).setTitle("${row[1]} · ${dateTimeFmt.format(Instant.ofEpochMilli(t))}").setView(root)
                    .setPositiveButton("بستن",null).show()
                state.text="نمودار تاریخی خوانده شد"
            }
        }
    }
}
