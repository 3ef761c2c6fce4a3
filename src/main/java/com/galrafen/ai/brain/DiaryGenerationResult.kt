/*
 * Pairs a finished diary prompt text with the number of conversations it covers.
 */
package com.galrafen.ai.brain

data class DiaryGenerationResult(
    val prompt: String,
    val conversationCount: Int
)
