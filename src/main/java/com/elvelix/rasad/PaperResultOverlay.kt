/*
 * Shows each incoming paper event as a centered card over the activity's content, one at a time,
 * then dissolves it into a drifting particle mist. start subscribes to PaperEventBus; each event
 * is converted by PaperEventPresentation.from, dropped if its id was already seen, and queued.
 * next takes the head of the queue, builds and adds the card, waits 1000 ms, runs a 420 ms fade,
 * and 430 ms later removes the card and calls itself, so cards chain until the queue is empty.
 * close cancels pending timers, the animation and the subscription, and the closed flag turns any
 * late callback into a no-op.
 */
package com.elvelix.rasad

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.ArrayDeque
import java.util.Random
import kotlin.math.pow
import kotlin.math.sin

class PaperResultOverlay(private val activity: Activity) : AutoCloseable {
    private val parent = activity.findViewById<ViewGroup>(android.R.id.content)
    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayDeque<PaperEventPresentation.Item>()
    /**
     * Insertion-ordered, so first() is the oldest id; at most 256 ids are remembered, so a very
     * old id can appear again.
     */
    private val seen = linkedSetOf<Long>()
    private var subscription: AutoCloseable? = null
    private var layer: FrameLayout? = null
    private var animation: ValueAnimator? = null
    private var showing = false
    /**
     * Counts items dropped from a full queue; reported in one toast once the queue drains, then
     * reset.
     */
    private var skipped = 0
    private var closed = false

    fun start() {
        subscription = PaperEventBus.subscribe{event ->
            if (closed || activity.isFinishing || activity.isDestroyed) return@subscribe
            val item = PaperEventPresentation.from(event) ?: return@subscribe
            // Drop duplicates; keep only the most recent ids and a bounded queue
            if (!seen.add(item.eventId)) return@subscribe
            if (seen.size > 256) seen.remove(seen.first())
            // With 32 items waiting, the oldest is discarded to make room for the newest.
            if (pending.size >= 32) { pending.removeFirst(); skipped++ }
            pending.addLast(item)
            // showing is true while a card is on screen; the running chain will reach this item,
            // so only an idle overlay starts next.
            if (!showing) next()
        }
    }

    private fun next() {
        if (closed) return
        val item = pending.pollFirst() ?: run {
            showing = false
            if (skipped > 0) { Toast.makeText(activity, "$skipped رویداد دیگر در گزارش ثبت شده است", Toast.LENGTH_SHORT).show(); skipped = 0 }
            return
        }
        showing = true
        val tint = when {
            // Entries, which have no amount, share the profit color; losses are red and an exactly
            // zero result uses the third color.
            item.amount == null || item.amount > 0 -> Color.rgb(85, 226, 178)
            item.amount < 0 -> Color.rgb(255, 103, 123)
            else -> Color.rgb(243, 189, 104)
        }
        val frame = FrameLayout(activity).apply{isClickable=false;importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_YES}
        val card = LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;setPadding(dp(18f).toInt(),dp(22f).toInt(),dp(18f).toInt(),dp(20f).toInt());background=GradientDrawable().apply{setColor(Color.argb(240,13,27,41));cornerRadius=dp(24f);setStroke(dp(1f).toInt().coerceAtLeast(1),tint)};elevation=dp(12f)}
        card.addView(label(item.title,22f,tint,bold=true),LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        if(item.amount!=null){
            // Single-line auto-sizing from 49 down to 22 sp keeps long numbers inside the fixed 74
            // dp row.
            val amount=label(PaperEventPresentation.money(item.amount),49f,tint,bold=true).apply{textDirection=View.TEXT_DIRECTION_LOCALE;isSingleLine=true;setAutoSizeTextTypeUniformWithConfiguration(22,49,1,TypedValue.COMPLEX_UNIT_SP)}
            card.addView(amount,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(74f).toInt()))
            card.addView(label(item.currency,18f,tint),LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        card.addView(label(item.detail,13f,Color.rgb(205,221,232)).apply{setPadding(0,dp(10f).toInt(),0,0)},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        // Width is 330 dp or the screen width minus 36 dp, whichever is smaller, leaving at least
        // 18 dp on each side.
        frame.addView(card,FrameLayout.LayoutParams(minOf(dp(330f).toInt(),activity.resources.displayMetrics.widthPixels-dp(36f).toInt()),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER))
        // Seeding with the event id makes the particle layout repeat for the same event; it stays
        // hidden until the fade begins.
        val mist=Mist(activity,tint,item.eventId).apply{visibility=View.INVISIBLE}
        frame.addView(mist,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        parent.addView(frame,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        layer = frame
        card.announceForAccessibility("${item.title} ${item.amount?.let{PaperEventPresentation.money(it)+" "+item.currency}.orEmpty()} ${item.detail}")
        // After a short pause the card fades into a mist, then the next item is shown
        main.postDelayed({
            // layer identity check ignores a timer left over from a card that has already been
            // replaced or removed.
            if (closed || layer !== frame) return@postDelayed
            // The mist is centered on the card's current position, read before the animation
            // starts moving it.
            mist.cx=card.x+card.width/2f; mist.cy=card.y+card.height/2f; mist.visibility=View.VISIBLE
            // Over t from 0 to 1 the card's alpha is (1-t)^1.3 (about 0.41 at t = 0.5); it rises
            // 42 dp, widens 8% and flattens 6% while the mist advances.
            animation=ValueAnimator.ofFloat(0f,1f).apply{duration=420;interpolator=AccelerateInterpolator();addUpdateListener{val t=it.animatedValue as Float;card.alpha=(1f-t).pow(1.3f);card.translationY=-dp(42f)*t;card.scaleX=1f+0.08f*t;card.scaleY=1f-0.06f*t;mist.progress=t;mist.invalidate()};start()}
            // Runs 10 ms after the 420 ms animation ends; removal happens only if this frame is
            // still the current layer, and then the next queued item is shown.
            main.postDelayed({if(layer===frame){parent.removeView(frame);layer=null;animation=null;next()}},430)
        },1000)
    }
    private fun dp(value:Float)=value*activity.resources.displayMetrics.density
    private fun label(text:String,size:Float,color:Int,bold:Boolean=false)=TextView(activity).apply{this.text=text;textSize=size;setTextColor(color);gravity=Gravity.CENTER;setLineSpacing(dp(3f),1f);if(bold)typeface=Typeface.create("sans-serif-medium",Typeface.BOLD)}
    /**
     * Idempotent; clearing the handler stops scheduled fades and removals from firing after
     * teardown.
     */
    override fun close() {
        if(closed)return;closed=true
        subscription?.close();subscription=null
        main.removeCallbacksAndMessages(null);animation?.cancel();animation=null
        layer?.let{parent.removeView(it)};layer=null;pending.clear();seen.clear()
    }
    /**
     * Each point holds, in dp, a start offset x and y, a sideways drift, an upward rise and a base
     * radius.
     */
    private class Mist(activity:Activity,val color:Int,seed:Long):View(activity){
        private val density=resources.displayMetrics.density;private val paint=Paint(Paint.ANTI_ALIAS_FLAG);private val random=Random(seed);private val points=List(30){floatArrayOf((random.nextFloat()-.5f)*190,random.nextFloat()*54-27,random.nextFloat()*58-29,35+random.nextFloat()*60,2+random.nextFloat()*5)};var cx=0f;var cy=0f;var progress=0f
        /**
         * Nothing is drawn at progress 0 or 1; alpha is 92·sin(πp)·(1−p), so p = 0.5 gives 46, and
         * each radius grows to twice its base.
         */
        override fun onDraw(canvas:Canvas){if(progress<=0f||progress>=1f)return;paint.color=color;val intensity=92f*sin(progress*Math.PI).toFloat();paint.alpha=(intensity*(1f-progress)).toInt().coerceIn(0,255);for(p in points){canvas.drawCircle(cx+(p[0]+p[2]*progress)*density,cy+(p[1]-p[3]*progress)*density,p[4]*(1f+progress)*density,paint)}}
    }
}
