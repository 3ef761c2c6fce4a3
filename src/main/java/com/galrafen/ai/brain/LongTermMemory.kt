package com.galrafen.ai.brain

/**
 * 长期记忆数据类
 */
data class LongTermMemory(
    var userProfile: UserProfile? = UserProfile(),
    val emotionalEvents: MutableList<MemoryEvent> = mutableListOf(),
    val importantEvents: MutableList<MemoryEvent> = mutableListOf(),
    val discussedTopics: MutableList<String> = mutableListOf(),
    val relationshipHistory: MutableList<String> = mutableListOf(),
    val longTermSummaries: MutableList<String> = mutableListOf()
)
