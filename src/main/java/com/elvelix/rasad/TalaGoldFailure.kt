package com.elvelix.rasad

/**
 * A failed TALA request: [publicMessage] is shown as is; [stopAutomatic] is set for a refused key or
 * an exhausted quota, where refreshing again every 30 s would only fail again.
 */
class TalaGoldFailure(val publicMessage: String, val stopAutomatic: Boolean) : Exception(publicMessage)
