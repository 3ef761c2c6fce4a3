/*
 * Holds a numeric emotion intensity, its level label and dominant emotion.
 */
package com.galrafen.ai.brain

data class EmotionIntensity(
    val intensity: Double,
    val level: String,
    val dominantEmotion: String
)
