package com.galrafen.ai.brain

/**
 * 联想结果
 */
data class AssociationResult(
    val content: String,
    val metadata: Map<String, Any>,
    val similarity: Double,
    val source: String
)
