package com.galrafen.ai.data

import java.util.UUID

/**
 * Запись об эпизодической памяти.
 * Фиксирует связку: период (WHEN), эмоциональный тон (FEEL WITH MEANING),
 * ключевой вывод (WHAT).
 */
data class ExperienceMemoryRecord(
    val id: String = UUID.randomUUID().toString(),

    /** Идентификатор связанного персонажа */
    val characterId: String,

    /** Временной диапазон */
    val timeRange: String,

    /** Эмоциональный тон */
    val emotionalTone: String,

    /** Ключевой вывод */
    val keyInsight: String,

    /** Влияние на отношение */
    val relationshipChange: String,

    /** Траектория эмоций: краткое описание изменения тона */
    val emotionTrajectory: String,

    /** Количество сообщений в анализируемом периоде */
    val conversationCount: Int,

    /** Важность воспоминания */
    val importance: Int,

    /** Метаданные */
    val metadata: Map<String, Any> = emptyMap(),

    /** Время создания воспоминания */
    val timestamp: Long
)
