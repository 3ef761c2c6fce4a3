package com.galrafen.ai.data

import java.util.UUID

// 群聊消息
data class GroupChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val groupId: String,
    val senderId: String,          // 发送者ID
    val senderName: String,        // 发送者名称
    val senderAvatar: String? = null,
    val type: GroupMessageType,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false
)
