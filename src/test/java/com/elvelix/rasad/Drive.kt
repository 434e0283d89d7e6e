package com.elvelix.rasad

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** Drives a screen through its own views, as a user does: find by shown text, tap, wait for background work. */
object Drive {
    /** Each test is a new process on a device: the per-process journal, paper controllers and stores are cleared. */
    fun freshProcess() {
        fun set(type: Class<*>, name: String, value: Any?) = type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        set(PositionJournal::class.java, "shared", null); set(PositionJournal::class.java, "recoveredDirect", false)
        set(AutoPaperController::class.java, "initialized", false); set(AutoPaperController::class.java, "halted", false)
        set(AutoPaperController::class.java, "source", ""); set(AutoPaperStore::class.java, "shared", null)
        set(LivePaperController::class.java, "currentRuntime", null); set(LivePaperStore::class.java, "shared", null)
        set(LivePaperStore::class.java, "recovered", false)
        FeedState.snapshot = null; FeedState.selected = ""; FeedState.charts.clear(); FeedState.running = false; FeedState.demo = false
        FeedState.rtt = -1; FeedState.receivedAt = 0; FeedState.transport = ""; FeedState.signalNote = ""; FeedState.journalError = ""
    }
    /** Destroys the service and lets the journal writes it queued finish, before the process state is cleared. */
    fun stop(service: ServiceController<FeedService>?) {
        service ?: return
        service.destroy()
        (FeedService::class.java.getDeclaredField("journalExecutor").apply { isAccessible = true }.get(service.get()) as ExecutorService)
            .awaitTermination(30, TimeUnit.SECONDS)
    }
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
    /** Waits until the screen's background job has finished: its progress bar is hidden again. */
    fun await(activity: Activity) = find<ProgressBar>(activity).single().let { bar -> until(120) { bar.visibility == View.GONE } }
    /** Runs posted work until [done] holds, for at most [seconds] of real time. */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
