/*
 * Holds three Double values named pleasure, arousal and dominance; no ranges are enforced.
 */
package com.galrafen.ai.brain

data class PADValue(
    val pleasure: Double,
    val arousal: Double,
    val dominance: Double
)
