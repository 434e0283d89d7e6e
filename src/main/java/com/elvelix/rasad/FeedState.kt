/*
 * Process-wide feed status shared between threads. Each field is volatile, so writes are visible
 * to other threads, but updates spanning several fields are not atomic; chart arrays live in a
 * concurrent map.
 */
package com.elvelix.rasad

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

object FeedState {
    @Volatile var snapshot: JSONObject? = null
    @Volatile var error = "برای دریافت قیمت، موتور بازار را متصل کنید"
    @Volatile var receivedAt = 0L
    @Volatile var selected = ""
    @Volatile var running = false
    @Volatile var demo = false
    @Volatile var rtt = -1L
    @Volatile var mode = "direct"
    @Volatile var transport = ""
    @Volatile var chartError = ""
    @Volatile var signalNote = ""
    @Volatile var journalError = ""
    val charts = ConcurrentHashMap<String, JSONArray>()
}
