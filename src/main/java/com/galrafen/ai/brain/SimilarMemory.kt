/*
 * Pairs a MemoryEvent with a similarity score and a type label.
 */
package com.galrafen.ai.brain

data class SimilarMemory(
    val memory: MemoryEvent,
    val similarity: Double,
    val type: String
)
