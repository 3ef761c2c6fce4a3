package com.galrafen.ai.data

import kotlin.jvm.internal.Lambda

/**
 * Matches GroupChatMessage by exact id; every message sharing that id matches.
 */
internal class DeleteGroupMessageMatcher(private val messageId: String) : Lambda<Boolean>(1), (GroupChatMessage) -> Boolean {
    override fun invoke(it: GroupChatMessage): Boolean = it.id == messageId
}
