/*
 * Stores per-character memory data as Gson-serialized JSON strings in a SharedPreferences file
 * named after the character id: a conversation log, long-term memories, a search log, emotion and
 * relationship snapshots, experience memories, emotion fragments and one diary entry per date.
 * Each list kind sits under its own key. Its record or add method reads the current list through
 * the matching getter, appends the new entry, trims the list to a fixed cap and writes the whole
 * list back. Most getters parse the stored JSON on every call and return an empty list when the
 * key is absent or parsing throws. The statistics, summary and export methods are built only from
 * those getters, so they inherit the getters' caps and orderings.
 */
package com.galrafen.ai.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.network.WebSearchSystem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 统一记忆管理系统
 * 数据按角色存放在本地 SharedPreferences 中
 */
class UnifiedMemoryManager(private val context: Context) {

    /**
     * One Gson instance serializes and parses every list, the diary objects and the export map.
     */
    private val gson = Gson()

    /**
     * Used only to stamp the export time; the emotion summary builds its own shorter per-call
     * formatter.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // ==================== 对话历史管理 ====================

    /**
     * 记录对话
     */
    fun recordConversation(
        characterId: String,
        content: String,
        isUser: Boolean,
        emotion: String = "neutral",
        metadata: Map<String, Any> = emptyMap()
    ): ConversationRecord {
        val record = ConversationRecord(
            characterId = characterId,
            content = content,
            isUser = isUser,
            emotion = emotion,
            metadata = metadata, timestamp = System.currentTimeMillis()
        )

        // Reading with limit 1000 returns at most the newest 1000 stored entries in their stored
        // oldest-first order, so the new record always lands at the end of the list.
        val conversations = getConversations(characterId, limit = 1000).toMutableList()
        conversations.add(record)

        // 只保留最近1000条
        val trimmed = if (conversations.size > 1000) {
            // With 1000 stored entries, adding one gives 1001, and takeLast(1000) drops the single
            // oldest entry.
            conversations.takeLast(1000)
        } else {
            conversations
        }

        // The whole list is rewritten under one key on every call, so the write cost grows with
        // the list size, up to the 1000-entry cap.
        saveConversations(characterId, trimmed)

        Log.d(TAG, "📝 记录对话 [${if (isUser) "用户" else "AI"}]: ${content.take(50)}...")
        return record
    }

    /**
     * 获取对话历史
     */
    fun getConversations(
        characterId: String,
        limit: Int = 100,
        startTime: Long? = null,
        endTime: Long? = null
    ): List<ConversationRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // The key is absent until the first recordConversation for this character, or after
        // clearAllMemories, and then an empty list is returned without parsing.
        val json = prefs.getString("conversations", null) ?: return emptyList()

        return try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ConversationRecord objects rather than untyped maps.
            val type = object : TypeToken<List<ConversationRecord>>() {}.type
            val conversations: List<ConversationRecord> = gson.fromJson(json, type)

            // The time bounds are inclusive at both ends, and a null bound is not applied.
            // Filtering happens before takeLast, so limit=10 yields the 10 newest entries inside
            // the window, still oldest-first.
            conversations.filter { conv ->
                (startTime == null || conv.timestamp >= startTime) &&
                (endTime == null || conv.timestamp <= endTime)
            }.takeLast(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取对话历史失败", e)
            emptyList()
        }
    }

    /**
     * 搜索对话内容
     */
    fun searchConversations(
        characterId: String,
        keyword: String,
        limit: Int = 20
    ): List<ConversationRecord> {
        // The search covers only the newest 1000 entries. takeLast keeps the most recent matches:
        // with 30 matches and limit 20, the 10 oldest matches are dropped.
        val conversations = getConversations(characterId, limit = 1000)
        return conversations
            .filter { it.content.contains(keyword, ignoreCase = true) }
            .takeLast(limit)
    }

    /**
     * 保存对话历史
     */
    private fun saveConversations(characterId: String, conversations: List<ConversationRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // apply() commits to memory at once and writes to disk asynchronously, so a getter called
        // right after sees the new list.
        prefs.edit().putString("conversations", gson.toJson(conversations)).apply()
    }

    // ==================== 长期记忆管理 ====================

    /**
     * 添加长期记忆
     */
    fun addLongTermMemory(
        characterId: String,
        type: MemoryType,
        content: String,
        importance: Int = 5,
        relatedConversationId: String? = null,
        metadata: Map<String, Any> = emptyMap()
    ): LongTermMemoryRecord {
        val record = LongTermMemoryRecord(
            characterId = characterId,
            type = type,
            content = content,
            importance = importance,
            relatedConversationId = relatedConversationId,
            metadata = metadata, timestamp = System.currentTimeMillis()
        )

        // The getter returns the 500 most important entries, ties broken newest first. The new
        // record is appended after them, and the stable descending sort keeps it behind every
        // stored entry of equal importance. With 500 stored entries all of importance 5, a new
        // importance-5 record is therefore the one cut by take(500), although it is still
        // returned.
        val memories = getLongTermMemories(characterId, limit = 500).toMutableList()
        memories.add(record)

        // 按重要性排序，只保留最重要的500条
        val sorted = memories.sortedByDescending { it.importance }.take(500)

        saveLongTermMemories(characterId, sorted)

        Log.d(TAG, "🧠 添加长期记忆 [$type]: ${content.take(50)}... (重要性: $importance)")
        return record
    }

    /**
     * 获取长期记忆
     */
    fun getLongTermMemories(
        characterId: String,
        type: MemoryType? = null,
        minImportance: Int? = null,
        limit: Int = 100
    ): List<LongTermMemoryRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("long_term_memories", null) ?: return emptyList()

        return try {
            val listType = object : TypeToken<List<LongTermMemoryRecord>>() {}.type
            val memories: List<LongTermMemoryRecord> = gson.fromJson(json, listType)

            // Both filters are optional. The result is ordered by importance from high to low,
            // with the newest entry first among equal importance, then cut to limit, so callers
            // receive the highest-ranked entries and not the most recent ones.
            memories.filter { memory ->
                (type == null || memory.type == type) &&
                (minImportance == null || memory.importance >= minImportance)
            }.sortedWith(compareByDescending<LongTermMemoryRecord> { it.importance }
                .thenByDescending { it.timestamp })
            .take(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取长期记忆失败", e)
            emptyList()
        }
    }

    /**
     * 搜索长期记忆
     */
    fun searchLongTermMemories(
        characterId: String,
        keyword: String,
        limit: Int = 20
    ): List<LongTermMemoryRecord> {
        // Because the source list is importance-ordered, take(limit) keeps the most important
        // matches rather than the newest ones.
        val memories = getLongTermMemories(characterId, limit = 500)
        return memories
            .filter { it.content.contains(keyword, ignoreCase = true) }
            .take(limit)
    }

    /**
     * 保存长期记忆
     */
    private fun saveLongTermMemories(characterId: String, memories: List<LongTermMemoryRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("long_term_memories", gson.toJson(memories)).apply()
    }

    // ==================== 搜索记录管理 ====================

    /**
     * 记录搜索
     */
    fun recordSearch(
        characterId: String,
        query: String,
        type: WebSearchSystem.SearchType,
        result: String? = null,
        success: Boolean = true
    ): SearchRecord {
        val record = SearchRecord(
            characterId = characterId,
            query = query,
            type = type,
            result = result,
            success = success, timestamp = System.currentTimeMillis()
        )

        // The same pattern as the conversation log, with a cap of 200. Passing no type means
        // records of every search type are counted toward that cap.
        val searches = getSearchRecords(characterId, limit = 200).toMutableList()
        searches.add(record)

        // 只保留最近200条
        val trimmed = if (searches.size > 200) {
            searches.takeLast(200)
        } else {
            searches
        }

        saveSearchRecords(characterId, trimmed)

        Log.d(TAG, "🔍 记录搜索 [$type]: $query (${if (success) "成功" else "失败"})")
        return record
    }

    /**
     * 获取搜索记录
     */
    fun getSearchRecords(
        characterId: String,
        type: WebSearchSystem.SearchType? = null,
        limit: Int = 50
    ): List<SearchRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("search_records", null) ?: return emptyList()

        return try {
            val listType = object : TypeToken<List<SearchRecord>>() {}.type
            val records: List<SearchRecord> = gson.fromJson(json, listType)

            // Filtering by type before takeLast gives the newest limit records of that type, in
            // oldest-first order.
            records.filter { type == null || it.type == type }.takeLast(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取搜索记录失败", e)
            emptyList()
        }
    }

    /**
     * 保存搜索记录
     */
    private fun saveSearchRecords(characterId: String, records: List<SearchRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("search_records", gson.toJson(records)).apply()
    }

    // ==================== 情绪记录管理 ====================

    /**
     * 记录情绪
     */
    fun recordEmotion(
        characterId: String,
        emotion: String,
        pad: PADValue,
        trigger: String? = null
    ): EmotionRecord {
        // The PAD value is flattened into three separate fields, so the stored JSON does not
        // depend on PADValue's own serialized shape.
        val record = EmotionRecord(
            characterId = characterId,
            emotion = emotion,
            pleasure = pad.pleasure,
            arousal = pad.arousal,
            dominance = pad.dominance,
            trigger = trigger, timestamp = System.currentTimeMillis()
        )

        // The list is capped at 500; once full, each new record evicts the oldest one.
        val emotions = getEmotionRecords(characterId, limit = 500).toMutableList()
        emotions.add(record)

        // 只保留最近500条
        val trimmed = if (emotions.size > 500) {
            emotions.takeLast(500)
        } else {
            emotions
        }

        saveEmotionRecords(characterId, trimmed)

        Log.d(TAG, "😊 记录情绪: $emotion (P:${pad.pleasure}, A:${pad.arousal}, D:${pad.dominance})")
        return record
    }

    /**
     * 获取情绪记录
     */
    fun getEmotionRecords(
        characterId: String,
        limit: Int = 100
    ): List<EmotionRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("emotion_records", null) ?: return emptyList()

        return try {
            val type = object : TypeToken<List<EmotionRecord>>() {}.type
            val records: List<EmotionRecord> = gson.fromJson(json, type)
            // Records are kept in insertion order, so takeLast returns the newest limit records,
            // oldest first.
            records.takeLast(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取情绪历史失败", e)
            emptyList()
        }
    }

    /**
     * 保存情绪记录
     */
    private fun saveEmotionRecords(characterId: String, records: List<EmotionRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("emotion_records", gson.toJson(records)).apply()
    }

    // ==================== 关系记录管理 ====================

    /**
     * 记录关系变化
     */
    fun recordRelationship(
        characterId: String,
        relationship: Relationship,
        event: String? = null
    ): RelationshipRecord {
        val record = RelationshipRecord(
            characterId = characterId,
            trust = relationship.trust,
            intimacy = relationship.intimacy,
            stress = relationship.stress,
            event = event, timestamp = System.currentTimeMillis()
        )

        // The list is capped at 300. Only trust, intimacy and stress are copied from the
        // Relationship, together with the optional event text.
        val relationships = getRelationshipRecords(characterId, limit = 300).toMutableList()
        relationships.add(record)

        // 只保留最近300条
        val trimmed = if (relationships.size > 300) {
            relationships.takeLast(300)
        } else {
            relationships
        }

        saveRelationshipRecords(characterId, trimmed)

        Log.d(TAG, "💕 记录关系: 信任${relationship.trust} 亲密${relationship.intimacy} 压力${relationship.stress}")
        return record
    }

    /**
     * 获取关系记录
     */
    fun getRelationshipRecords(
        characterId: String,
        limit: Int = 100
    ): List<RelationshipRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("relationship_records", null) ?: return emptyList()

        return try {
            val type = object : TypeToken<List<RelationshipRecord>>() {}.type
            val records: List<RelationshipRecord> = gson.fromJson(json, type)
            // Records are kept in insertion order, so this returns the newest limit records,
            // oldest first.
            records.takeLast(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取关系历史失败", e)
            emptyList()
        }
    }

    /**
     * 保存关系记录
     */
    private fun saveRelationshipRecords(characterId: String, records: List<RelationshipRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("relationship_records", gson.toJson(records)).apply()
    }

    // ==================== 记忆统计 ====================

    /**
     * 获取记忆统计信息
     */
    fun getMemoryStatistics(characterId: String): MemoryStatistics {
        // Each count is bounded by its store's cap (1000, 500, 200, 500, 300), and those limits
        // match the caps, so the counts cover the whole stored list. Every getter call here parses
        // its JSON again.
        val conversations = getConversations(characterId, limit = 1000)
        val longTermMemories = getLongTermMemories(characterId, limit = 500)
        val searchRecords = getSearchRecords(characterId, limit = 200)
        val emotionRecords = getEmotionRecords(characterId, limit = 500)
        val relationshipRecords = getRelationshipRecords(characterId, limit = 300)

        // The three relationship values come from the single most recent record rather than from a
        // mean. With no records they default to 50, 50 and 0.
        return MemoryStatistics(
            totalConversations = conversations.size,
            userMessages = conversations.count { it.isUser },
            aiMessages = conversations.count { !it.isUser },
            totalLongTermMemories = longTermMemories.size,
            totalSearches = searchRecords.size,
            successfulSearches = searchRecords.count { it.success },
            totalEmotionRecords = emotionRecords.size,
            totalRelationshipRecords = relationshipRecords.size,
            averageTrust = relationshipRecords.lastOrNull()?.trust ?: 50,
            averageIntimacy = relationshipRecords.lastOrNull()?.intimacy ?: 50,
            averageStress = relationshipRecords.lastOrNull()?.stress ?: 0
        )
    }

    /**
     * 生成记忆摘要
     */
    fun generateMemorySummary(characterId: String): String {
        val stats = getMemoryStatistics(characterId)
        val recentConversations = getConversations(characterId, limit = 10)
        // Up to 10 memories of importance 7 or higher are fetched, highest first, but only the
        // first 5 are printed below.
        val importantMemories = getLongTermMemories(characterId, minImportance = 7, limit = 10)
        val recentSearches = getSearchRecords(characterId, limit = 5)

        val summary = StringBuilder()
        summary.appendLine("【记忆统计】")
        summary.appendLine("- 总对话数: ${stats.totalConversations}条")
        summary.appendLine("- 长期记忆: ${stats.totalLongTermMemories}条")
        summary.appendLine("- 搜索记录: ${stats.totalSearches}次")
        summary.appendLine("- 当前关系: 信任${stats.averageTrust} 亲密${stats.averageIntimacy} 压力${stats.averageStress}")
        summary.appendLine()

        if (importantMemories.isNotEmpty()) {
            summary.appendLine("【重要记忆】")
            // Each printed line has the form "- [TYPE] content", where TYPE is the MemoryType's
            // string form.
            importantMemories.take(5).forEach { memory ->
                summary.appendLine("- [${memory.type}] ${memory.content}")
            }
            summary.appendLine()
        }

        if (recentSearches.isNotEmpty()) {
            summary.appendLine("【最近搜索】")
            // The five newest searches are listed oldest first, because getSearchRecords keeps
            // insertion order.
            recentSearches.forEach { search ->
                summary.appendLine("- ${search.query} (${search.type})")
            }
            summary.appendLine()
        }

        return summary.toString()
    }

    // ==================== 记忆清理 ====================

    /**
     * 清空角色的所有记忆
     */
    fun clearAllMemories(characterId: String) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // clear() removes every key in this character's file, including all daily diary entries
        // and experience memories.
        prefs.edit().clear().apply()
        Log.d(TAG, "🗑️ 清空角色 $characterId 的所有记忆")
    }

    /**
     * 导出角色的所有记忆（JSON格式）
     */
    fun exportMemories(characterId: String): String {
        // Each list is fetched at its full cap, and the statistics are computed by parsing the
        // same data a second time. The timestamp uses the device's default locale and time zone.
        val data = mapOf(
            "conversations" to getConversations(characterId, limit = 1000),
            "longTermMemories" to getLongTermMemories(characterId, limit = 500),
            "searches" to getSearchRecords(characterId, limit = 200),
            "emotions" to getEmotionRecords(characterId, limit = 500),
            "relationships" to getRelationshipRecords(characterId, limit = 300),
            "statistics" to getMemoryStatistics(characterId),
            "exportTime" to dateFormat.format(Date())
        )

        // Gson serializes the map's keys as JSON object field names, giving one top-level object
        // per character.
        return gson.toJson(data)
    }

    // ==================== 情感记忆系统 ====================

    /**
     * 添加经验记忆
     */
    fun addExperienceMemory(
        characterId: String,
        timeRange: String,
        emotionalTone: String,
        keyInsight: String,
        relationshipChange: String,
        emotionTrajectory: String,
        conversationCount: Int,
        importance: Int = 7,
        metadata: Map<String, Any> = emptyMap()
    ): ExperienceMemoryRecord {
        val record = ExperienceMemoryRecord(
            characterId = characterId,
            timeRange = timeRange,
            emotionalTone = emotionalTone,
            keyInsight = keyInsight,
            relationshipChange = relationshipChange,
            emotionTrajectory = emotionTrajectory,
            conversationCount = conversationCount,
            importance = importance,
            metadata = metadata, timestamp = System.currentTimeMillis()
        )

        // The getter returns the 100 most important entries. The new record is appended after
        // them, and the stable sort places it behind stored entries of equal importance, so it is
        // the one cut when 100 such entries already exist.
        val experiences = getExperienceMemories(characterId, limit = 100).toMutableList()
        experiences.add(record)

        // 按重要性排序，保留最重要的100条
        val sorted = experiences.sortedByDescending { it.importance }.take(100)

        saveExperienceMemories(characterId, sorted)

        Log.d(TAG, "✨ 添加经验记忆: $keyInsight (重要性: $importance)")
        return record
    }

    /**
     * 获取经验记忆
     */
    fun getExperienceMemories(
        characterId: String,
        limit: Int = 50
    ): List<ExperienceMemoryRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("experience_memories", null) ?: return emptyList()

        return try {
            val type = object : TypeToken<List<ExperienceMemoryRecord>>() {}.type
            val records: List<ExperienceMemoryRecord> = gson.fromJson(json, type)
            // The order is by importance alone, with the stored order kept among ties, not by
            // timestamp.
            records.sortedByDescending { it.importance }.take(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取经验记忆失败", e)
            emptyList()
        }
    }

    /**
     * 获取最近的经验记忆摘要
     */
    fun getRecentExperienceSummary(characterId: String, limit: Int = 3): String {
        // Despite its name, this takes the highest-importance experiences from
        // getExperienceMemories, not the newest ones. It returns an empty string when there are
        // none, so callers can append the result unconditionally.
        val experiences = getExperienceMemories(characterId, limit)
        if (experiences.isEmpty()) return ""

        val summary = StringBuilder()
        summary.appendLine("【最近的经验记忆】")
        summary.appendLine()

        // Each experience produces five labelled lines followed by a blank separator line.
        experiences.forEach { exp ->
            summary.appendLine("时间: ${exp.timeRange}")
            summary.appendLine("感觉: ${exp.emotionalTone}")
            summary.appendLine("洞察: ${exp.keyInsight}")
            summary.appendLine("关系: ${exp.relationshipChange}")
            summary.appendLine("情绪: ${exp.emotionTrajectory}")
            summary.appendLine()
        }

        return summary.toString()
    }

    private fun saveExperienceMemories(characterId: String, memories: List<ExperienceMemoryRecord>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("experience_memories", gson.toJson(memories)).apply()
    }

    /**
     * 添加情绪片段
     */
    fun addEmotionFragment(
        characterId: String,
        pad: PADValue,
        description: String,
        trigger: String
    ): EmotionFragment {
        val fragment = EmotionFragment(
            characterId = characterId,
            pad = pad,
            description = description,
            trigger = trigger, timestamp = System.currentTimeMillis()
        )

        // The list is capped at 100 in insertion order; adding to a full list drops the oldest
        // fragment.
        val fragments = getEmotionFragments(characterId, limit = 100).toMutableList()
        fragments.add(fragment)

        // 只保留最近100条
        val trimmed = if (fragments.size > 100) {
            fragments.takeLast(100)
        } else {
            fragments
        }

        saveEmotionFragments(characterId, trimmed)

        Log.d(TAG, "💭 添加情绪片段: $description")
        return fragment
    }

    /**
     * 获取情绪片段
     */
    fun getEmotionFragments(
        characterId: String,
        limit: Int = 50
    ): List<EmotionFragment> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        val json = prefs.getString("emotion_fragments", null) ?: return emptyList()

        return try {
            val type = object : TypeToken<List<EmotionFragment>>() {}.type
            val fragments: List<EmotionFragment> = gson.fromJson(json, type)
            // This returns the newest limit fragments, oldest first.
            fragments.takeLast(limit)
        } catch (e: Exception) {
            Log.e(TAG, "获取情绪片段失败", e)
            emptyList()
        }
    }

    /**
     * 获取最近的情绪片段摘要
     */
    fun getRecentEmotionSummary(characterId: String, limit: Int = 3): String {
        val fragments = getEmotionFragments(characterId, limit)
        if (fragments.isEmpty()) return ""

        val summary = StringBuilder()
        summary.appendLine("【最近的心情】")
        summary.appendLine()

        // A formatter is created per fragment, using the default locale and time zone. The
        // timestamp in milliseconds becomes month-day hour:minute, for example 03-07 14:05.
        fragments.forEach { fragment ->
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(Date(fragment.timestamp))
            summary.appendLine("$time: ${fragment.description}")
            summary.appendLine("原因: ${fragment.trigger}")
            summary.appendLine()
        }

        return summary.toString()
    }

    private fun saveEmotionFragments(characterId: String, fragments: List<EmotionFragment>) {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        prefs.edit().putString("emotion_fragments", gson.toJson(fragments)).apply()
    }

    /**
     * 添加每日日记
     */
    fun addDailyDiary(
        characterId: String,
        date: String,
        conversationCount: Int,
        emotionalHighlight: String,
        keyInsights: List<String>,
        growthReflection: String,
        relationshipChange: String,
        lookingForward: String
    ): DailyDiaryRecord {
        val diary = DailyDiaryRecord(
            characterId = characterId,
            date = date,
            conversationCount = conversationCount,
            emotionalHighlight = emotionalHighlight,
            keyInsights = keyInsights,
            growthReflection = growthReflection,
            relationshipChange = relationshipChange,
            lookingForward = lookingForward, timestamp = System.currentTimeMillis()
        )

        // The key embeds both the character id and the date, so a second diary for the same date
        // overwrites the first.
        val diaryKey = "daily_diary_${characterId}_$date"
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // Each diary is stored under its own key rather than in a shared list, so there is no cap
        // on the number of diaries.
        prefs.edit().putString(diaryKey, gson.toJson(diary)).apply()

        Log.d(TAG, "📔 添加每日日记: $date (${diary.conversationCount}条对话)")
        return diary
    }

    /**
     * 获取最近的每日日记
     */
    fun getRecentDiaries(
        characterId: String,
        limit: Int = 3
    ): List<DailyDiaryRecord> {
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // Diaries are discovered by scanning every key in the character's file for the diary
        // prefix.
        val allKeys = prefs.all.keys.filter { it.startsWith("daily_diary_$characterId") }

        // A key whose value is not a string yields null and is skipped. Unlike getDiaryByDate, a
        // parse exception here is not caught and propagates to the caller.
        val diaries = allKeys.mapNotNull { key ->
            prefs.getString(key, null)?.let { json ->
                gson.fromJson(json, DailyDiaryRecord::class.java)
            }
        }

        // Diaries are ranked by the time they were written, not by their date string, so a diary
        // written later for an earlier day sorts first.
        return diaries.sortedByDescending { it.timestamp }.take(limit)
    }

    /**
     * 获取最近的每日日记摘要
     */
    fun getRecentDiariesSummary(characterId: String, limit: Int = 3): String {
        // This returns an empty string when no diary exists. Diaries appear newest-written first.
        val diaries = getRecentDiaries(characterId, limit)
        if (diaries.isEmpty()) return ""

        val summary = StringBuilder()
        summary.appendLine("【最近的成长日记】")
        summary.appendLine()

        diaries.forEach { diary ->
            summary.appendLine("📅 ${diary.date}")
            summary.appendLine("💭 ${diary.growthReflection}")
            // The insight and looking-forward lines are omitted when empty. Insights are joined
            // with a full-width semicolon.
            if (diary.keyInsights.isNotEmpty()) {
                summary.appendLine("✨ ${diary.keyInsights.joinToString("；")}")
            }
            if (diary.lookingForward.isNotEmpty()) {
                summary.appendLine("🌟 ${diary.lookingForward}")
            }
            summary.appendLine()
        }

        return summary.toString()
    }

    /**
     * 检查某天是否已有日记
     */
    fun hasDiaryForDate(characterId: String, date: String): Boolean {
        // A diary that is stored but cannot be parsed counts as absent, because getDiaryByDate
        // returns null on a parse failure.
        return getDiaryByDate(characterId, date) != null
    }

    /**
     * 根据日期获取特定的每日日记
     */
    fun getDiaryByDate(characterId: String, date: String): DailyDiaryRecord? {
        val diaryKey = "daily_diary_${characterId}_$date"
        val prefs = context.getSharedPreferences("$PREFS_NAME.$characterId", Context.MODE_PRIVATE)
        // The key must be built exactly as in addDailyDiary; any difference in the date string's
        // format finds nothing.
        val json = prefs.getString(diaryKey, null) ?: return null

        return try {
            gson.fromJson(json, DailyDiaryRecord::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "获取日记失败", e)
            null
        }
    }

    /**
     * TAG labels every log line. PREFS_NAME is the prefix of each per-character preferences file.
     */
    companion object {
        private const val TAG = "UnifiedMemoryManager"
        /**
         * Files are named "unified_memory.<characterId>", so each character's data can be cleared
         * without touching any other character's.
         */
        private const val PREFS_NAME = "unified_memory"
    }
}
