/*
 * Holds one character's end-of-day diary entry summing up that day's conversations; id and
 * timestamp fill in automatically when omitted.
 */
package com.galrafen.ai.data

import java.util.UUID

data class DailyDiaryRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val date: String,
    val conversationCount: Int,
    val emotionalHighlight: String,    // 今日情绪摘要
    val keyInsights: List<String>,     // 今日重要感悟
    val growthReflection: String,      // 今日成长记录
    val relationshipChange: String,    // 关系变化
    val lookingForward: String,        // 对明天的期待
    val timestamp: Long = System.currentTimeMillis()
)
