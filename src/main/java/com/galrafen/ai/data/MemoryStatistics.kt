package com.galrafen.ai.data

// 记忆统计信息
data class MemoryStatistics(
    val totalConversations: Int,
    val userMessages: Int,
    val aiMessages: Int,
    val totalLongTermMemories: Int,
    val totalSearches: Int,
    val successfulSearches: Int,
    val totalEmotionRecords: Int,
    val totalRelationshipRecords: Int,
    val averageTrust: Int,
    val averageIntimacy: Int,
    val averageStress: Int
)
