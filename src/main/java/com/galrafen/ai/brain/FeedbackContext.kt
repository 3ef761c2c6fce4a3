/*
 * Immutable value whose defaults are responseTime 30, topicContinued false and no currentTopic.
 */
package com.galrafen.ai.brain

data class FeedbackContext(
    val responseTime: Int = 30,
    val topicContinued: Boolean = false,
    val currentTopic: String? = null
)
