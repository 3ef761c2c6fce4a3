/*
 * Mutable accumulator of detected belief contradictions and suggestions, empty by default.
 */
package com.galrafen.ai.brain

data class ConsistencyResult(
    var hasContradiction: Boolean = false,
    val contradictions: MutableList<ContradictionInfo> = mutableListOf(),
    val suggestions: MutableList<String> = mutableListOf()
)
