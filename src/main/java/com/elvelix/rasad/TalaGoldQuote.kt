package com.elvelix.rasad

import java.math.BigDecimal

/**
 * Toman per gram of 18-karat gold, and the source's time of that price (epoch ms).
 */
data class TalaGoldQuote(val value: BigDecimal, val updatedMs: Long)
