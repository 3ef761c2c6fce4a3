package com.galrafen.ai.data

import kotlin.jvm.internal.Lambda

/**
 * Matches ChatMessage by exact id; every message sharing that id matches.
 */
internal class DeleteMessageMatcher(private val messageId: String) : Lambda<Boolean>(1), (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage): Boolean = it.id == messageId
}
