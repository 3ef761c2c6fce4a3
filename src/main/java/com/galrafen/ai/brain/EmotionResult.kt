/*
 * Bundles basic and complex emotion scores, a PAD prediction, dominant emotion and confidence.
 */
package com.galrafen.ai.brain

data class EmotionResult(
    val basicEmotions: Map<String, Double>,
    val complexEmotions: Map<String, Double>,
    val padPrediction: PADValue,
    val dominantEmotion: String,
    val confidence: Double
)
