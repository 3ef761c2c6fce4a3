package com.galrafen.ai.data

/**
 * Predicate that returns true only for the GroupChatMessage whose id equals the given message id.
 */
internal class DeleteGroupMessageMatcher(private val messageId: String) : (GroupChatMessage) -> Boolean {
    override fun invoke(it: GroupChatMessage): Boolean = it.id == messageId
}
