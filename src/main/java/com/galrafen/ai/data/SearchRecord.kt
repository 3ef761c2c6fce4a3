/*
 * Immutable record of one search query with its WebSearchSystem.SearchType, optional result text,
 * a success flag and a timestamp.
 */
package com.galrafen.ai.data

import com.galrafen.ai.network.WebSearchSystem
import java.util.UUID

/**
 * Unless an id is passed, each instance gets a new random UUID string.
 */
data class SearchRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val query: String,
    val type: WebSearchSystem.SearchType,
    val result: String? = null,
    val success: Boolean,
    val timestamp: Long
)
