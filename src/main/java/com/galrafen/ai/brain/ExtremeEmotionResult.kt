/*
 * Immutable value of a state label, a numeric severity and a nullable suggestion.
 */
package com.galrafen.ai.brain

data class ExtremeEmotionResult(
    val state: String,
    val severity: Double,
    val suggestion: String?
)
