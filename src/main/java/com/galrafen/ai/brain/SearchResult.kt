/*
 * Pairs matched content and metadata with its similarity and memory id.
 */
package com.galrafen.ai.brain

data class SearchResult(
    val content: String,
    val metadata: Map<String, Any>,
    val similarity: Double,
    val memoryId: Int
)
