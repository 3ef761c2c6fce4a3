/*
 * Pairs an issue's text with its age as a whole number of days.
 */
package com.galrafen.ai.brain

data class UnresolvedIssue(
    val content: String,
    val daysAgo: Int
)
