package com.galrafen.ai.data

/**
 * Predicate that returns true only for the GroupChat whose id equals the given group id.
 */
internal class DeleteGroupChatMatcher(private val groupId: String) : (GroupChat) -> Boolean {
    override fun invoke(it: GroupChat): Boolean = it.id == groupId
}
