/*
 * Immutable integer offsets for trust, intimacy and stress, each defaulting to zero.
 */
package com.galrafen.ai.data

data class RelationshipDelta(
    val trust: Int = 0,
    val intimacy: Int = 0,
    val stress: Int = 0
)
