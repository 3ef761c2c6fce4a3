package com.galrafen.ai.data

/**
 * Every GroupChatMessage must name one of these, because its type field has no default.
 */
enum class GroupMessageType {
    USER,         // 用户消息
    AI,           // AI回复
    SYSTEM,       // 系统消息
    STICKER       // 表情/贴纸
}
