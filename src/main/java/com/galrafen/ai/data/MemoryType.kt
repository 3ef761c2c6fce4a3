package com.galrafen.ai.data

// 记忆类型
enum class MemoryType {
    /**
     * LongTermMemoryRecord.type has no default, so each record needs one category.
     */
    USER_INFO,           // 用户基本信息
    USER_PREFERENCE,     // 用户偏好
    EVENT,               // 重要事件
    KNOWLEDGE,           // AI获得的知识
    EMOTION,             // 情绪记录
    RELATIONSHIP,        // 关系变化
    SEARCH_RESULT,       // 搜索结果
    OTHER                // 其他
}
