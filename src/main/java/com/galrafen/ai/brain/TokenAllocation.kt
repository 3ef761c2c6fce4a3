/*
 * Holds one integer allotment for each of five context sources, from the user profile through to
 * the knowledge graph.
 */
package com.galrafen.ai.brain

data class TokenAllocation(
    val userProfile: Int,
    val recentEvents: Int,
    val emotionMemories: Int,
    val vectorSearch: Int,
    val knowledgeGraph: Int
)
