/*
 * Orders positions newest first, with larger triggerMs ahead of smaller.
 */
package com.elvelix.rasad

internal val reportTriggerMsDescending = compareByDescending<PositionRecord> { it.triggerMs }
