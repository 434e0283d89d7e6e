package com.elvelix.rasad

import java.io.File

/** Metadata of a native history archive file. */
class NativeHistoryMeta internal constructor(
    val file: File,
    val symbol: String,
    val timeframeMinutes: Int,
    val count: Long,
    val firstMs: Long,
    val lastMs: Long,
    internal val dataOffset: Long,
    internal val headerHash: String,
    internal val payloadHash: String
)
