/*
 * Holds one parsed AI reply; every field has a default, so a reply missing fields still builds a
 * usable object.
 */
package com.galrafen.ai.data

data class AiResponseParsed(
    val internalMonologue: String = "",
    val userIntentAnalysis: String = "",
    val padDelta: PADDelta = PADDelta(),
    val relationshipDelta: RelationshipDelta = RelationshipDelta(),
    val dominantEmotion: String = "neutral",
    val memoryUpdate: MemoryUpdate? = null,
    val textContent: String = ""
)
