package com.galrafen.ai.data

import java.util.UUID

/**
 * 情景记忆记录。
 * 记录一组关联：时间段 (WHEN)、情感基调 (FEEL WITH MEANING)、
 * 关键领悟 (WHAT)。
 */
data class ExperienceMemoryRecord(
    val id: String = UUID.randomUUID().toString(),

    /** 关联角色的ID */
    val characterId: String,

    /** 时间范围 */
    val timeRange: String,

    /** 情感基调 */
    val emotionalTone: String,

    /** 关键领悟 */
    val keyInsight: String,

    /** 对关系的影响 */
    val relationshipChange: String,

    /** 情绪轨迹：基调变化的简述 */
    val emotionTrajectory: String,

    /** 分析时段内的消息数 */
    val conversationCount: Int,

    /** 记忆重要性 */
    val importance: Int,

    /** 元数据 */
    val metadata: Map<String, Any> = emptyMap(),

    /** 记忆创建时间 */
    val timestamp: Long
)
