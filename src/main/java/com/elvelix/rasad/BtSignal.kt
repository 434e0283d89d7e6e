/*
 * One order's price levels plus mutable status, timing and R result, starting WAITING and unset.
 */
package com.elvelix.rasad

import kotlin.math.abs

data class BtSignal(val strategy:String,val side:Int,val order:String,val entry:Double,val stop:Double,val tp1:Double,val tp2:Double,val createdMs:Long,val sourceMs:Long,var status:String="WAITING",var triggerMs:Long=0L,var finishedMs:Long=0L,var tp1Hit:Boolean=false,var resultR:Double?=null,var fillReference:Double=0.0,val timeframeMinutes:Int=1){
    /**
     * Sign-free, so entry 100 and stop 102 give 2.
     */
    val risk:Double get()=abs(entry-stop)
}
