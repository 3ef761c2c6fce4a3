package com.galrafen.ai.data

import java.util.UUID

// 长期记忆记录
data class LongTermMemoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val type: MemoryType,
    val content: String,
    val importance: Int,
    val relatedConversationId: String? = null,
    val metadata: Map<String, Any> = emptyMap(),
    val timestamp: Long
)
