/*
 * Carries one run's signal and trade counts, R results and output file.
 */
package com.elvelix.rasad

import java.io.File

data class BtReport(val signals:Int,val entered:Int,val completed:Int,val wins:Int,val losses:Int,val netR:Double,val profitFactor:Double?,val maxDrawdownR:Double,val gaps:Int,val bars:Long,val unresolved:Int,val output:File,val notes:String,val warmupBars:Int=0,val ambiguousCases:Int=0,val historyId:String=""){
    /**
     * Percent of completed: 3 wins of 4 gives 75.0; zero completed yields 0.0.
     */
    val winRate:Double get()=if(completed==0) 0.0 else wins*100.0/completed
}
