package com.galrafen.ai.data

import java.util.UUID

/**
 * Each record built without an id gets a new random UUID, so otherwise identical records are
 * unequal.
 */
data class DailyDiaryRecord(
    val id: String = UUID.randomUUID().toString(),
    val characterId: String,
    val date: String,
    val conversationCount: Int,
    val emotionalHighlight: String,    // 今日の情緒要約
    val keyInsights: List<String>,     // 今日の重要な洞察
    val growthReflection: String,      // 今日の成長記録
    val relationshipChange: String,    // 人間関係の変化
    val lookingForward: String,        // 明日への期待
    val timestamp: Long = System.currentTimeMillis()
)
