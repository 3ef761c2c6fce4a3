/*
 * Describes one conversation turn by its user message; the turn counts as not AI-initiated unless
 * the caller sets it.
 */
package com.galrafen.ai.brain

data class TurnInfo(
    val userMessage: String,
    val aiInitiated: Boolean = false
)
