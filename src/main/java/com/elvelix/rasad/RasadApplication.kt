/*
 * Shows a PaperResultOverlay on whichever activity is resumed, keeping at most one overlay alive
 * across the app.
 */
package com.elvelix.rasad

import android.app.Activity
import android.app.Application
import android.os.Bundle

class RasadApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var active: Activity? = null
            private var overlay: PaperResultOverlay? = null

            override fun onActivityResumed(activity: Activity) {
                // Closes any earlier overlay before replacing it, so two never stay open at once.
                overlay?.close()
                active = activity
                overlay = PaperResultOverlay(activity).also { it.start() }
            }

            override fun onActivityPaused(activity: Activity) {
                // Only the tracked activity clears state, so a late pause from another activity
                // leaves the current overlay running.
                if (active === activity) {
                    overlay?.close()
                    overlay = null
                    active = null
                }
            }

            // Repeats the pause cleanup for a tracked activity that is destroyed.
            override fun onActivityDestroyed(activity: Activity) {
                if (active === activity) {
                    overlay?.close()
                    overlay = null
                    active = null
                }
            }

            override fun onActivityCreated(activity: Activity, saved: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) {}
        })
    }
}
