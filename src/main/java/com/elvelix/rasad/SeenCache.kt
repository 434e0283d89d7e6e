/*
 * An access-ordered map that evicts its least recently used entry past 1024 entries.
 */
package com.elvelix.rasad

import java.util.LinkedHashMap

internal class SeenCache : LinkedHashMap<String, String>(256, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 1024
}
