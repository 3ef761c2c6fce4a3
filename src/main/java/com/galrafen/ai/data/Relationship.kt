/*
 * Holds mutable integer trust, intimacy and stress, starting at 50, 50 and 0.
 */
package com.galrafen.ai.data

data class Relationship(
    var trust: Int = 50,
    var intimacy: Int = 50,
    var stress: Int = 0
)
