/*
 * Mutable holder: userName can be reassigned, and the three lists start empty for callers to
 * append to.
 */
package com.galrafen.ai.brain

data class ExtractedInfo(
    var userName: String? = null,
    val preferences: MutableList<String> = mutableListOf(),
    val topics: MutableList<String> = mutableListOf(),
    val emotionalEvents: MutableList<EmotionalEventInfo> = mutableListOf()
)
