/*
 * Holds context text, token count, memories used and retrieval time, without a breakdown.
 */
package com.galrafen.ai.brain

data class OptimizedContextResult(
    val text: String,
    val tokenCount: Int,
    val memoriesUsed: Int,
    val retrievalTimeMs: Long
)
