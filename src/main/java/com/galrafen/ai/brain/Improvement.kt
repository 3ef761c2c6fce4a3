/*
 * Holds original and enhanced timings and scores for a query, plus improvement figures.
 */
package com.galrafen.ai.brain

data class Improvement(
    val query: String,
    val speedImprovement: Double,
    val qualityImprovement: Double,
    val originalTime: Long,
    val enhancedTime: Long,
    val originalScore: Double,
    val enhancedScore: Double
)
