package com.galrafen.ai.brain

/**
 * 内存中的向量数据结构
 */
data class MemoryVector(
    val vector: List<Double>,
    val data: VectorMemoryData,
    val timestamp: Long
)
