/*
 * Value record summarizing a span of conversations: tone, insights, relationship change, emotion
 * trajectory and a conversation count.
 */
package com.galrafen.ai.brain

data class ExperienceSummary(
    val timeRange: String,
    val emotionalTone: String,
    val keyInsights: List<String>,
    val relationshipChange: String,
    val emotionTrajectory: String,
    val conversationCount: Int
)
