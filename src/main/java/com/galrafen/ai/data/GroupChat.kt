/*
 * Keeps a group chat's members as a mutable list of character IDs, limited by maxMembers, along
 * with the last-message preview and unread count; addMember refuses duplicates and additions past
 * the limit.
 */
package com.galrafen.ai.data

import java.util.UUID

/**
 * 多角色群聊
 */
data class GroupChat(
    val id: String = UUID.randomUUID().toString(),

    /** 群名称 */
    var name: String = "群聊",

    /** 群头像 */
    var avatar: String? = null,

    /** 成员ID列表 */
    val memberIds: MutableList<String> = mutableListOf(),

    /** 创建时间 */
    var createdAt: Long = System.currentTimeMillis(),

    /** 最后一条消息的时间 */
    var lastMessageAt: Long = System.currentTimeMillis(),

    /** 最后一条消息预览 */
    var lastMessage: String = "",

    /** 未读消息数 */
    var unreadCount: Int = 0,

    /** 最大成员数 */
    var maxMembers: Int = 4
) {
    /**
     * 获取成员数
     */
    val memberCount: Int get() = memberIds.size

    /**
     * 检查是否已达成员上限
     */
    fun isFull(): Boolean = memberIds.size >= maxMembers

    /**
     * 添加成员
     */
    fun addMember(characterId: String): Boolean {
        // With maxMembers 4 and four IDs already present, isFull is true, so adding a fifth ID
        // returns false.
        if (isFull() || memberIds.contains(characterId)) {
            return false
        }
        memberIds.add(characterId)
        return true
    }

    /**
     * 移除成员
     */
    fun removeMember(characterId: String): Boolean {
        // Removes the first matching ID and returns false if the ID is absent.
        return memberIds.remove(characterId)
    }

    /**
     * 检查成员是否在群内
     */
    fun hasMember(characterId: String): Boolean {
        return memberIds.contains(characterId)
    }
}
