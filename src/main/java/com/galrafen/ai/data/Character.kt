package com.galrafen.ai.data

import com.galrafen.ai.brain.LongTermMemory
import java.util.UUID

/**
 * A character the user chats with. Every property has a default, so Gson can build one with the
 * no-arg constructor and keep defaults for fields missing from older saves.
 */
data class Character(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    var avatar: String? = null,
    val rolePrompt: String = "",
    var psychCore: PsychCore = PsychCore(),
    var memory: LongTermMemory = LongTermMemory(),
    var unreadCount: Int = 0,
    var lastMessage: String = "",
    var lastMessageAt: Long = System.currentTimeMillis(),
    var isOnline: Boolean = true,
    var lastOnlineAt: Long = System.currentTimeMillis(),
    var autoOfflineEnabled: Boolean = true,
    val isDefault: Boolean = false
)
