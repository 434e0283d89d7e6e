package com.elvelix.rasad

import android.graphics.Color

// ── Palette ────────────────────────────────────────────────────────────────
internal val BG = Color.rgb(9, 18, 31)
/**
 * PANEL is the dropdown background that TimeframeAdapter draws INK text on.
 */
internal val PANEL = Color.rgb(17, 31, 47)
internal val BORDER = Color.rgb(34, 53, 71)
internal val INK = Color.rgb(236, 244, 248)
internal val MUTED = Color.rgb(148, 170, 188)
internal val TEAL = Color.rgb(85, 226, 178)
internal val GOLD = Color.rgb(243, 189, 104)
internal val RED = Color.rgb(255, 125, 139)
