package com.galrafen.ai.brain

import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.RelationshipDelta

/**
 * 心理状态更新
 */
data class PsychUpdate(
    val padDelta: PADDelta? = null,
    val relationshipDelta: RelationshipDelta? = null
)
