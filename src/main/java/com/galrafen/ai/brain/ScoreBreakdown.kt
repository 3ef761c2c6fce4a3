/*
 * Keeps four separate component scores: semantic, recency, importance and frequency.
 */
package com.galrafen.ai.brain

data class ScoreBreakdown(
    val semantic: Double,
    val recency: Double,
    val importance: Double,
    val frequency: Double
)
