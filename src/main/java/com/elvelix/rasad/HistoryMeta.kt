/*
 * Stored history file with its identity, bar count, time span, source and import statistics.
 */
package com.elvelix.rasad

import java.io.File

data class HistoryMeta(
    val id: String, val name: String, val count: Long, val firstMs: Long,
    val lastMs: Long, val file: File, val source: String,
    val ignoredOpen: Int = 0, val gaps: Int = 0, val offsetMinutes: Int = 0,
)
