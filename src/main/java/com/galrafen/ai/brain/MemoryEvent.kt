/*
 * Immutable record of one remembered event, with an optional emotional snapshot.
 */
package com.galrafen.ai.brain

data class MemoryEvent(
    val time: String,
    val content: String,
    val emotion: String? = null,
    val importance: Int = 5,
    val padSnapshot: PADValue? = null
)
