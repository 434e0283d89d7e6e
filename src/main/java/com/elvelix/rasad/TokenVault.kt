package com.elvelix.rasad

import android.content.Context

/**
 * The engine's connection code (sent as `Authorization: Bearer`), kept encrypted by [SecretVault].
 */
object TokenVault : SecretVault("rasad_engine_code") {
    /** "" when nothing is stored or the code cannot be decrypted; never throws (FeedService reads it outside its try). */
    override fun read(context: Context): String = try { super.read(context) } catch (_: Exception) { "" }
}
