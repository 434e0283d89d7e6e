/*
 * Two sizing options for AccountSettings.sizing, whose default is RISK_PERCENT.
 */
package com.elvelix.rasad

enum class AccountSizing { FIXED_LOTS, RISK_PERCENT }
