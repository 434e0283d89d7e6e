package com.elvelix.rasad

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId

class AccountReportActivity : Activity() {
    private lateinit var sourceTitle:TextView; private lateinit var state:TextView
    private val ink=Color.rgb(236,244,248)
    private val muted=Color.rgb(148,170,188)
    private val zone=ZoneId.of("Asia/Tehran")
    private var filter=Filter(null,null,false)

    private fun snapshots(r:AccountReport,selected:LocalDate?):SnapshotView{
        // With no day selected the window is unbounded. Otherwise it runs from midnight to the
        // next midnight in Tehran time, with the end excluded.
        val start=selected?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?:Long.MIN_VALUE
        val end=selected?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?:Long.MAX_VALUE
        var latest:AccountSnapshot?=null
        var dayLatest:AccountSnapshot?=null
        val kept=ArrayList<AccountSnapshot>()
        var stride=1L
        var ordinal=0L
        AccountReportCsv.forEach(r.snapshotsFile){row->
            val time=AccountReportCsv.long(row,"time_ms")
            // Rows at or after the window end are skipped, so latest is the last row read before
            // the day ends, even when that row falls before the day.
            if(time<end){
                val current=snapshot(row)
                latest=current
                if(time>=start){
                    dayLatest=current
                    // Each in-window row gets an ordinal, and only every stride-th one is kept.
                    // For example, at 513 kept points the list drops to 257 and stride becomes 2.
                    if(ordinal%stride==0L){
                        kept+=current
                        // Cap the series at 512 points: halve it and double the sampling stride.
                        if(kept.size>512){val compact=kept.filterIndexed{i,_->i%2==0};kept.clear();kept+=compact;stride*=2}
                    }
                    ordinal++
                }
            }
            true
        }
        // Always end the series on the day's last snapshot, even when sampling skipped it.
        dayLatest?.let{if(kept.lastOrNull()!=it)kept+=it}
        // With no day selected the header uses the report's final snapshot, not the last row read.
        return SnapshotView(if(selected==null)r.finalSnapshot else latest,kept)
    }

    private fun snapshot(row:Map<String,String>):AccountSnapshot=AccountSnapshot(
        AccountReportCsv.long(row,"time_ms"),AccountReportCsv.decimal(row,"balance"),AccountReportCsv.decimal(row,"equity"),
        AccountReportCsv.decimal(row,"used_margin"),AccountReportCsv.decimal(row,"free_margin"),
        AccountReportCsv.nullableDecimal(row,"margin_level"),AccountReportCsv.decimal(row,"floating_pnl"),
        AccountReportCsv.decimal(row,"cash"),AccountReportCsv.long(row,"open_positions").toInt())
    private fun daily(r:AccountReport,f:Filter):List<Daily>{
        val grouped=linkedMapOf<String,Daily>()
        AccountReportCsv.forEach(r.dailyFile){row->
            val strategy=AccountReportCsv.required(row,"strategy"); val day=LocalDate.parse(AccountReportCsv.required(row,"day"))
            if((f.day==null||f.day==day)&&(f.strategy==null||strategy==f.strategy)){
                // All days that pass the filter are summed into one row per strategy.
                val old=grouped[strategy]?:Daily(strategy,0,0,0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
                grouped[strategy]=Daily(strategy,old.entries+AccountReportCsv.long(row,"entries"),old.closed+AccountReportCsv.long(row,"closed"),old.rejected+AccountReportCsv.long(row,"rejected"),old.profit+AccountReportCsv.decimal(row,"profit_cash"),old.loss+AccountReportCsv.decimal(row,"loss_cash"),old.net+AccountReportCsv.decimal(row,"net_cash"),old.grossProfit+AccountReportCsv.decimal(row,"gross_profit"),old.grossLoss+AccountReportCsv.decimal(row,"gross_loss"),old.fees+AccountReportCsv.decimal(row,"fees"),old.financing+AccountReportCsv.decimal(row,"financing"))
            }
            true
        }
        // Expected strategies with no matching rows still get an all-zero row, so each one
        // appears.
        val expected=f.strategy?.let{listOf(it)}?:listOf("__ACCOUNT__","SP2L","Pro-BTB","Micro-MAP")
        for(strategy in expected)if(strategy!in grouped)grouped[strategy]=Daily(strategy,0,0,0,0.0,0.0,0.0,0.0,0.0,0.0,0.0)
        // The __ACCOUNT__ row sorts first because false orders before true, and the rest follow by
        // name.
        return grouped.values.sortedWith(compareBy<Daily>{it.strategy!="__ACCOUNT__"}.thenBy{it.strategy})
    }

    private fun render(r:AccountReport,loaded:Loaded){
        sourceTitle.text="${r.historyName}\nمنبع قیمت: ${r.source}\n${if(r.settings.mode==AccountMode.SPOT)"حساب نقدی (Spot)" else "حساب اهرمی"} · واحد حساب: ${r.settings.currency}"
        state.text="${filter.day?.toString()?:"همه روزها"} · ${loaded.rows.count} ${if(filter.events)"رویداد" else "پوزیشن / درخواست"} مطابق فیلتر"; state.setTextColor(muted)
        renderSummary(r,loaded.snapshots); renderDaily(r,loaded.daily,loaded.closed); renderRows(r,loaded.rows)
    }

    private fun metric(parent:LinearLayout,title:String,value:String,color:Int=ink){parent.addView(label(title,12f,muted));parent.addView(label(value,23f,color,true));gap(parent,11)}
}
