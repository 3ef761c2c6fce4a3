package com.galrafen.ai.ui

import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.brain.AutonomousIntelligenceSystem
import com.galrafen.ai.data.Character
import com.galrafen.ai.network.WebSearchSystem

/**
 * 聊天页面，支持联网天气搜索
 */
class ChatActivity : AppCompatActivity() {
    private var characterId: String = ""
    private var character: Character? = null
    private val autonomousSystem = AutonomousIntelligenceSystem()
    private val webSearchSystem = WebSearchSystem()
    private suspend fun callAI(userInput: String) {
        // With no character loaded, nothing is recorded and no reply is sent.
        val char = character ?: return
        val settings = getDataManager().getSettings()

        // Settings are read again on every call, so a changed API config or search setting applies
        // from the next message.
        val handler = ApiHandler(settings.apiConfig)

        // 记录用户消息
        handler.conversationManager.recordMessage(userInput, isFromUser = true)

        // 分析用户情绪
        val userEmotion = handler.conversationManager.analyzeUserEmotion(userInput)
        android.util.Log.d("ChatActivity", "📊 用户情绪: ${userEmotion.dominantEmotion} (置信度: ${userEmotion.confidence})")

        // 更新记忆图谱
        handler.conversationManager.updateMemoryGraph(userInput, "user_message", 5)
        
        // 上下文感知搜索
        val relatedMemories = handler.conversationManager.searchMemoryWithContext(userInput, 5)
        android.util.Log.d("ChatActivity", "🔍 找到 ${relatedMemories.size} 条相关记忆")
        
        // 经验升华检查（每累积10条对话自动升华）
        val allMessages = getDataManager().getMessages(characterId)
        // Runs only when the stored message count is a nonzero multiple of 10 (10, 20, 30…). A
        // count of 9 or 11 skips it, and an empty history never triggers.
        if (allMessages.size % 10 == 0 && allMessages.size > 0) {
            android.util.Log.d("ChatActivity", "✨ 触发经验升华：已有 ${allMessages.size} 条对话")
            // Because the trigger fires every 10 messages, the last 10 are exactly the messages
            // since the previous summary.
            val recentMessages = allMessages.takeLast(10)
            val experienceSummary = handler.conversationManager.generateExperienceSummary(
                recentMessages = recentMessages,
                characterName = char.name,
                characterPersonality = char.rolePrompt
            )
            getMemoryManager().addExperienceMemory(
                characterId = characterId,
                timeRange = experienceSummary.timeRange,
                emotionalTone = experienceSummary.emotionalTone,
                keyInsights = experienceSummary.keyInsights.joinToString("；"),
                relationshipChange = experienceSummary.relationshipChange,
                emotionTrajectory = experienceSummary.emotionTrajectory,
                conversationCount = experienceSummary.conversationCount,
                importance = 7
            )
            android.util.Log.d("ChatActivity", "✅ 经验升华完成: ${experienceSummary.keyInsights.take(2).joinToString("；")}")
        }

        // 自主智能系统 - 理解真实意图
        val autonomousResult = autonomousSystem.processInput(userInput)
        // Fast-path turns return here, before time decay, the memory context and web search, so
        // psychCore is not decayed on these turns. The indicator is hidden before the reply is
        // sent.
        if (autonomousResult.useFastPath && autonomousResult.fastResponse != null) {
            // 快速路径：直接返回，无需调用API
            showTypingIndicator(false)
            sendAiResponse(autonomousResult.fastResponse, "neutral")
            handler.conversationManager.recordMessage(autonomousResult.fastResponse, isFromUser = false)
            return
        }

        // 应用时间衰减，获取离线生活
        val (updatedPsychCore, offlineLife) = handler.conversationManager.applyTimeDecay(char.psychCore)
        // The decayed core is written back before any later step reads char.psychCore.state, so
        // the context, mind state and trigger hint all see the decayed values.
        char.psychCore = updatedPsychCore

        // 构建优化的记忆上下文
        val optimizedContext = handler.conversationManager.buildOptimizedMemoryContext(
            userInput = userInput,
            memories = char.memory,
            psychCoreState = char.psychCore.state
        )
        val memoryContext = optimizedContext.text

        // 记录性能数据
        android.util.Log.d("ChatActivity", """
            📊 KnoxChat上下文优化:
            - Token: ${optimizedContext.tokenCount}/3000 (${(optimizedContext.tokenCount * 100 / 3000)}%)
            - 记忆数: ${optimizedContext.memoriesUsed}
            - 耗时: ${optimizedContext.retrievalTimeMs}ms
        """.trimIndent())

        // 增强上下文：动态心智状态 + 经验记忆 + 情感记忆 + 日记
        val recentMessages = getDataManager().getMessages(characterId, limit = 10)
        val mindState = handler.conversationManager.generateCurrentMindState(
            psychCore = char.psychCore,
            recentMessages = recentMessages,
            memory = char.memory
        )

        // 最近3天的经验记忆、情感记忆和日记摘要
        val experienceMem = getMemoryManager().getRecentExperienceSummary(characterId, days = 3).ifEmpty { "" }
        val emotionMem = getMemoryManager().getRecentEmotionSummary(characterId, days = 3).ifEmpty { "" }
        val diaryContent = getMemoryManager().getRecentDiariesSummary(characterId, days = 3).ifEmpty { "" }

        // 组合完整上下文
        val fullContext = """
$memoryContext

$mindState

$experienceMem

$emotionMem

$diaryContent
        """.trimIndent()

        android.util.Log.d("ChatActivity", "✨ 已添加动态心智状态、经验记忆和日记到上下文")

        // 检测情绪触发器
        val triggerHint = handler.conversationManager.generateEmotionTriggerHint(char.psychCore.state, char.memory)
        
        // 检测情绪过载
        val overloadCheck = handler.conversationManager.detectEmotionOverload()
        if (overloadCheck.overloaded) {
            android.util.Log.d("ChatActivity", "⚠️ 情绪过载: ${overloadCheck.suggestion}")
        }
        
        // 获取个性化提示
        val personalizationPrompt = handler.conversationManager.getPersonalizationPrompt()
        android.util.Log.d("ChatActivity", "🎯 个性化提示: $personalizationPrompt")
        
        // 心理学增强提示 - 深度理解用户心理状态
        val psychologyEnhancedPrompt = handler.conversationManager.generatePsychologyEnhancedPrompt(
            userInput = userInput,
            currentReport = null
        )

        // 联网搜索功能（天气搜索）
        var searchContext = ""
        
        if (settings.webSearchEnabled) {
            val (shouldSearch, location) = webSearchSystem.shouldSearch(userInput)
            
            // A search runs only when the setting is on, the input is detected as a weather query
            // and a location was extracted.
            if (shouldSearch && location != null) {
                android.util.Log.d("ChatActivity", "🔍 检测到天气查询: $location")
                
                val weatherApiKey = settings.weatherApiKey
                val weatherResult = webSearchSystem.searchWeather(location, weatherApiKey)
                
                if (weatherResult != null) {
                    // 将天气信息作为额外上下文注入
                    searchContext = """

【联网搜索结果】
${weatherResult.summary}

💡 你可以根据这个信息回答用户的问题。不要说"根据搜索结果"，要自然地融入对话。
                    """.trimIndent()
                    android.util.Log.d("ChatActivity", "✅ 天气搜索成功，剩余次数: ${webSearchSystem.getRemainingWeatherApiCalls()}")
                    // 记录搜索（记忆系统记忆 + 聊天简要记忆）
                    getMemoryManager().recordSearch(characterId, location, WebSearchSystem.SearchType.WEATHER, weatherResult.summary, true)
                    // 保存聊天简要记忆（搜索的地方）
                    getMemoryManager().addLongTermMemory(characterId, com.galrafen.ai.data.MemoryType.SEARCH_RESULT, "查询了${location}的天气：${weatherResult.summary.take(100)}", 5)
                } else {
                    android.util.Log.w("ChatActivity", "⚠️ 天气搜索失败")
                    // 记录失败
                    getMemoryManager().recordSearch(characterId, location, WebSearchSystem.SearchType.WEATHER, success = false)
                }
            }
        }
        
        // 检查是否需要压缩旧记忆
        val contextSummary = checkAndCompressMemory(handler)

        // This counts only the optimized memory text. Mind state, experience, emotion, diary and
        // search text are not included.
        val tokenCount = optimizedContext.tokenCount

        // 根据Token数量动态调整历史消息数量
        val dynamicHistoryLimit = when {
            tokenCount > 2000 -> 8   // Token多，减少历史
            tokenCount > 1500 -> 12  // Token中等，减少一点
            else -> 15               // Token少，正常数量
        }

        val recentChatMessages = getDataManager().getMessages(characterId, limit = dynamicHistoryLimit)
        android.util.Log.d("ChatActivity", "📜 动态历史长度: $dynamicHistoryLimit 条 (记忆Token: $tokenCount)")
        val historyMessages = recentChatMessages.map { message ->
            mapOf(
                "role" to if (message.isFromUser) "user" else "assistant",
                "content" to message.content
            )
        }.toMutableList()
        
        // 如果有压缩摘要，将其作为系统消息注入历史
        if (contextSummary.isNotEmpty()) {
            // Inserted at index 0 so the compressed summary comes before all chat history in the
            // request.
            historyMessages.add(0, mapOf("role" to "system", "content" to contextSummary))
            android.util.Log.d("ChatActivity", "📦 已添加记忆压缩摘要到上下文")
        }

        // 检测用户是否要求完整回复
        val isRequestingDetails = isRequestingDetails(userInput)
        android.util.Log.d("ChatActivity", "📋 用户输入: $userInput")
        android.util.Log.d("ChatActivity", "🔍 需要详细回复: $isRequestingDetails")

        // 发送API请求
        if (isRequestingDetails) {
            // 需要完整回复，使用带重试的版本
            callAIWithRetry(handler, historyMessages, char, fullContext, offlineLife, triggerHint, userInput, psychologyEnhancedPrompt, searchContext)
        } else {
            // 简单消息使用单次请求
            callAISingle(handler, historyMessages, char, fullContext, offlineLife, triggerHint, userInput, psychologyEnhancedPrompt, searchContext)
        }
    }
}
