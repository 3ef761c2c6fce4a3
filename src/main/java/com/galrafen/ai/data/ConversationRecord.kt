/*
 * One stored conversation turn; the caller must supply the timestamp, while the id defaults to a
 * random UUID and metadata to empty.
 */
package com.galrafen.ai.data

import java.util.UUID

data class ConversationRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val content: String,
    val isUser: Boolean,
    val emotion: String = "neutral",
    val metadata: Map<String, Any> = emptyMap(),
    val timestamp: Long
)
