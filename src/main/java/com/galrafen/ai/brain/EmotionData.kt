/*
 * Pairs trigger keywords with the PADValue they map to.
 */
package com.galrafen.ai.brain

data class EmotionData(val keywords: List<String>, val pad: PADValue)
