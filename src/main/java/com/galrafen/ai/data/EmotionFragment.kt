/*
 * Records one emotional moment for a character as a PAD value, with a written description and what
 * triggered it; the caller must supply the timestamp.
 */
package com.galrafen.ai.data

import com.galrafen.ai.brain.PADValue
import java.util.UUID

data class EmotionFragment(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val pad: PADValue,
    val description: String,           // 此刻的情绪描述
    val trigger: String,               // 引发这种情绪的触发点
    val timestamp: Long
)
