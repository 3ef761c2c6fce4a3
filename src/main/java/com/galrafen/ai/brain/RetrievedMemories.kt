/*
 * Groups retrieved memories by source in mutable fields that start out empty.
 */
package com.galrafen.ai.brain

/**
 * 检索到的记忆
 */
data class RetrievedMemories(
    var userProfile: String = "",
    var recentEvents: List<String> = emptyList(),
    var emotionMemories: List<String> = emptyList(),
    var vectorSearchResults: List<String> = emptyList(),
    var knowledgeGraphResults: List<String> = emptyList()
) {
    /**
     * Counts only the list entries, so the userProfile string never adds to the total.
     */
    fun getTotalCount(): Int 
        = recentEvents.size + emotionMemories.size + vectorSearchResults.size + knowledgeGraphResults.size
}
