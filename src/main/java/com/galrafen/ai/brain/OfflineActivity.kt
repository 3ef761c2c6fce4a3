/*
 * Immutable record of one simulated offline activity with its prompt hints.
 */
package com.galrafen.ai.brain

data class OfflineActivity(
    val type: String,
    val topic: String,
    val content: String,
    val shareMessage: String
)
