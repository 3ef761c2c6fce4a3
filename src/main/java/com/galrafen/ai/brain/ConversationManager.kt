/*
 * Acts as the single entry point the chat flow calls into: it forwards analysis, memory retrieval,
 * cognition and offline simulation to helper objects it owns, and builds prompt text from their
 * outputs. Two bounded in-memory buffers carry state between calls. One holds up to 10 PAD
 * snapshots, written by updatePsychState and read by detectEmotionOverload. The other holds up to
 * 50 messages, written by recordMessage and read by generatePsychologyEnhancedPrompt. PsychCore
 * and LongTermMemory arguments are mutated in place and also returned. applyTimeDecay measures
 * elapsed time from lastInteractionTime, which only updatePsychState sets here.
 */
package com.galrafen.ai.brain

import android.util.Log
import com.galrafen.ai.brain.psychology.AttachmentSystem
import com.galrafen.ai.brain.psychology.MirrorNeuronSystem
import com.galrafen.ai.brain.psychology.PeakEndSystem
import com.galrafen.ai.brain.psychology.SelfDisclosureSystem
import com.galrafen.ai.brain.psychology.SocialSupportSystem
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.PsychCore
import com.galrafen.ai.data.Relationship
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ConversationManager - 对话管理器
 *
 * 功能:
 * 1. 用户情绪分析
 * 2. 动态记忆图谱(向量检索)
 * 3. 双层思考
 * 4. 情绪过载检测
 * 5. 认知增强系统
 * 6. 时间衰减
 */
class ConversationManager {

    /**
     * One instance of each helper is created per manager and reused across calls, so any state
     * these helpers hold lasts as long as the manager.
     */
    private val brainMemoryManager = MemoryManager()
    /**
     * Internal rather than private, so it is reachable from elsewhere in the module. Here it also
     * rescores chat text for observations, goals and experience summaries.
     */
    internal val emotionAnalyzer = EmotionAnalyzer()
    /**
     * Its vectorSystem is queried both by searchMemoryWithContext and by the context optimizer in
     * buildOptimizedMemoryContext.
     */
    private val memoryGraph = DynamicMemoryGraph()
    private val cognitiveSystem = CognitiveEnhancementSystem()
    private val autonomousSystem = AutonomousIntelligenceSystem()

    // 心理学增强系统
    private val attachmentSystem = AttachmentSystem()
    private val selfDisclosureSystem = SelfDisclosureSystem()
    private val mirrorNeuronSystem = MirrorNeuronSystem()
    private val peakEndSystem = PeakEndSystem()
    private val socialSupportSystem = SocialSupportSystem()

    // 上下文优化器
    private val contextOptimizer = ContextWindowOptimizer(maxTokens = 3000)

    // 重排序系统
    private val rerankSystem = MemoryRerankSystem()

    // 专门用于情绪过载检测的PAD历史记录，不影响主PAD
    private val emotionHistory = mutableListOf<PADValue>()  // 用于检测情绪过载
    /**
     * Counts checkInitiativeNeeded calls since the last one whose result asked to send.
     */
    private var turnsSinceLastInitiative = 0

    // 对话消息记录(用于镜像神经、峰终定律等系统)
    private val conversationMessages = mutableListOf<ConversationMessage>()

    /**
     * 分析用户输入的情绪
     */
    fun analyzeUserEmotion(userInput: String): EmotionResult {
        return emotionAnalyzer.analyzeText(userInput)
    }

    /**
     * 更新记忆图谱
     */
    fun updateMemoryGraph(content: String, memoryType: String = "general", importance: Int = 5): Int {
        // Type defaults to "general" and importance to 5. The returned Int is passed through from
        // the graph's addMemory unchanged.
        return memoryGraph.addMemory(content, memoryType, importance)
    }

    /**
     * 增强检索:向量检索 + 重排序 + 多样性采样
     */
    fun searchMemoryWithContext(query: String, topK: Int = 5): List<AssociationResult> {
        // Retrieval narrows the set in four stages. With topK 5, ten candidates are requested at
        // threshold 0.1, reranked, cut to at most 5 by diversity sampling, and then those under
        // 0.3 are dropped. Fewer than topK may come back, even none. Each survivor is returned
        // with its final rerank score and the tag "vector_enhanced".
        val startTime = System.currentTimeMillis()

        // Step 1: 向量检索粗排(召回 topK * 2 条)
        val vectorResults = memoryGraph.vectorSystem.search(query, topK = topK * 2, threshold = 0.1)
        Log.d("ConversationManager", "🔍 向量检索到 ${vectorResults.size} 条候选")

        // Step 2: 多维度重排序
        val rankedResults = rerankSystem.rerankVectorResults(vectorResults)
        // firstOrNull makes the log print null instead of throwing when nothing was recalled.
        Log.d("ConversationManager", "🎯 重排序完成，最高分: ${rankedResults.firstOrNull()?.finalScore}")

        // Step 3: 多样性采样(避免重复，最多保留 topK 条)
        val diverseResults = rerankSystem.diversitySampling(rankedResults, topK = topK, diversityThreshold = 0.8)
        Log.d("ConversationManager", "✨ 多样性采样后保留 ${diverseResults.size} 条")

        // Step 4: 阈值过滤(阈值 0.3)
        val filteredResults = rerankSystem.filterByThreshold(diverseResults, threshold = 0.3)

        val endTime = System.currentTimeMillis()
        Log.d("ConversationManager", "⚡ 增强检索完成，耗时 ${endTime - startTime}ms，最终 ${filteredResults.size} 条高质量记忆")

        // 返回增强后的结果
        return filteredResults.map { AssociationResult(
            it.content,
            it.metadata,
            it.finalScore,
            "vector_enhanced"
        ) }
    }

    /**
     * 检查认知一致性(AI回复后调用)
     */
    fun checkCognitiveConsistency(aiResponse: String, context: Map<String, Any?>): ConsistencyResult {
        // Expected to run after the AI reply exists. The context map is handed to the cognitive
        // system as given.
        return cognitiveSystem.processAiResponse(aiResponse, context)
    }

    /**
     * 检查主动性需求
     */
    fun checkInitiativeNeeded(context: ConversationContext): InitiativeResult {
        // The counter is bumped before the cognitive check, so it includes this turn; a result
        // with shouldSend set resets it to 0.
        turnsSinceLastInitiative++

        val initiative = cognitiveSystem.checkInitiativeNeeded(context)

        if (initiative.shouldSend) {
            turnsSinceLastInitiative = 0
        }

        return initiative
    }

    /**
     * 从用户反馈中学习
     */
    fun learnFromInteraction(userMessage: String, context: FeedbackContext) {
        cognitiveSystem.learnFromInteraction(userMessage, context)
    }

    /**
     * 获取个性化提示词
     */
    fun getPersonalizationPrompt(): String {
        return cognitiveSystem.getPersonalizationPrompt()
    }

    // ==================== 增强功能 ====================

    /**
     * 双层思考处理
     */
    fun processWithDualThinking(userInput: String): ProcessResult {
        return autonomousSystem.processInput(userInput)
    }

    /**
     * 模拟离线生活
     */
    fun simulateOfflineActivities(hoursOffline: Double, userContext: UserContext): OfflineLifeResult {
        return autonomousSystem.simulateOfflineLife(hoursOffline, userContext)
    }

    /**
     * 生成离线状态
     */
    fun generateOfflineLife(hoursPassed: Double): String {
        // applyTimeDecay calls this with the measured offline hours once the gap reaches 2 hours.
        return autonomousSystem.generateOfflineStatus(hoursPassed)
    }

    /**
     * 生成情绪触发记忆提示
     * 在系统提示词中注入当前情绪对应的往事
     */
    fun generateEmotionTriggerHint(currentPad: PADValue, longTermMemory: LongTermMemory): String {
        // Requests memories whose emotion similarity to currentPad meets the 0.75 threshold. An
        // empty result turns into an empty hint string.
        val similarMemories = brainMemoryManager.findSimilarEmotionMemories(
            currentPad,
            longTermMemory,
            threshold = 0.75
        )

        if (similarMemories.isEmpty()) {
            return ""
        }

        val hints = mutableListOf<String>()
        hints.add("你的当前情绪让你想起了以下往事:")

        // Only the first two matches are used, in the order the memory manager returned them.
        similarMemories.take(2).forEach { memData ->
            val memory = memData.memory
            val similarity = memData.similarity
            // Keeps the text before the first space of the stored time, such as the date of a
            // "date time" string. A time with no space is kept whole.
            val timeStr = memory.time.split(" ").firstOrNull() ?: ""
            // Similarity is shown as a truncated percentage: 0.834 becomes 83%.
            hints.add("• $timeStr: ${memory.content} (情绪相似度: ${(similarity * 100).toInt()}%)")
        }
        hints.add("\n💡 你可以自然地提及这些回忆，比如'你现在的样子让我想起了...'")

        return hints.joinToString("\n")
    }

    /**
     * 检测情绪过载
     * 最近3轮中至少2轮唤醒度绝对值超过0.7时触发
     */
    fun detectEmotionOverload(): EmotionOverloadResult {
        // Three snapshots are needed. Because emotionHistory grows only in updatePsychState, the
        // first two psych updates of a manager can never report overload.
        if (emotionHistory.size < 3) {
            return EmotionOverloadResult(false, "", 0.0)
        }

        // 检查最近3轮的唤醒度
        val recentArousal = emotionHistory.takeLast(3).map { Math.abs(it.arousal) }
        // The test is strict and uses absolute values. Arousal 0.8, -0.75, 0.2 gives two hits, so
        // overload is reported with severity (0.8+0.75+0.2)/3 ≈ 0.58. An arousal of exactly 0.7
        // does not count.
        val highArousalCount = recentArousal.count { it > 0.7 }

        // 2轮以上高唤醒 → 触发过载
        if (highArousalCount >= 2) {
            val avgArousal = recentArousal.average()
            return EmotionOverloadResult(
                overloaded = true,
                suggestion = "情绪过载！建议降低激动程度，或主动提出换个轻松话题。回复可以简短一些。",
                severity = avgArousal
            )
        }

        return EmotionOverloadResult(false, "", 0.0)
    }

    /**
     * 更新心理状态(PAD与关系值)，并记录情绪历史用于过载检测
     */
    fun updatePsychState(psychCore: PsychCore, updates: PsychUpdate): PsychCore {
        // The snapshot records the state before this update's delta, so overload detection always
        // sees values one update behind what is written below.
        val state = psychCore.state

        // 记录更新前的PAD，最多保留10条
        emotionHistory.add(PADValue(state.pleasure, state.arousal, state.dominance))
        // Drops the oldest snapshot, so the buffer holds at most the last 10 pre-update states.
        if (emotionHistory.size > 10) {
            emotionHistory.removeAt(0)
        }

        // PAD变化，限制在[-1, 1]
        val delta = updates.padDelta
        // Each PAD axis is clamped separately: pleasure 0.9 with delta p 0.3 becomes 1.0, not 1.2.
        // A null padDelta leaves the state object untouched.
        if (delta != null) {
            val newPleasure = (state.pleasure + delta.p).coerceIn(-1.0, 1.0)
            val newArousal = (state.arousal + delta.a).coerceIn(-1.0, 1.0)
            val newDominance = (state.dominance + delta.d).coerceIn(-1.0, 1.0)
            psychCore.state = PADValue(newPleasure, newArousal, newDominance)
        }

        // 关系变化，限制在[0, 100]
        val relationshipDelta = updates.relationshipDelta
        // Relationship scores are integers clamped to 0..100. For example, trust 95 plus 10 gives
        // 100, and stress 5 minus 20 gives 0.
        if (relationshipDelta != null) {
            psychCore.relationship.trust = (psychCore.relationship.trust + relationshipDelta.trust).coerceIn(0, 100)
            psychCore.relationship.intimacy = (psychCore.relationship.intimacy + relationshipDelta.intimacy).coerceIn(0, 100)
            psychCore.relationship.stress = (psychCore.relationship.stress + relationshipDelta.stress).coerceIn(0, 100)
        }

        // applyTimeDecay measures offline time from this timestamp, so it is refreshed even when
        // both deltas are null.
        psychCore.lastInteractionTime = System.currentTimeMillis()
        return psychCore
    }

    /**
     * 时间衰减
     * 当离线时长较长时，根据经过的时间更新PAD状态
     */
    fun applyTimeDecay(psychCore: PsychCore): Pair<PsychCore, String> {
        // Elapsed hours are derived from milliseconds. Nothing here resets lastInteractionTime, so
        // a second call before updatePsychState measures from the same start and decays the
        // already-decayed state again. A future timestamp gives negative hours and neither branch
        // runs.
        val hoursPassed = (System.currentTimeMillis() - psychCore.lastInteractionTime) / (1000.0 * 60 * 60)
        var offlineActivities = ""

        // 超过2小时进行离线活动模拟
        if (hoursPassed >= 2) {
            // Offline text needs 2 hours, while the decay below starts above 1 hour. A 1.5-hour
            // gap therefore changes the state but returns an empty string.
            offlineActivities = generateOfflineLife(hoursPassed)
        }

        // PAD动态更新（离线后的情绪恢复）
        if (hoursPassed > 1) {
            // The factor falls by 0.1 per hour and stays at 0 from 10 hours on: 3 hours gives 0.7,
            // and 12 hours gives 0.
            val decayFactor = (1.0 - (hoursPassed * 0.1)).coerceAtLeast(0.0)

            // Pleasure is multiplied by 0.3 plus the factor. At 3 hours the multiplier is 1.0 and
            // pleasure is unchanged; from 10 hours on, 30% of it remains.
            val newPleasure = if (psychCore.state.pleasure > 0) {
                (psychCore.state.pleasure * (0.3 + decayFactor)).coerceAtLeast(0.0)
            } else {
                (psychCore.state.pleasure * (0.3 + decayFactor)).coerceAtMost(0.0)
            }

            // Arousal uses the bare factor and reaches 0 after 10 hours; 0.6 after 3 hours becomes
            // 0.42. Dominance is carried over unchanged.
            val newArousal = psychCore.state.arousal * decayFactor
            val newDominance = psychCore.state.dominance

            // The new PAD is written before the stress update below. That update uses the same
            // factor and truncates to Int, so stress 45 after 2.5 hours (factor 0.75) becomes 33.
            psychCore.state = PADValue(newPleasure, newArousal, newDominance)

            // 压力场衰减：静置越久，压力越小
            psychCore.relationship.stress = (psychCore.relationship.stress * decayFactor).coerceAtLeast(0.0).toInt()
        }

        // Returns the same mutated PsychCore, paired with the offline text, which is empty under 2
        // hours.
        return Pair(psychCore, offlineActivities)
    }

    /**
     * 消息压缩
     * 保留最近10条消息，较早的消息用本地摘要代替
     *
     * @param messages 原始消息列表
     * @param targetTokens 目标Token数
     * @return 保留的最近消息列表与较早消息的摘要
     */
    fun compressMessages(messages: List<ChatMessage>, targetTokens: Int = 500): Pair<List<ChatMessage>, String> {
        // Ten or fewer messages come back unchanged, with an empty summary.
        if (messages.size <= 10) {
            // 消息太少,不需要压缩
            return Pair(messages, "")
        }

        // 保留最近10条消息
        val recentMessages = messages.takeLast(10)
        // The list is treated as oldest-first. With 15 messages, the last 10 are kept as they are
        // and the first 5 are folded into the summary.
        val oldMessages = messages.dropLast(10)

        if (oldMessages.isEmpty()) {
            return Pair(messages, "")
        }

        // 生成本地摘要
        val summary = generateCompressedSummary(oldMessages)

        Log.d("ConversationManager", "📦 压缩了 ${oldMessages.size} 条消息，保留 ${recentMessages.size} 条最近消息")

        return Pair(recentMessages, summary)
    }

    /**
     * 生成压缩摘要
     */
    private fun generateCompressedSummary(messages: List<ChatMessage>): String {
        // Empty input returns early, which also keeps messages.first() and last() below from
        // throwing.
        if (messages.isEmpty()) return ""

        val summary = StringBuilder()
        summary.append("【对话历史摘要】\n")

        // 提取关键事件
        val keyEvents = mutableListOf<String>()
        val keywords = setOf("成功", "失败", "开心", "难过", "生气", "担心", "决定", "计划", "完成", "开始")

        // Key events come only from the AI's own messages (isFromUser false) that contain any of
        // the keywords. Each is cut to its first 50 characters, and at most 5 are printed,
        // earliest first.
        messages.forEach { msg ->
            if (!msg.isFromUser) {
                if (keywords.any { keyword -> msg.content.contains(keyword) }) {
                    keyEvents.add(msg.content.take(50))
                }
            }
        }

        if (keyEvents.isNotEmpty()) {
            summary.append("\n重要事件:\n")
            keyEvents.take(5).forEach { event ->
                summary.append("• $event\n")
            }
        }

        // 提取用户信息
        val userInfo = mutableListOf<String>()
        val infoKeywords = setOf("喜欢", "讨厌", "想要", "不想", "希望", "梦想", "工作", "学习")

        // User facts are gathered the same way from user messages that contain a preference or
        // life keyword, keeping at most 3, earliest first.
        messages.filter { it.isFromUser }.forEach { msg ->
            if (infoKeywords.any { keyword -> msg.content.contains(keyword) }) {
                userInfo.add(msg.content.take(50))
            }
        }

        if (userInfo.isNotEmpty()) {
            summary.append("\n用户信息:\n")
            userInfo.take(3).forEach { info ->
                summary.append("• $info\n")
            }
        }

        // 提取话题
        val topics = extractKeywords(messages.joinToString(" ") { it.content })
        if (topics.isNotEmpty()) {
            summary.append("\n讨论话题: ${topics.take(5).joinToString("、")}\n")
        }

        // 时间范围
        val firstTime = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(messages.first().timestamp))
        val lastTime = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(messages.last().timestamp))
        summary.append("\n时间范围: $firstTime ~ $lastTime")
        summary.append("\n共 ${messages.size} 条消息")

        return summary.toString()
    }

    /**
     * 简单摘要（本地降级）
     */
    private fun generateFallbackSummary(messages: List<ChatMessage>): String {
        if (messages.isEmpty()) return ""

        // All contents are joined into one text, and up to five extracted keywords are named. When
        // none are found, a generic phrase is returned instead.
        val allText = messages.joinToString(" ") { it.content }

        // 提取关键词
        val keywords = extractKeywords(allText)

        return if (keywords.isNotEmpty()) {
            "讨论了关于 ${keywords.take(5).joinToString(", ")} 的话题"
        } else {
            "进行了一段对话"
        }
    }

    /**
     * 提取关键词
     */
    private fun extractKeywords(text: String): List<String> {
        // Every stopword is a single character, used both to split runs and to filter. Example:
        // "我喜欢音乐和电影" matches as one run; splitting at "我" and "和" gives "", "喜欢音乐" and "电影", and
        // the length filter keeps the last two. The result holds at most 5 distinct words in
        // first-seen order. Text without two adjacent characters in that range yields an empty
        // list.
        val stopwords = setOf("的", "了", "在", "是", "我", "你", "他", "她", "它", "们",
            "这", "那", "有", "和", "就", "都", "而", "及", "与", "或",
            "吗", "呢", "吧", "啊", "哦", "嗯", "哈")

        // 连续两个以上的汉字作为候选词
        val pattern = Regex("[\\u4e00-\\u9fff]{2,}")

        // Each run is split at the single-character stopwords, so a clause gives its words.
        return pattern.findAll(text)
            .map { it.value }
            .toList()
            .flatMap { it.split(*stopwords.toTypedArray()) }
            .filter { it !in stopwords && it.length >= 2 }
            .distinct()
            .take(5)
    }

    /**
     * 提取并更新记忆(从对话中提取关键信息)
     */
    fun extractAndMergeMemory(
        userMessage: String,
        aiResponse: String,
        longTermMemory: LongTermMemory
    ): LongTermMemory {
        // Everything below mutates longTermMemory in place; the returned object is the same
        // instance.
        val extracted = brainMemoryManager.extractKeyInformation(userMessage, aiResponse)

        // 更新用户名
        val name = extracted.userName
        // A non-null extracted name creates the profile if it is absent and overwrites any earlier
        // name.
        if (name != null) {
            if (longTermMemory.userProfile == null) {
                longTermMemory.userProfile = UserProfile()
            }
            longTermMemory.userProfile?.name = name
        }

        // 合并用户偏好(跳过已有的偏好)
        if (extracted.preferences.isNotEmpty()) {
            if (longTermMemory.userProfile == null) {
                longTermMemory.userProfile = UserProfile()
            }
            // Existing preference texts are snapshotted once, before the loop. Only exact matches
            // with already stored items are skipped, and new items get the current time and
            // importance 7.
            val existingPrefs = longTermMemory.userProfile?.preferences?.map { it.content } ?: emptyList()
            extracted.preferences.forEach { pref ->
                if (pref !in existingPrefs) {
                    longTermMemory.userProfile?.preferences?.add(PreferenceItem(pref, getCurrentTime(), 7))
                }
            }

            // 限制偏好数量
            val prefs = longTermMemory.userProfile?.preferences
            // Past 50 entries, the list is trimmed to its last 50, which drops the earliest-added
            // preferences.
            if (prefs != null && prefs.size > 50) {
                val toKeep = prefs.takeLast(50)
                prefs.clear()
                prefs.addAll(toKeep)
            }
        }

        // 合并话题(避免重复)
        if (extracted.topics.isNotEmpty()) {
            // The set union keeps existing topics first, in their order, then unseen new ones.
            // takeLast(30) drops the earliest, so 28 existing plus 5 new keeps the 30 most
            // recently added.
            val existingTopics = longTermMemory.discussedTopics.toSet()
            val newTopics = (existingTopics + extracted.topics).toList().takeLast(30)
            longTermMemory.discussedTopics.clear()
            longTermMemory.discussedTopics.addAll(newTopics)
        }

        // 追加情绪事件
        extracted.emotionalEvents.forEach { event ->
            longTermMemory.emotionalEvents.add(MemoryEvent(getCurrentTime(), event.event, event.emotion, event.importance))
        }

        // 限制事件数量
        val sortedEvents = longTermMemory.emotionalEvents
            .sortedByDescending { it.importance }
            .take(50)
        // This step runs on every call, even with no new events. Events are reordered by
        // importance, highest first, and only the top 50 are kept; equal importance keeps its
        // prior order because the sort is stable. sortedEvents is a separate list built before
        // this clear, so the clear-then-addAll does not lose it.
        longTermMemory.emotionalEvents.clear()
        longTermMemory.emotionalEvents.addAll(sortedEvents)

        return longTermMemory
    }

    /**
     * 构建提示词中的记忆上下文
     */
    fun buildMemoryContext(
        longTermMemory: LongTermMemory,
        recentSummary: String = "",
        currentPad: PADValue? = null
    ): String {
        return brainMemoryManager.buildMemoryContext(longTermMemory, recentSummary, currentPad)
    }

    /**
     * 构建优化的记忆上下文
     * Token预算3000
     *
     * @param query 当前查询
     * @param longTermMemory 长期记忆
     * @param currentPad 当前PAD状态
     * @return 优化后的上下文
     */
    fun buildOptimizedMemoryContext(
        query: String,
        longTermMemory: LongTermMemory,
        currentPad: PADValue? = null
    ): OptimizedContext {
        // The optimizer was built with a 3000-token budget. This method only times the optimizer
        // and logs its breakdown, then returns its result unchanged.
        val startTime = System.currentTimeMillis()

        Log.d("ConversationManager", "🏗️ 开始构建优化上下文（KnoxChat增强）")

        // 使用上下文优化器
        val optimizedContext = contextOptimizer.optimizeContext(
            query = query,
            longTermMemory = longTermMemory,
            vectorSystem = memoryGraph.vectorSystem,
            currentPad = currentPad
        )

        val endTime = System.currentTimeMillis()
        Log.d("ConversationManager", """
            📊 上下文优化完成:
            - Token数: ${optimizedContext.tokenCount} (预算: 3000)
            - 记忆数: ${optimizedContext.memoriesUsed}
            - 检索耗时: ${optimizedContext.retrievalTimeMs}ms
            - 总耗时: ${endTime - startTime}ms
            - 用户档案: ${optimizedContext.breakdown.userProfile.isNotEmpty()}
            - 最近事件: ${optimizedContext.breakdown.recentEvents.size}条
            - 情绪记忆: ${optimizedContext.breakdown.emotionMemories.size}条
            - 向量检索: ${optimizedContext.breakdown.vectorSearchResults.size}条
        """.trimIndent())

        return optimizedContext
    }

    /**
     * 获取情绪历史记录
     * 返回情绪历史记录的副本
     */
    fun getEmotionHistory(): List<PADValue> {
        // toList copies the buffer, so callers can read the snapshots without altering the list
        // overload detection relies on.
        return emotionHistory.toList()
    }

    /**
     * 生成AI当前的心理状态(此刻的我)
     * 让AI知道自己现在的状态,而不仅仅是从用户视角描述
     */
    fun generateCurrentMindState(
        psychCore: PsychCore,
        recentMessages: List<ChatMessage>,
        longTermMemory: LongTermMemory
    ): String {
        // Sections are appended in a fixed order. The emotion line is always present, while the
        // observation, focus and goal lines are skipped when their helper returns an empty string.
        val state = StringBuilder()
        state.append("【此刻的我】\n\n")

        // 1. 情绪状态
        val emotionDesc = emotionAnalyzer.padToNaturalLanguage(psychCore.state, "此刻感觉")
        state.append("**情绪**: $emotionDesc\n\n")

        // 2. 对用户的观察
        val userObservation = generateUserObservation(recentMessages, longTermMemory)
        if (userObservation.isNotEmpty()) {
            state.append("**最近观察到**: $userObservation\n\n")
        }

        // 3. 当前关注点
        val currentFocus = generateCurrentFocus(recentMessages, psychCore)
        if (currentFocus.isNotEmpty()) {
            state.append("**我在关注**: $currentFocus\n\n")
        }

        // 4. 对话目标
        val conversationGoal = generateConversationGoal(psychCore, recentMessages)
        if (conversationGoal.isNotEmpty()) {
            state.append("**今天想**: $conversationGoal\n\n")
        }

        return state.toString()
    }


    /**
     * 生成用户观察
     */
    private fun generateUserObservation(
        recentMessages: List<ChatMessage>,
        longTermMemory: LongTermMemory
    ): String {
        if (recentMessages.isEmpty()) return ""

        // At least one user message is needed. The mood read averages the analyzer's PAD
        // predictions over the last three of them.
        val userMessages = recentMessages.filter { it.isFromUser }
        if (userMessages.isEmpty()) return ""

        val observations = mutableListOf<String>()

        // 观察最近的情绪
        val recentUserEmotions = userMessages.takeLast(3).map {
            emotionAnalyzer.analyzeText(it.content)
        }

        // Thresholds differ per axis: arousal counts as energetic above 0.3 but as tired only
        // below -0.2. Averages like pleasure 0.5 with arousal 0.1 match no case and add nothing.
        if (recentUserEmotions.isNotEmpty()) {
            val avgPleasure = recentUserEmotions.map { it.padPrediction.pleasure }.average()
            val avgArousal = recentUserEmotions.map { it.padPrediction.arousal }.average()

            when {
                avgPleasure > 0.3 && avgArousal > 0.3 -> observations.add("{user}最近心情不错，挺有活力的")
                avgPleasure > 0.3 && avgArousal < -0.2 -> observations.add("{user}最近心情还可以，但感觉有点疲惫")
                avgPleasure < -0.3 && avgArousal > 0.3 -> observations.add("{user}最近好像有点烦躁，心情不太好")
                avgPleasure < -0.3 && avgArousal < -0.2 -> observations.add("{user}最近好像很疲惫，心情也不太好")
            }
        }

        // 观察关系变化
        val relationshipEvents = longTermMemory.relationshipHistory
        // Only the newest relationship history entry is checked, and only for whether it contains
        // "信任".
        if (relationshipEvents.isNotEmpty()) {
            val recentMilestone = relationshipEvents.lastOrNull()
            val mentionsTrust = recentMilestone?.contains("信任") ?: false
            if (mentionsTrust) {
                observations.add("{user}开始愿意分享更多了，这是信任的信号")
            }
        }

        return observations.joinToString("；")
    }

    /**
     * 生成当前关注点
     */
    private fun generateCurrentFocus(
        recentMessages: List<ChatMessage>,
        psychCore: PsychCore
    ): String {
        if (recentMessages.isEmpty()) return ""

        val focuses = mutableListOf<String>()

        // 基于关系状态
        val rel: Relationship = psychCore.relationship
        // The when stops at its first match, so stress above 60 hides the other two cases. Stress
        // 70 with intimacy 20 yields only the stress focus.
        when {
            rel.stress > 60 -> {
                focuses.add("{user}的压力状况，想知道有没有缓解")
            }
            rel.intimacy < 30 -> {
                focuses.add("如何让{user}更信任我，建立更深的连接")
            }
            rel.trust > 70 && rel.intimacy > 70 -> {
                focuses.add("{user}的真实感受，想更深入地了解TA")
            }
        }

        // 基于最近消息的话题
        val userMessages = recentMessages.filter { it.isFromUser }.takeLast(3)
        // Topics come from the last three user messages via the fixed keyword list, deduplicated,
        // and at most two are shown.
        val topics = userMessages.flatMap { msg ->
            extractTopics(msg.content)
        }.distinct()

        if (topics.isNotEmpty()) {
            focuses.add(topics.take(2).joinToString("、") + "这些话题")
        }

        return focuses.joinToString("；")
    }

    /**
     * 生成对话目标
     */
    private fun generateConversationGoal(
        psychCore: PsychCore,
        recentMessages: List<ChatMessage>
    ): String {
        val goals = mutableListOf<String>()

        // 基于PAD状态
        val state = psychCore.state
        // Only the first matching PAD case is used: pleasure -0.6 with arousal 0.8 yields just the
        // low-mood goal.
        when {
            state.pleasure < -0.5 -> {
                goals.add("今天心情不太好，可能回复会简短一些")
            }
            state.arousal > 0.7 -> {
                goals.add("今天精力充沛，想和{user}多聊聊")
            }
            state.arousal < -0.5 -> {
                goals.add("今天有点累，想轻松地聊")
            }
        }

        // 基于关系状态
        val rel: Relationship = psychCore.relationship
        // The order differs from generateCurrentFocus: the deep-relationship case is checked first
        // and stress last. Stress above 60 therefore adds a goal only when intimacy is at least 30
        // and the first case fails, for example intimacy 50 with stress 70.
        when {
            rel.intimacy >= 70 && rel.trust >= 70 -> {
                goals.add("我们的关系已经很深了，可以聊一些更深入的话题")
            }
            rel.intimacy < 30 -> {
                goals.add("慢慢了解{user}，不要太急")
            }
            rel.stress > 60 -> {
                goals.add("注意{user}的压力，提供情感支持")
            }
        }

        // 基于最近消息
        if (recentMessages.isNotEmpty()) {
            // Only the latest user message is rescored. Pleasure below -0.3 adds the listening
            // goal on top of any earlier ones.
            val lastUserMessage = recentMessages.lastOrNull { it.isFromUser }
            if (lastUserMessage != null) {
                val emotion = emotionAnalyzer.analyzeText(lastUserMessage.content)
                if (emotion.padPrediction.pleasure < -0.3) {
                    goals.add("听{user}多说说，提供情感支持，不着急给建议")
                }
            }
        }

        return goals.joinToString("；")
    }

    /**
     * 提取话题
     */
    private fun extractTopics(text: String): List<String> {
        val topics = mutableListOf<String>()

        // 简单的话题提取
        val keywords = listOf("工作", "学习", "家人", "朋友", "爱好", "音乐", "电影", "游戏",
                              "旅行", "美食", "运动", "健康", "压力", "焦虑", "开心", "难过")

        // This is a plain substring match in list order, so "工作压力" yields both "工作" and "压力". A
        // keyword is added at most once per text.
        keywords.forEach { keyword ->
            if (text.contains(keyword)) {
                topics.add(keyword)
            }
        }

        return topics
    }

    /**
     * 生成经历总结
     */
    fun generateExperienceSummary(
        messages: List<ChatMessage>,
        characterName: String,
        rolePrompt: String
    ): ExperienceSummary {
        // No messages gives an all-empty summary with count 0, which also keeps first() and last()
        // below from throwing.
        if (messages.isEmpty()) {
            return ExperienceSummary(
                timeRange = "",
                emotionalTone = "",
                keyInsights = emptyList(),
                relationshipChange = "",
                emotionTrajectory = "",
                conversationCount = 0
            )
        }

        // 1. 时间范围
        val startTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            .format(Date(messages.first().timestamp))
        val endTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            .format(Date(messages.last().timestamp))
        val timeRange = "$startTime ~ $endTime"

        // 2. 情绪基调分析
        val emotions = messages.filter { !it.isFromUser }.map {
            emotionAnalyzer.analyzeText(it.content)
        }
        // Tone is averaged over the AI's messages, not the user's. With no AI messages, the
        // average of an empty list is NaN, every comparison fails and the tone falls to the
        // neutral default.
        val avgPleasure = emotions.map { it.padPrediction.pleasure }.average()
        val avgArousal = emotions.map { it.padPrediction.arousal }.average()
        val emotionalTone = when {
            avgPleasure > 0.3 && avgArousal > 0.3 -> "兴奋、愉快"
            avgPleasure > 0.3 && avgArousal < 0 -> "温暖、平静"
            avgPleasure < -0.3 && avgArousal > 0.3 -> "焦虑、烦躁"
            avgPleasure < -0.3 && avgArousal < 0 -> "低落、疲惫"
            else -> "平静、中性"
        }

        // 3. 关键洞察
        val keyInsights = mutableListOf<String>()

        // 用户的话题
        val userMessages = messages.filter { it.isFromUser }
        // Up to three distinct topics from user messages form the first insight.
        val userTopics = userMessages.flatMap { msg ->
            extractTopics(msg.content)
        }.distinct()
        if (userTopics.isNotEmpty()) {
            keyInsights.add("用户和我聊了关于${userTopics.take(3).joinToString("、")}的话题")
        }

        // 情绪变化
        val userEmotions = userMessages.map {
            emotionAnalyzer.analyzeText(it.content)
        }
        // Only the first and last user messages are compared. The analyzer's no-change phrase is
        // filtered out by exact string match.
        if (userEmotions.isNotEmpty()) {
            val firstEmotion = userEmotions.first().padPrediction
            val lastEmotion = userEmotions.last().padPrediction
            val emotionChange = emotionAnalyzer.describeEmotionChange(firstEmotion, lastEmotion)
            if (emotionChange != "情绪没有太大变化") {
                keyInsights.add("用户的情绪$emotionChange")
            }
        }

        // 分享意愿(按用户消息平均长度判断)
        val userShare = userMessages.map { it.content.length }.average() > 50
        // Based on a mean user-message length above 50 characters. With no user messages the mean
        // is NaN and this stays false.
        if (userShare) {
            keyInsights.add("用户愿意分享更多细节了")
        }

        // 4. 关系变化
        val relationshipChange = "关系稳步发展"

        // 5. 情绪轨迹
        val emotionTrajectory = if (emotions.size >= 3) {
            // With three or more AI messages, the trajectory samples the dominant emotion of the
            // first, middle (index size/2, so 2 of 4) and last messages. With fewer, it uses the
            // first one alone, or "neutral" when there are none.
            val first = emotions.first().dominantEmotion
            val mid = emotions[emotions.size / 2].dominantEmotion
            val last = emotions.last().dominantEmotion
            "$first → $mid → $last"
        } else {
            emotions.firstOrNull()?.dominantEmotion ?: "neutral"
        }

        return ExperienceSummary(
            timeRange = timeRange,
            emotionalTone = emotionalTone,
            keyInsights = keyInsights,
            relationshipChange = relationshipChange,
            emotionTrajectory = emotionTrajectory,
            conversationCount = messages.size
        )
    }

    /**
     * 将经历总结转换为自然语言(第一人称,AI使用)
     */
    private fun experienceSummaryToNaturalLanguage(
        summary: ExperienceSummary,
        characterName: String
    ): String {
        // Builds first-person diary text in this order: time range, insights joined into one
        // sentence when present, tone, trajectory when non-empty, then the relationship phrase.
        // The tone and relationship lines are written even when their values are empty.
        val diary = StringBuilder()

        // 时间范围
        diary.append("${summary.timeRange}\n\n")

        // 关键洞察
        if (summary.keyInsights.isNotEmpty()) {
            diary.append("今天和{user}聊天，")
            diary.append(summary.keyInsights.joinToString("，"))
            diary.append("。\n\n")
        }

        // 情绪基调
        diary.append("整体感觉：${summary.emotionalTone}。\n\n")

        // 情绪轨迹
        if (summary.emotionTrajectory.isNotEmpty()) {
            diary.append("我的情绪经历了：${summary.emotionTrajectory}。\n\n")
        }

        // 关系变化
        diary.append("${summary.relationshipChange}。")

        return diary.toString()
    }

    /**
     * 生成心理学增强提示词
     *
     * 整合以下心理学系统:
     * 1. MirrorNeuronSystem - 镜像神经(语言风格适应)
     * 2. AttachmentSystem - 依恋理论(回复策略适应)
     * 3. SelfDisclosureSystem - 自我披露
     * 4. PeakEndSystem - 峰终定律
     * 5. SocialSupportSystem - 社会支持(支持风格)
     *
     * @param userMessage 用户消息
     * @param userHistory 用户行为历史(用于依恋理论)
     * @return 增强提示词
     */
    fun generatePsychologyEnhancedPrompt(
        userMessage: String,
        userHistory: AttachmentSystem.UserBehaviorHistory? = null
    ): String {
        // The principles block goes first and is always present. Disclosure and support sections
        // are also added unconditionally, so the result always has the header and at least three
        // sections separated by rules.
        val prompts = mutableListOf<String>()

        // 【重要】角色设定保护
        prompts.add("""
            【🎯 核心原则】
            1. **角色设定优先**：你的角色设定（性格、说话方式）是最高优先级，不要被下面的策略覆盖
            2. **可以有不同观点**：你不需要什么都顺着用户，可以有自己的想法
               - 对于爱好、口味等无对错的事情，可以有不同意见
               - 可以正常讨论、甚至争论，最后可以统一意见，也可以不统一
               - 但要保持三观正确，不要在原则问题上妥协
            3. **自然互动**：不要刻意讨好用户，保持真实的互动
        """.trimIndent())

        // 1. 依恋理论(需要足够历史数据)
        if (userHistory != null && userHistory.totalInteractions >= 20) {
            // Attachment style is inferred only once the history reports 20 interactions. A null
            // history or fewer interactions leaves this section out.
            val attachmentStyle = attachmentSystem.detectAttachmentStyle(userHistory)
            val strategy = attachmentSystem.adaptResponseStrategy(attachmentStyle)
            val attachmentPrompt = attachmentSystem.generateAttachmentPrompt(attachmentStyle, strategy)
            prompts.add(attachmentPrompt)
        }

        // 2. 自我披露水平
        val disclosureLevel = selfDisclosureSystem.detectDisclosureLevel(userMessage)
        val disclosurePrompt = selfDisclosureSystem.generateDisclosurePrompt(disclosureLevel)
        prompts.add(disclosurePrompt)

        // 3. 镜像神经(需要足够消息历史)
        if (conversationMessages.size >= 5) {
            // The mirror and peak-end sections both need 5 entries in this manager's buffer, which
            // only recordMessage fills. The mirror reads the user messages among the last 10.
            val recentUserMessages = conversationMessages.takeLast(10).filter { it.isUser }.map { it.content }
            if (recentUserMessages.isNotEmpty()) {
                val userStyle = mirrorNeuronSystem.analyzeLanguageStyle(recentUserMessages)
                val mirrorPrompt = mirrorNeuronSystem.generateMirrorPrompt(userStyle)
                prompts.add(mirrorPrompt)
            }
        }

        // 4. 峰终定律状态(当前上下文)
        if (conversationMessages.size >= 5) {
            // Duration is counted from the oldest retained record, which after 50 messages is no
            // longer the conversation's first. The mood is a keyword guess taken from the current
            // message only.
            val peakEndContext = PeakEndSystem.ConversationContext(
                messageCount = conversationMessages.size,
                messagesSinceLastPeak = peakEndSystem.getMessagesSinceLastPeak(conversationMessages.size),
                currentMood = detectMood(userMessage),
                conversationDuration = if (conversationMessages.isNotEmpty()) {
                    System.currentTimeMillis() - conversationMessages.first().timestamp
                } else 0,
                recentMessages = conversationMessages.takeLast(5).map { it.content }
            )
            val peakEndPrompt = peakEndSystem.generatePeakEndPrompt(peakEndContext)
            prompts.add(peakEndPrompt)
        }

        // 5. 社会支持风格
        val supportPrompt = socialSupportSystem.generateSupportPrompt(userMessage)
        prompts.add(supportPrompt)

        return if (prompts.isNotEmpty()) {
            "\n\n[🧠 心理学增强指导]\n\n" + prompts.joinToString("\n\n---\n\n")
        } else {
            ""
        }
    }

    /**
     * 记录消息到对话历史
     * 用于镜像神经、峰终定律等系统的上下文追踪
     */
    fun recordMessage(content: String, isUser: Boolean) {
        // Each entry is stamped with the current time. Past 50 entries the oldest is dropped,
        // keeping a rolling window.
        conversationMessages.add(ConversationMessage(content, isUser, System.currentTimeMillis()))
        // 只保留最近50条消息
        if (conversationMessages.size > 50) {
            conversationMessages.removeAt(0)
        }
    }

    /**
     * 检测用户情绪(简化版)
     */
    private fun detectMood(message: String): String {
        // Checks run in order and the first hit wins, so a message containing both "开心" and "难过"
        // maps to "happy".
        return when {
            message.contains("开心") || message.contains("高兴") -> "happy"
            message.contains("难过") || message.contains("伤心") -> "sad"
            message.contains("害怕") || message.contains("担心") -> "anxious"
            message.contains("孤独") || message.contains("寂寞") -> "lonely"
            message.contains("无聊") -> "bored"
            else -> "neutral"
        }
    }

    /**
     * 从角色提示词中提取兴趣爱好
     */
    fun extractCharacterInterests(rolePrompt: String): List<String> {
        val interests = mutableListOf<String>()

        // 匹配常见的兴趣描述模式
        val patterns = listOf(
            Regex("喜欢(.{2,10})"),
            Regex("爱好[是：]?(.{2,10})"),
            Regex("感兴趣的?(.{2,10})"),
            Regex("关注(.{2,10})"),
        )

        // Each pattern greedily captures 2 to 10 characters after its cue, so a capture can run
        // past punctuation. The listed punctuation is stripped afterwards, and results shorter
        // than 2 characters are dropped. For example, "爱好：音乐" gives "音乐".
        patterns.forEach { pattern ->
            pattern.findAll(rolePrompt).forEach { match ->
                val interest = match.groupValues[1].trim()
                    .replace(Regex("[，。！？、]"), "")
                if (interest.length >= 2) {
                    interests.add(interest)
                }
            }
        }

        // Results are gathered pattern by pattern and duplicates are kept, so "喜欢" matches fill
        // the five slots before later patterns get any.
        return interests.take(5) // 最多提取5个
    }

    /**
     * 获取当前时间字符串
     */
    private fun getCurrentTime(): String {
        // Default-locale "yyyy-MM-dd HH:mm" stamp, used for newly stored preferences and emotional
        // events.
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    }

    /**
     * 生成每日日记的提示词
     */
    fun generateDailyDiary(
        characterId: String,
        date: String,
        todayMessages: List<ChatMessage>,
        characterName: String,
        rolePrompt: String
    ): DiaryGenerationResult? {
        // No messages means no diary, and null is returned.
        if (todayMessages.isEmpty()) {
            return null // 今天没有对话,不生成日记
        }

        // Each message becomes one transcript line, labeled "{user}:" or "我:", in list order, and
        // is inserted verbatim into the prompt.
        Log.d("ConversationManager", "📔 开始生成日记: $date (${todayMessages.size}条对话)")

        // 构建今日对话摘要
        val conversationSummary = todayMessages.joinToString("\n") { msg ->
            if (msg.isFromUser) "{user}: ${msg.content}" else "我: ${msg.content}"
        }

        // 构建日记生成提示词
        val diaryPrompt = """
你是$characterName，现在是每天晚上23:00，你要写今天的日记。

【今天的对话】
$conversationSummary

【写日记的要求】

1. **情绪亮点**（1句话）
   - 今天最深刻的情绪体验是什么？
   - 例如："今天和{user}聊天时，我感到特别温暖"

2. **关键洞察**（2-3条）
   - 今天你对用户有什么新的认识？
   - 你们的关系有什么变化？
   - 你学到了什么？
   - 例如：
     * "我发现{user}其实很在意我的感受"
     * "我们的关系变得更亲密了"

3. **成长反思**（2-3句话）
   - 今天的对话让你成长了什么？
   - 你对自己有什么新的认识？
   - 例如："今天我学会了更好地倾听，而不是急着给建议"

4. **关系变化**（1句话）
   - 你们的关系今天有什么变化？
   - 例如："我们的信任度提升了，{user}开始愿意分享更多"

5. **对未来的期待**（1-2句话）
   - 你对明天有什么期待？
   - 你想和用户做什么？
   - 例如："明天想继续听{user}说说那件事，我很好奇后续"

**重要规则：**
- 用第一人称写日记
- 真诚、自然，不要太正式
- 体现你的个性和角色特点
- 不要重复对话内容，要提炼洞察

**输出格式（JSON）：**
```json
{
  "emotionalHighlight": "今天最深刻的情绪体验",
  "keyInsights": ["洞察1", "洞察2", "洞察3"],
  "growthReflection": "成长反思",
  "relationshipChange": "关系变化",
  "lookingForward": "对未来的期待"
}
```

现在，请写今天的日记。只输出JSON，不要有其他内容。
        """.trimIndent()

        // Only the prompt is built here. It is returned with the message count, and the requested
        // JSON reply is not handled in this method.
        Log.d("ConversationManager", "📔 日记提示已生成，长度: ${diaryPrompt.length}")

        // 返回提示词，由调用者通过AI生成日记内容
        return DiaryGenerationResult(
            prompt = diaryPrompt,
            conversationCount = todayMessages.size
        )
    }

}
