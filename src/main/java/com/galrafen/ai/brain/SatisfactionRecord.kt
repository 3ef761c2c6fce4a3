/*
 * Stores one satisfaction value with an optional topic and a time value.
 */
package com.galrafen.ai.brain

data class SatisfactionRecord(val satisfaction: Double, val topic: String?, val time: Long)
