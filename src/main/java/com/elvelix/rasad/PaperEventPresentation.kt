/*
 * Turns a paper-trading event JSON object into a display Item, or null when the event must not be
 * shown, and formats signed money amounts for that display. Events with a non-positive id, the
 * demo flag, a blank account or a blank currency are rejected. ENTRY events with a BUY or SELL
 * side yield a title and no amount; the exit types in the set yield a signed amount and a final or
 * partial kind.
 */
package com.elvelix.rasad

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import org.json.JSONObject

object PaperEventPresentation {
    data class Item(val eventId: Long,val title:String,val amount:Double?,val currency:String,val detail:String,val kind:String)
    private val exits=setOf("TP1","TP2","STOP","STOP_AFTER_TP1","STOP_OUT","CLOSED")
    fun from(event:JSONObject):Item?{
        val id=event.optLong("event_id")
        /**
         * optLong yields 0 for a missing id, so events without one are dropped here.
         */
        if(id<=0||event.optBoolean("demo")||event.optString("account_id").isBlank())return null
        val type=event.optString("type");val raw=event.optString("currency");val unit=if(raw=="USD_BENCH")"دلار مبنای مقایسه"else raw
        if(unit.isBlank())return null
        /**
         * substringAfter returns the whole key when it has no colon; key "BTC:breakout" with
         * strategy "trend" gives "breakout · trend", and blank parts are skipped.
         */
        val key=event.optString("key");val detail=listOf(key.substringAfter(':'),event.optString("strategy")).filter{it.isNotBlank()}.joinToString(" · ")
        if(type=="ENTRY"){
            val side=event.optString("side");if(side!="BUY"&&side!="SELL")return null
            val virtual=if(event.optString("account_id").startsWith("auto:"))"مجازی"else"فرضی"
            val title=(if(side=="BUY")"خرید " else "فروش ")+virtual+" انجام شد"
            return Item(id,title,null,unit,detail,"ENTRY")
        }
        if(type !in exits)return null
        val positionClosed=event.optBoolean("position_closed")
        // Closed positions report the net P&L of the whole position, partial exits the cash of this exit
        val amount=event.optDouble(if(positionClosed)"position_net_pnl"else"net_cash",Double.NaN).takeIf{it.isFinite()}?:return null
        val result=when{amount>0->"سود";amount<0->"ضرر";else->"سربه\u200cسر"}
        val scope=if(positionClosed)" نهایی پوزیشن"else" خروج جزئی"
        return Item(id,result+scope,amount,unit,detail,if(positionClosed)"FINAL"else"PARTIAL")
    }
    /**
     * Amounts below 0.01 get more decimals so they do not round to zero: 0.0042 gives ceil(2.38)+1
     * = 4 digits, "+0.0042"; the count is clamped to 2..8. Non-finite input throws, negatives use
     * the U+2212 minus sign, and Locale.US fixes the grouping and decimal marks.
     */
    fun money(value:Double):String{require(value.isFinite());val magnitude=abs(value);val digits=if(magnitude>0&&magnitude<0.01)(ceil(-log10(magnitude)).toInt()+1).coerceIn(2,8)else 2;val sign=when{value>0->"+";value<0->"−";else->""};return sign+"%,.${digits}f".format(Locale.US,magnitude)}
}
