package com.galrafen.ai.data

/**
 * Predicate that returns true only for the ChatMessage whose id equals the given message id.
 */
internal class DeleteMessageMatcher(private val messageId: String) : (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage): Boolean = it.id == messageId
}
