package com.galrafen.ai.data

// 记忆更新数据类
data class MemoryUpdate(
    val type: String,
    val content: String
)
