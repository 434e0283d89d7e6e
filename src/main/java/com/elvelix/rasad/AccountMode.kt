/*
 * Selects cash-only spot trading or margin trading for AccountLedger.
 */
package com.elvelix.rasad

enum class AccountMode { SPOT, LEVERAGED }
