/*
 * Immutable trust, intimacy and stress values for one characterId at a timestamp, with optional
 * event text.
 */
package com.galrafen.ai.data

import java.util.UUID

/**
 * id defaults to a fresh random UUID string per instance.
 */
data class RelationshipRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val trust: Int,
    val intimacy: Int,
    val stress: Int,
    val event: String? = null,
    val timestamp: Long
)
