/*
 * Links two entities by their integer ids through a named, weighted relation.
 */
package com.galrafen.ai.brain

data class Relation(
    val entity1Id: Int,
    val relation: String,
    val entity2Id: Int,
    val weight: Double
)
