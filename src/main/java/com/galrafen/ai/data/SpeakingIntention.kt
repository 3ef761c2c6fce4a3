package com.galrafen.ai.data

/**
 * 发言意愿数据类 - 用于描述AI角色对于发言的意愿分数和理由
 */
data class SpeakingIntention(
    val characterId: String,
    val characterName: String,
    val score: Double,
    val reason: String,
)
