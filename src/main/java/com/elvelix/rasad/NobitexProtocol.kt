/*
 * Splits Nobitex live frames into JSON objects, unwraps their data payload and converts a candle
 * payload into a checked BtBar, throwing IOException when the structure is wrong.
 */
package com.elvelix.rasad

import java.io.IOException
import kotlin.math.floor
import org.json.JSONObject

/** Parses and validates Nobitex live data frames. */
object NobitexProtocol {
    fun candle(data: JSONObject, divisor: Double = 1.0): BtBar {
        val time = data.optDouble("t")
        // optDouble yields NaN for a missing or non-numeric field, which fails the finiteness
        // test; the time must be a positive whole number of seconds.
        if (!(time.isFinite() && time > 0 && time == floor(time) && time <= 9_223_372_036_854_776.0)) {
            throw IOException("زمان کندل زنده نوبیتکس معتبر نیست")
        }
        val bar = BtBar(time.toLong() * 1_000L, data.optDouble("o") / divisor, data.optDouble("h") / divisor, data.optDouble("l") / divisor, data.optDouble("c") / divisor)
        // Prices are checked after division by divisor, and the millisecond time must fall on a
        // minute boundary.
        if (!(bar.t % 60_000L == 0L && listOf(bar.o, bar.h, bar.l, bar.c).all { it.isFinite() && it > 0 } &&
            bar.h >= maxOf(bar.o, bar.c) && bar.l <= minOf(bar.o, bar.c) && bar.l <= bar.h)
        ) throw IOException("ساختار کندل زنده نوبیتکس معتبر نیست")
        return bar
    }

    fun messages(frame: String): List<JSONObject> {
        if (frame.length > 1_048_576) throw IOException("پیام نوبیتکس بیش از اندازه است")
        // Each non-blank line is one JSON object; an unparsable line makes the JSONObject
        // constructor throw.
        val objects = frame.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        if (objects.size > 1_000) throw IOException("تعداد پیام نوبیتکس بیش از اندازه است")
        return objects.map(::JSONObject)
    }

    fun publicationData(publication: JSONObject): JSONObject = when (val data = publication.opt("data")) {
        is JSONObject -> data
        is String -> JSONObject(data)
        else -> throw IOException("ساختار داده زنده نوبیتکس معتبر نیست")
    }
}
