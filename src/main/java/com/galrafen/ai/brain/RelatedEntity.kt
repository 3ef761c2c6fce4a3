package com.galrafen.ai.brain

/**
 * 相关实体
 */
data class RelatedEntity(
    val entity: String,
    val relation: String,
    val depth: Int,
    val weight: Double
)
