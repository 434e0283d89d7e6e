package com.elvelix.rasad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.elvelix.rasad.stubs.Stubs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on this machine (README): the replacement servers of stubs/ and the keystore
 * stand-in, then the app under Robolectric from its launcher intent, the main looper driven in step
 * with real time for -Drasad.start.seconds; then the screen's texts and target/rasad-screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        val seconds = System.getProperty("rasad.start.seconds", "20").toLong()
        Stubs.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val screen = activity.window.decorView
        println(Drive.views(screen).filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text })
        val png = File("target/rasad-screen.png")
        Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).apply { screen.draw(Canvas(this)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("Screen after ${seconds}s saved to ${png.absolutePath}")
        Stubs.stop()
    }
}
