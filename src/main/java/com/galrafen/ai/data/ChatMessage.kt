/*
 * Holds one immutable chat message for a character; unless given, each new instance gets a random
 * UUID id and the current epoch-millisecond timestamp.
 */
package com.galrafen.ai.data

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val content: String,
    val isFromUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val emotion: String = "neutral",
    // 表情包支持
    val isSticker: Boolean = false,
    val stickerPath: String? = null,
    // 图片消息支持
    val isImage: Boolean = false,
    val imagePath: String? = null,
    val imageBase64: String? = null // Base64 编码的图片
)
