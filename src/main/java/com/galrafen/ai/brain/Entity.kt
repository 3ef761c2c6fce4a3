package com.galrafen.ai.brain

/**
 * Plain value holder whose attributes map has untyped values, and equality compares that map too.
 */
data class Entity(
    val id: Int,
    val name: String,
    val type: String,
    val attributes: Map<String, Any>
)
