/*
 * Holds one ranked item with its content, metadata, original score, final score and score
 * breakdown.
 */
package com.galrafen.ai.brain

data class RankedResult(
    val content: String,
    val metadata: Map<String, Any>,
    val originalScore: Double,
    val finalScore: Double,
    val scoreBreakdown: ScoreBreakdown
)
