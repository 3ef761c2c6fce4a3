/*
 * Holds the built context text plus its token count, timing and memory breakdown.
 */
package com.galrafen.ai.brain

data class OptimizedContext(
    val text: String,
    val tokenCount: Int,
    val retrievalTimeMs: Long,
    val memoriesUsed: Int,
    val breakdown: RetrievedMemories
)
