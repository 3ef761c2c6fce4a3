/*
 * Links trigger keywords to candidate responses; shouldUseFast defaults to true.
 */
package com.galrafen.ai.brain

data class EmotionPattern(
    val keywords: List<String>,
    val responses: List<String>,
    val shouldUseFast: Boolean = true
)
