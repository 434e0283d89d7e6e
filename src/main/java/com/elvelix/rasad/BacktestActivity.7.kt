package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.LinearLayout
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.text.toDoubleOrNull

class BacktestActivity : Activity() {
    private val bg=Color.rgb(5,18,32); private val panel=Color.rgb(17,31,47); private val ink=Color.rgb(236,244,248)
    private val muted=Color.rgb(148,170,188); private val teal=Color.rgb(85,226,178); private val red=Color.rgb(255,93,108); private val gold=Color.rgb(243,189,104)
    /**
     * reportPage is zero-based. The heading shows it plus one.
     */
    private var exportFile: File?=null; private var report: BtReport?=null; private var reportPage=0; private lateinit var resultBox: LinearLayout

    private val dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    // Adds a titled metric card to the result box.
    private fun metric(title:String, value:String, color:Int=ink){val box=col().apply{background=shape(panel); setPadding(dp(12),dp(10),dp(12),dp(10))}
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        resultBox.addView(box,LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(8)})
        box.addView(label(title,12f,muted)); box.addView(label(value,20f,color,true))
    }

    /**
     * Unknown status codes are shown as they are.
     */
    private fun statusName(s:String)=when(s){"TP1"->"هدف اول";"TP2"->"هدف دوم";"STOP"->"حد ضرر";"EXPIRED"->"مهلت ورود تمام شد";"CANCELLED"->"ساختار باطل شد";"OPEN_AT_END"->"باز در پایان؛ خارج از آمار سود";"STOP_AFTER_TP1"->"حد ضرر پس از هدف اول";"WAITING_AT_END"->"منتظر ورود در پایان";"DATA_GAP"->"فاصله داده؛ نتیجه نامعلوم";"MISSED"->"پرش قیمت؛ ورود انجام نشد";else->s}
    /**
     * Clearing first lets page changes rebuild the view without stacking old cards. With no
     * report, nothing is drawn.
     */
    private fun renderReport(){val r=report?:return; resultBox.removeAllViews(); resultBox.addView(label("گزارش شبیه‌سازی",22f,teal,true)); gap(resultBox)
        resultBox.addView(label(r.notes,12f,muted)); gap(resultBox)
        // A null profit factor is shown as undefined because closed losses are zero.
        resultBox.addView(label("${r.bars} کندل · ${r.signals} ستاپ · ${r.entered} ورود فرضی\n${r.completed} نتیجه بسته‌شده · ${r.wins} مثبت · ${r.losses} منفی\nخالص: ${number(r.netR)}R · نرخ نتیجه مثبت: ${number(r.winRate)}٪\nبیشترین افت تجمعی: ${number(r.maxDrawdownR)}R\nضریب سود: ${r.profitFactor?.let{number(it)}?:"تعریف‌نشده (زیان بسته‌شده صفر)"}\nفاصله‌های زمانی: ${r.gaps} · ورودهای بی‌نتیجه: ${r.unresolved}",16f,ink,true))
        gap(resultBox); resultBox.addView(label("ابهام‌های کندلی با محاسبه محافظه‌کارانه: ${r.ambiguousCases}\nکندل‌های M1 پیوسته قبل از شروع: ${r.warmupBars}\nآماده‌سازی به تایم‌فریم وابسته است؛ تا جمع‌شدن کندل‌های بسته‌شده کافی، روش مربوطه سیگنال نمی‌دهد.",12f,gold))
        gap(resultBox); resultBox.addView(label("افت سرمایه بر اساس نتایج بسته‌شده و R ثابت است؛ افت شناور داخل معامله و درصد واقعی حساب نیست. سیگنال‌های باز، داده‌گمشده و بدون ورود در نرخ برد منظور نمی‌شوند. داده کندلی ترتیب دقیق تیک‌ها را نشان نمی‌دهد؛ نتیجه تأیید سودآوری زنده نیست.",12f,gold))
        // The report file is kept in exportFile before the picker opens, and 702 is this picker's
        // request code.
        action(resultBox,"ذخیره تمام جزئیات به CSV"){exportFile=r.output; startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE,"Rasad-backtest-${r.output.name}"),702)}
        action(resultBox,"سود و زیان روزانه هر استراتژی / تمام پوزیشن‌ها",true){startActivity(Intent(this, ReportsActivity::class.java).putExtra("report_path", r.output.absolutePath))}
        gap(resultBox); resultBox.addView(label("جزئیات سیگنال‌ها · صفحه ${reportPage+1}",17f,ink,true))
        val rows=BacktestEngine.readPage(r.output,reportPage)
        if(rows.isEmpty()) resultBox.addView(label("سیگنالی در این صفحه نیست؛ نبود سیگنال به معنی ساخته‌شدن داده نمونه نیست.",13f,muted))
        // Rows with fewer than 13 fields are skipped, because the card reads columns up to index
        // 11.
        rows.forEach{c->if(c.size>=13){col().apply{background=shape(panel); setPadding(dp(12),dp(10),dp(12),dp(10)); resultBox.addView(this,LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(9)})
            // Any side other than exactly "BUY" is shown as the sell scenario.
            addView(label("${c[1]} · ${if(c[2]=="BUY") "خرید مشروط" else "فروش / سناریوی نزولی"}",15f,teal,true))
            // Column 0 holds epoch milliseconds, formatted with the UTC formatter so it matches
            // the "UTC" suffix.
            addView(label("${dateTimeFmt.format(Instant.ofEpochMilli(c[0].toLong()))} UTC · ${statusName(c[8])}",12f,gold))
            // A result in column 11 that doesn't parse as a number is shown as not calculated
            // instead of as a number.
            addView(label("ورود: ${c[4]}   حد ضرر: ${c[5]}\nTP1: ${c[6]}   TP2: ${c[7]}\nنتیجه: ${c[11].toDoubleOrNull()?.let{number(it)+"R"}?:"محاسبه نشده"}",13f,ink))
            action(this,"نمایش کندل‌های اطراف سیگنال"){showSignalChart(c)}
        }}}
        // Pages hold 30 signals each.
        if(reportPage>0)action(resultBox,"صفحه قبل"){reportPage--;renderReport()}; if((reportPage+1)*30 < r.signals)action(resultBox,"صفحه بعد"){reportPage++;renderReport()}
    }
}
