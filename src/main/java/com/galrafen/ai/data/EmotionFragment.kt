package com.galrafen.ai.data

import com.galrafen.ai.brain.PADValue
import java.util.UUID

/**
 * Default id is a fresh random UUID, so equality depends on id.
 */
data class EmotionFragment(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val pad: PADValue,
    val description: String,           // 此刻的情緒描述
    val trigger: String,               // この感情を引き起こしたトリガー
    val timestamp: Long
)
