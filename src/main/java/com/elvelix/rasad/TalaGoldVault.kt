package com.elvelix.rasad

import android.content.Context

/**
 * The user's TALA API key, kept encrypted by [SecretVault] like TokenVault's code.
 */
object TalaGoldVault : SecretVault("rasad_tala_key") {
    fun hasKey(context: Context) = has(context)
}
