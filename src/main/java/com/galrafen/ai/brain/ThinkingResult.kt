/*
 * Carries a choice about taking the fast path, with a response that may be null, a confidence
 * value and a stated reason.
 */
package com.galrafen.ai.brain

data class ThinkingResult(
    val useFast: Boolean, 
    val response: String?, 
    val confidence: Double, 
    val reason: String
)
