/*
 * Keeps a set of subscriptions and, for each published event of an accepted type, posts one
 * main-thread task that gives every subscriber its own copy. Closing the handle returned by
 * subscribe marks it inactive and removes it from the set.
 */
package com.elvelix.rasad

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Delivers committed paper events to listeners on the main thread. */
object PaperEventBus {
    private val listeners = CopyOnWriteArraySet<Subscription>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun subscribe(listener: (JSONObject) -> Unit): AutoCloseable = Subscription(listener).also(listeners::add)

    internal fun publish(committedEvents: List<JSONObject>) {
        if (committedEvents.isEmpty()) return
        for (event in committedEvents) {
            val type = event.optString("type")
            if (type !in setOf("ENTRY", "TP1", "TP2", "STOP", "STOP_AFTER_TP1", "STOP_OUT")) continue
            // The event is serialized now, so later changes to it are not seen, and each listener
            // parses a separate JSONObject.
            val copied = event.toString()
            // Recipients are fixed at publish time; one closed before the posted task runs is
            // skipped by the active check.
            val recipients = listeners.toList()
            if (recipients.isEmpty()) continue
            main.post {
                for (subscription in recipients) {
                    if (!subscription.active) continue
                    try {
                        subscription.listener(JSONObject(copied))
                    } catch (_: Exception) {
                        // A failing listener does not stop delivery to the others.
                    }
                }
            }
        }
    }

    private class Subscription(val listener: (JSONObject) -> Unit) : AutoCloseable {
        @Volatile
        var active = true

        override fun close() {
            active = false
            listeners.remove(this)
        }
    }
}
