/*
 * Records an event's text with its emotion label and integer importance.
 */
package com.galrafen.ai.brain

data class EmotionalEventInfo(
    val event: String,
    val emotion: String,
    val importance: Int
)
