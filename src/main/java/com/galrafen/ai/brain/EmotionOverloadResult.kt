/*
 * Reports whether emotion is overloaded, with a suggestion and severity score.
 */
package com.galrafen.ai.brain

data class EmotionOverloadResult(
    val overloaded: Boolean,
    val suggestion: String,
    val severity: Double
)
