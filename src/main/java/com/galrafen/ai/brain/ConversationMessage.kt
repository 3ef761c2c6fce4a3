/*
 * Immutable record of one message's text, which side sent it, and a numeric timestamp.
 */
package com.galrafen.ai.brain

data class ConversationMessage(val content: String, val isUser: Boolean, val timestamp: Long)
