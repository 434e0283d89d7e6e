package com.elvelix.rasad

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvelix.rasad.stubs.Stubs
import org.robolectric.Shadows.shadowOf

/** Drives a screen through its own views, as a user does: find by shown text, tap, wait for background work. */
object Drive {
    /** The replacement servers, started once for these tests. */
    val stubs by lazy { Stubs.start() }
    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }
    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()
    fun text(activity: Activity, start: String) = texts(activity).firstOrNull { it.startsWith(start) }
    inline fun <reified T : View> find(activity: Activity) = views(activity.window.decorView).filterIsInstance<T>().toList()
    fun tap(activity: Activity, text: String) {
        val view = views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen: ${texts(activity)}")
        view.performClick(); idle()
    }
    /** The input right below its caption. */
    fun field(activity: Activity, caption: String): android.widget.EditText {
        val label = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == caption }
        val parent = label.parent as ViewGroup
        return parent.getChildAt(parent.indexOfChild(label) + 1) as android.widget.EditText
    }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Runs posted work until [done] holds, for at most [seconds] of real time. */
    fun until(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
