/*
 * Builds a memory text from a long-term memory record and recent chat messages, kept within an
 * estimated token budget. extractSmartMemory calls the section builders in a fixed priority order.
 * Each call is gated by a rising fraction of maxTokens compared against a running estimate from
 * estimateTokens. A builder that has nothing to add returns null, or an empty string for recent
 * context, and that section is skipped. generateMemorySummary separately reports how many entries
 * each memory list holds.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.ChatMessage

class GroupChatMemoryExtractor {
    
    /**
     * Each gate is checked before its section is added, so a section that passes can push the
     * estimate past its gate or past maxTokens. With maxTokens 800 the gates are 480, 560, 640,
     * 680, 720 and 760.
     */
    fun extractSmartMemory(
        longTermMemory: LongTermMemory,
        recentMessages: List<ChatMessage>,
        characterName: String,
        maxTokens: Int = 800
    ): String {
        val memoryParts = mutableListOf<String>()
        var estimatedTokens = 0
        
        // The profile has no budget gate, so it is added whenever extractUserProfile returns text.
        extractUserProfile(longTermMemory)?.let { profile ->
            memoryParts.add(profile)
            estimatedTokens += estimateTokens(profile)
        }
        
        if (estimatedTokens < maxTokens * 0.6) {
            extractPreferences(longTermMemory)?.let { prefs ->
                memoryParts.add(prefs)
                estimatedTokens += estimateTokens(prefs)
            }
        }
        
        if (estimatedTokens < maxTokens * 0.7) {
            extractImportantEvents(longTermMemory)?.let { events ->
                memoryParts.add(events)
                estimatedTokens += estimateTokens(events)
            }
        }
        
        if (estimatedTokens < maxTokens * 0.8) {
            extractEmotionalEvents(longTermMemory)?.let { emotional ->
                memoryParts.add(emotional)
                estimatedTokens += estimateTokens(emotional)
            }
        }
        
        if (estimatedTokens < maxTokens * 0.85) {
            extractTopics(longTermMemory)?.let { topics ->
                memoryParts.add(topics)
                estimatedTokens += estimateTokens(topics)
            }
        }
        
        if (estimatedTokens < maxTokens * 0.9) {
            extractRelationship(longTermMemory)?.let { relationship ->
                memoryParts.add(relationship)
                estimatedTokens += estimateTokens(relationship)
            }
        }
        
        // Recent context gets whatever budget remains; with maxTokens 800 and an estimate of 500
        // it receives 300. Its tokens are not added to the estimate because no section follows it.
        if (estimatedTokens < maxTokens * 0.95 && recentMessages.isNotEmpty()) {
            val recentContext = extractRecentContext(
                recentMessages, 
                characterName,
                maxTokens - estimatedTokens
            )
            if (recentContext.isNotEmpty()) {
                memoryParts.add(recentContext)
            }
        }
        
        // When no section was produced, a fixed placeholder is returned instead of an empty
        // string.
        return if (memoryParts.isEmpty()) {
            "（暂无私聊记忆）"
        } else {
            memoryParts.joinToString("\n\n")
        }
    }
    
    private fun extractUserProfile(memory: LongTermMemory): String? {
        val profile = memory.userProfile ?: return null
        
        val parts = mutableListOf<String>()
        parts.add("【用户基本信息】")
        
        profile.name?.let { parts.add("• 姓名：$it") }
        profile.birthday?.let { parts.add("• 生日：$it") }
        profile.occupation?.let { parts.add("• 职业：$it") }
        
        if (profile.profileNotes.isNotEmpty()) {
            // Only the last three notes are used.
            profile.profileNotes.takeLast(3).forEach { note ->
                parts.add("• $note")
            }
        }
        
        // A size of 1 means only the header was added, so the section is dropped.
        return if (parts.size > 1) parts.joinToString("\n") else null
    }
    
    private fun extractPreferences(memory: LongTermMemory): String? {
        val profile = memory.userProfile ?: return null
        
        if (profile.preferences.isEmpty()) return null
        
        val parts = mutableListOf<String>()
        parts.add("【用户喜好】")
        
        // Sorted by highest importance first and capped at eight; ties keep list order because the
        // sort is stable.
        profile.preferences
            .sortedByDescending { it.importance }
            .take(8)
            .forEach { pref ->
                parts.add("• ${pref.content}")
            }
        
        return parts.joinToString("\n")
    }
    
    private fun extractImportantEvents(memory: LongTermMemory): String? {
        if (memory.importantEvents.isEmpty()) return null
        
        val parts = mutableListOf<String>()
        parts.add("【重要的共同回忆】")
        
        // Uses up to five of the last events with importance 7 or more. If no event reaches 7, the
        // last five of all events are used instead.
        val recentImportant = memory.importantEvents
            .filter { it.importance >= 7 }
            .takeLast(5)
        
        val eventsToUse = if (recentImportant.isNotEmpty()) {
            recentImportant
        } else {
            memory.importantEvents.takeLast(5)
        }
        
        eventsToUse.forEach { event ->
            val dateOnly = event.time.split(" ").firstOrNull() ?: ""
            parts.add("• $dateOnly: ${event.content}")
        }
        
        return parts.joinToString("\n")
    }
    
    private fun extractEmotionalEvents(memory: LongTermMemory): String? {
        if (memory.emotionalEvents.isEmpty()) return null
        
        val parts = mutableListOf<String>()
        parts.add("【情感记忆】")
        
        // Follows the same rule as important events, with threshold 6 and at most four entries.
        val recentEmotional = memory.emotionalEvents
            .filter { it.importance >= 6 }
            .takeLast(4)
        
        val eventsToUse = if (recentEmotional.isNotEmpty()) {
            recentEmotional
        } else {
            memory.emotionalEvents.takeLast(4)
        }
        
        eventsToUse.forEach { event ->
            val dateOnly = event.time.split(" ").firstOrNull() ?: ""
            // Listed emotion labels map to matching emoji, and any other label gets a generic
            // thought bubble.
            val emotionEmoji = when (event.emotion) {
                "开心", "快乐" -> "😊"
                "伤心", "难过" -> "😢"
                "生气", "愤怒" -> "😠"
                "焦虑", "担心" -> "😰"
                "感动" -> "🥺"
                else -> "💭"
            }
            parts.add("$emotionEmoji $dateOnly: ${event.content}")
        }
        
        return parts.joinToString("\n")
    }
    
    private fun extractTopics(memory: LongTermMemory): String? {
        if (memory.discussedTopics.isEmpty()) return null
        
        val recentTopics = memory.discussedTopics
            .takeLast(10)
            .joinToString("、")
        
        return "【你们讨论过的话题】\n$recentTopics"
    }
    
    private fun extractRelationship(memory: LongTermMemory): String? {
        if (memory.relationshipHistory.isEmpty()) return null
        
        val parts = mutableListOf<String>()
        parts.add("【我们之间的关系历程】")
        
        memory.relationshipHistory.takeLast(3).forEach { milestone ->
            parts.add("• $milestone")
        }
        
        return parts.joinToString("\n")
    }
    
    private fun extractRecentContext(
        messages: List<ChatMessage>,
        characterName: String,
        remainingTokens: Int
    ): String {
        // Below 100 remaining tokens this returns an empty string, and the caller then skips the
        // section.
        if (messages.isEmpty() || remainingTokens < 100) return ""
        
        val parts = mutableListOf<String>()
        parts.add("【最近的私聊片段】")
        
        // A remaining budget of 350 gives five messages, 250 gives four, and 100 to 200 gives
        // three.
        val messageCount = when {
            remainingTokens > 300 -> 5
            remainingTokens > 200 -> 4
            else -> 3
        }
        
        messages.takeLast(messageCount).forEach { msg ->
            val speaker = if (msg.isFromUser) "用户" else characterName
            // Messages longer than 50 characters are cut to 50 characters and get an ellipsis.
            val content = if (msg.content.length > 50) {
                msg.content.take(50) + "..."
            } else {
                msg.content
            }
            parts.add("$speaker: $content")
        }
        
        return parts.joinToString("\n")
    }
    
    private fun estimateTokens(text: String): Int {
        // Counts only the basic CJK Unified Ideographs block, so Chinese punctuation falls into
        // otherChars.
        val chineseChars = text.count { it.code in 0x4E00..0x9FFF }
        val englishMatches = "\\b[a-zA-Z]+\\b".toRegex().findAll(text).toList()
        val englishWords = englishMatches.size
        // Subtracts the letters of matched words so that they are not counted twice.
        val otherChars = text.length - chineseChars - englishMatches.sumOf { it.value.length }
        
        // otherChars / 3 is integer division. "喜欢cat": 2 Chinese, 1 word, other 5-2-3=0, giving
        // 1.33 + 1 + 0 = 2.
        return (chineseChars / 1.5 + englishWords + otherChars / 3).toInt()
    }
    
    fun generateMemorySummary(memory: LongTermMemory): String {
        val parts = mutableListOf<String>()
        
        // The profile lines appear only when a profile exists, and the four list counts always
        // follow.
        memory.userProfile?.let { profile ->
            parts.add("用户档案: ${if (profile.name != null) "有姓名" else "无姓名"}")
            parts.add("偏好数量: ${profile.preferences.size}")
        }
        
        parts.add("重要事件: ${memory.importantEvents.size}条")
        parts.add("情感事件: ${memory.emotionalEvents.size}条")
        parts.add("讨论话题: ${memory.discussedTopics.size}个")
        parts.add("关系历程: ${memory.relationshipHistory.size}条")
        
        return parts.joinToString(", ")
    }
}
