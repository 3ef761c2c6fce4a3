/*
 * Immutable snapshot of conversation state. Every field has a default, so ConversationContext()
 * gives an empty context with no failures, zero silence and a frequency of 1.0.
 */
package com.galrafen.ai.brain

data class ConversationContext(
    val recentTurns: List<TurnInfo> = emptyList(),
    val userSharedKnowledge: Boolean = false,
    val userSharedPrivate: Boolean = false,
    val failedResponses: Int = 0,
    val conversationFrequency: Double = 1.0,
    val silenceDuration: Int = 0,
    val topic: String? = null,
    val recentTopics: List<String> = emptyList(),
    val unresolvedIssues: List<UnresolvedIssue> = emptyList()
)
