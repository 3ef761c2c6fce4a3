package com.galrafen.ai.brain

/**
 * ベクトルメモリデータ
 */
data class VectorMemoryData(
    val id: Int,
    val content: String,
    val metadata: Map<String, Any>,
    val timestamp: Long,
    var accessCount: Int,
    var strength: Double
)
