package com.galrafen.ai.data

import kotlin.jvm.internal.Lambda

/**
 * True for every GroupChat whose id equals groupId; comparison is exact, case-sensitive.
 */
internal class DeleteGroupChatMatcher(private val groupId: String) : Lambda<Boolean>(1), (GroupChat) -> Boolean {
    override fun invoke(it: GroupChat): Boolean = it.id == groupId
}
