/*
 * Pairs an old and a new belief with severity and day gap.
 */
package com.galrafen.ai.brain

data class ContradictionInfo(
    val oldBelief: Belief,
    val newBelief: Belief,
    val severity: Double,
    val timeDiffDays: Double
)
