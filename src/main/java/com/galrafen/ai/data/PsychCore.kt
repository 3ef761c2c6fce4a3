/*
 * Bundles a Personality, a PADValue state, Relationship scores, an integer energy and a
 * last-interaction time into one mutable value.
 */
package com.galrafen.ai.data

import com.galrafen.ai.brain.PADValue

/**
 * lastInteractionTime defaults to the wall-clock milliseconds when each instance is built.
 */
data class PsychCore(
    var personality: Personality = Personality(),
    var state: PADValue = PADValue(0.5, 0.1, 0.1),
    var relationship: Relationship = Relationship(),
    var energy: Int = 80,
    var lastInteractionTime: Long = System.currentTimeMillis()
)
