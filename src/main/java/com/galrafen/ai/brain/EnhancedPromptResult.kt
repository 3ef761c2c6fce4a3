/*
 * Holds the assembled prompt with its estimated token count and retrieval statistics.
 */
package com.galrafen.ai.brain

data class EnhancedPromptResult(
    val prompt: String,
    val tokenCount: Int,
    val memoriesUsed: Int,
    val retrievalTimeMs: Long
)
