package com.galrafen.ai.brain

/**
 * 排序后的检索结果
 */
data class RankedAssociationResult(
    val content: String,
    val metadata: Map<String, Any>,
    val source: String,
    val originalScore: Double,
    val finalScore: Double,
    val scoreBreakdown: ScoreBreakdown
)
