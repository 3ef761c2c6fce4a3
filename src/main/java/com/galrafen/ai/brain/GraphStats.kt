/*
 * Immutable group of three counts, all required, since none has a default.
 */
package com.galrafen.ai.brain

data class GraphStats(
    val entityCount: Int,
    val relationCount: Int,
    val memoryCount: Int
)
