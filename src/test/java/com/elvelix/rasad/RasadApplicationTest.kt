/*
 * Checks under Robolectric that the application class from the manifest is RasadApplication, and
 * that an ENTRY event published on PaperEventBus adds exactly one view to the content of the
 * resumed activity.
 */
package com.elvelix.rasad

import android.app.Activity
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class RasadApplicationTest {
    @Test
    fun applicationFromManifestPutsOverlayOnResumedActivity() {
        assertTrue(RuntimeEnvironment.getApplication() is RasadApplication)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(0, content.childCount)
        PaperEventBus.publish(listOf(JSONObject().put("event_id", 7).put("type", "ENTRY").put("side", "BUY")
            .put("account_id", "auto:1").put("currency", "USDT").put("key", "binance:BTCUSDT")))
        // The view is expected only after the queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, content.childCount)
    }
}
