/*
 * Holds the five text fields that make up one diary entry.
 */
package com.galrafen.ai.service

data class DiaryContent(
    val emotionalHighlight: String,
    val keyInsights: List<String>,
    val growthReflection: String,
    val relationshipChange: String,
    val lookingForward: String
)
