/*
 * Holds mutable humor, formality and detail weights with preset defaults.
 */
package com.galrafen.ai.brain

data class StylePreferences(
    var humor: Double = 0.5,
    var formality: Double = 0.3,
    var detail: Double = 0.5
)
