/*
 * Holds averaged time, score and count figures for two compared approaches, plus average speed and
 * quality improvements; every field defaults to zero, so an empty summary needs no arguments.
 */
package com.galrafen.ai.brain

data class TestSummary(
    val avgOriginalTime: Double = 0.0,
    val avgEnhancedTime: Double = 0.0,
    val avgOriginalScore: Double = 0.0,
    val avgEnhancedScore: Double = 0.0,
    val avgOriginalCount: Double = 0.0,
    val avgEnhancedCount: Double = 0.0,
    val avgSpeedImprovement: Double = 0.0,
    val avgQualityImprovement: Double = 0.0
)
