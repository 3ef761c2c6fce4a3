/*
 * Carries whether to send, with need, message and type defaulting empty.
 */
package com.galrafen.ai.brain

data class InitiativeResult(
    val shouldSend: Boolean,
    val need: String = "",
    val message: String = "",
    val type: String = ""
)
