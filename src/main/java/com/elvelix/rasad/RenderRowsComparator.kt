package com.elvelix.rasad

// Newest first, keyed by trigger time, or creation time when there is no trigger.
private class RenderRowsComparator : Comparator<org.json.JSONObject> {
    override fun compare(
        a: org.json.JSONObject?, b: org.json.JSONObject?
    ): Int {
        // A missing or non-positive trigger_ms falls back to created_ms.
        fun t(row: org.json.JSONObject) = row.optLong("trigger_ms").takeIf { it > 0L } ?: row.optLong("created_ms")
        // Arguments swapped so later times sort first.
        return compareValues(t(b!!), t(a!!))
    }
}
