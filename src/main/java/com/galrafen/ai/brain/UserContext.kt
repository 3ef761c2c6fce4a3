/*
 * Groups three string lists about a user, each defaulting to empty so any of them can be omitted.
 */
package com.galrafen.ai.brain

data class UserContext(
    val userInterests: List<String> = emptyList(),
    val unresolvedQuestions: List<String> = emptyList(),
    val userSharedLinks: List<String> = emptyList()
)
