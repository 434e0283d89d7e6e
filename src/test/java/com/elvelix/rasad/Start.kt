package com.elvelix.rasad

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The program's start on this machine (README): the app under Robolectric, from its launcher intent,
 * the main looper driven in step with real time for -Drasad.start.seconds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val seconds = System.getProperty("rasad.start.seconds", "20").toLong()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val name = launch?.component?.className
        val type = try { Class.forName(name ?: "") } catch (_: ClassNotFoundException) { null }
        println("Application: ${app.javaClass.name}")
        if (type == null) { println("The launcher activity $name is not in the build yet."); return }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(type as Class<Activity>, Intent(launch)).setup().get()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("Screen after ${seconds}s at ${SystemClock.elapsedRealtime()} ms: ${activity.javaClass.simpleName}")
    }
}
