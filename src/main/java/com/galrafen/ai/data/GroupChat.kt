package com.galrafen.ai.data

import java.util.UUID

/**
 * Групповой чат с несколькими персонажами
 */
data class GroupChat(
    val id: String = UUID.randomUUID().toString(),

    /** Название группы */
    var name: String = "群聊",

    /** Аватар группы */
    var avatar: String? = null,

    /** Список ID участников */
    val memberIds: MutableList<String> = mutableListOf(),

    /** Время создания */
    var createdAt: Long = System.currentTimeMillis(),

    /** Время последнего сообщения */
    var lastMessageAt: Long = System.currentTimeMillis(),

    /** Превью последнего сообщения */
    var lastMessage: String = "",

    /** Количество непрочитанных сообщений */
    var unreadCount: Int = 0,

    /** Максимальное количество участников */
    var maxMembers: Int = 4
) {
    /**
     * Получить количество участников
     */
    val memberCount: Int get() = memberIds.size

    /**
     * Проверить, достигнут ли лимит участников
     */
    fun isFull(): Boolean = memberIds.size >= maxMembers

    /**
     * Добавить участника
     */
    fun addMember(characterId: String): Boolean {
        // Refuses when the group is full or the id is already present, so ids added here stay
        // unique. Uses >=, so lowering maxMembers below the current count blocks additions without
        // removing anyone.
        if (isFull() || memberIds.contains(characterId)) {
            return false
        }
        memberIds.add(characterId)
        return true
    }

    /**
     * Удалить участника
     */
    fun removeMember(characterId: String): Boolean {
        // Returns false when the id is absent. Only the first match is removed.
        return memberIds.remove(characterId)
    }

    /**
     * Проверить наличие участника в группе
     */
    fun hasMember(characterId: String): Boolean {
        return memberIds.contains(characterId)
    }
}
