/*
 * Logs a named emotion with separate pleasure, arousal and dominance numbers. The trigger may be
 * null, and the caller must supply the timestamp.
 */
package com.galrafen.ai.data

import java.util.UUID

data class EmotionRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val emotion: String,
    val pleasure: Double,
    val arousal: Double,
    val dominance: Double,
    val trigger: String? = null,       // 觸發原因
    val timestamp: Long
)
