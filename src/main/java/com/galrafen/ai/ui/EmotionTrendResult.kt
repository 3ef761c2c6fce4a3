/*
 * Immutable record of an emotion trend: a significance flag plus five text fields.
 */
package com.galrafen.ai.ui

data class EmotionTrendResult(
    val isSignificant: Boolean,
    val timeRange: String,
    val tone: String,
    val insight: String,
    val relationshipImpact: String,
    val trajectory: String
)
