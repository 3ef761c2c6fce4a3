/*
 * Pairs a list of primary emotion names with a numeric threshold.
 */
package com.galrafen.ai.brain

data class ComplexEmotion(
    val primary: List<String>,
    val threshold: Double
)
