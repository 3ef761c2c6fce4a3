package com.galrafen.ai.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.api.ApiResult
import com.galrafen.ai.api.DualStageResult
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.brain.PsychUpdate
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.RelationshipDelta
import com.galrafen.ai.network.OfflineSearchSystem
import kotlinx.coroutines.delay

class ChatActivity : AppCompatActivity() {

    private var characterId = ""
    
    private val emotionHistory = mutableListOf<PADValue>()
    
    // 离线自动搜索系统
    private lateinit var offlineSearchSystem: OfflineSearchSystem

    // 调用 AI（可选双阶段思考），回复过短时追加单阶段调用，合并后记录并分段发送
    private suspend fun callAIWithRetry(
        apiHandler: ApiHandler,
        apiMessages: List<Map<String, String>>,
        character: Character,
        memoryContext: String,
        offlineLifeContext: String,
        emotionTriggerContext: String,
        userInput: String,
        psychProtocolContext: String,
        searchContext: String
    ) {
        val settings = getDataManager().settings
        
        // 累积所有回复
        val allResponses = mutableListOf<String>()
        // Overwritten by each successful call, even one whose text is then dropped as empty. The
        // emotion recorded is the one from the last successful call.
        var lastEmotion = "neutral"
        
        val MAX_ITERATIONS = 3  // 最多3次
        val MIN_TOTAL_LENGTH = 80  // 累计至少80字
        
        // A copy, so the system and assistant messages added during this turn do not change the
        // caller's list.
        val currentMessages = apiMessages.toMutableList()
        
        // 注入搜索结果到对话上下文（如有）
        if (searchContext.isNotEmpty()) {
            // Added before any call, so both the dual-stage call and every single-stage call see
            // the search results.
            currentMessages.add(mapOf("role" to "system", "content" to searchContext))
        }
        
        // === 双阶段思考模式 ===
        if (settings.dualStageThinkingEnabled) {
            Log.d("ChatActivity", "💭 使用双阶段思考模式（详细回复）")
            
            val result = apiHandler.callApiWithThinking(
                messages = currentMessages,
                rolePrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLifeContext = offlineLifeContext,
                emotionTriggerContext = emotionTriggerContext,
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychProtocolContext = psychProtocolContext
            )
            
            if (result is DualStageResult.Success) {
                val parsed = result.parsed
                
                var currentTextContent = parsed.textContent.trim()
                lastEmotion = parsed.dominantEmotion
                
                Log.d("ChatActivity", "💭 内心独白: ${result.internalMonologue}")
                
                // 过滤 AI 承认生成内心独白的文字（双阶段模式）
                currentTextContent = filterInternalMonologue(currentTextContent)

                Log.d("ChatActivity", "🤖 第1次回复（双阶段）: $currentTextContent (${currentTextContent.length}字)")
                
                // Empty text after filtering skips the psych update, so the single-stage loop
                // starts at iteration 1. lastEmotion still holds this call's value.
                if (currentTextContent.isNotEmpty()) {
                    allResponses.add(currentTextContent)
                    
                    // 更新心理状态（仅第一次）
                    val psychUpdate = PsychUpdate(
                        PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d),
                        RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress)
                    )
                    // psychCore is replaced before padToNaturalLanguage runs, so the description
                    // uses the updated state.
                    character.psychCore = apiHandler.conversationManager.updatePsychState(character.psychCore, psychUpdate)
                    
                    // === 增强1: 沉浸式心理状态描述 ===
                    val naturalDesc = apiHandler.conversationManager.emotionAnalyzer.padToNaturalLanguage(character.psychCore.state, "和{user}详细对话后")
                    getMemoryManager().addEmotionFragment(characterId, character.psychCore.state, naturalDesc, userInput)
                    Log.d("ChatActivity", "💭 情绪: $naturalDesc")
                    
                    // === 增强2: 安全的记忆合并 ===
                    val mergedMemory = apiHandler.conversationManager.extractAndMergeMemory(userInput, currentTextContent, character.memory)
                    character.memory = mergedMemory
                    
                    val totalLength = allResponses.sumOf { it.length }
                    Log.d("ChatActivity", "📊 累计字数: $totalLength")
                    
                    // 如果回复已经够长（累计≥80字或本次≥60字），直接返回
                    if (totalLength >= MIN_TOTAL_LENGTH || currentTextContent.length >= 60) {
                        Log.d("ChatActivity", "✅ 回复足够长，停止循环")
                        showTypingIndicator(false)
                        
                        // Each call's reply is one segment, joined with " $ ". For example, "你好"
                        // and "再见" become "你好 $ 再见".
                        val finalResponse = allResponses.joinToString(" $ ")
                        apiHandler.conversationManager.recordMessage(finalResponse, false)
                        // === 记录到统一记忆管理器（轻量记录）===
                        getMemoryManager().recordConversation(characterId, finalResponse, false, lastEmotion)
                        getMemoryManager().recordEmotion(characterId, lastEmotion, character.psychCore.state, userInput)
                        getMemoryManager().recordRelationship(characterId, character.psychCore.relationship, "详细对话交互")
                        
                        if (settings.offlineSearchEnabled) {
                            val interests = apiHandler.conversationManager.extractCharacterInterests(character.rolePrompt)
                            offlineSearchSystem.extractSearchTasksFromConversation(userInput, finalResponse, interests)
                            Log.d("ChatActivity", "📋 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
                        }
                        
                        // Persists the psychCore and memory changed above. Without this save they
                        // stay only in memory.
                        getDataManager().saveCharacter(character)
                        
                        val frequency = settings.stickerFrequency
                        handleSegmentedResponse(finalResponse, lastEmotion, frequency)
                        // This early return sends and saves the dual-stage reply without entering
                        // the single-stage loop. It repeats the tail of this method, so changes
                        // there must be mirrored here.
                        return
                    }
                    
                    // totalLength < 80 时，会自动进入可选的第2/3次迭代
                    currentMessages.add(mapOf(
                        "role" to "assistant",
                        "content" to currentTextContent
                    ))
                    
                    currentMessages.add(mapOf(
                        "role" to "system",
                        "content" to "继续讲，不要停，至少再说50字"
                    ))
                }
            } else if (result is DualStageResult.Error) {
                Log.e("ChatActivity", "❌ 双阶段思考失败，降级到单阶段")
            }
        }
        
        // 单阶段调用：双阶段已得到回复时从第2次开始
        var currentIteration = if (allResponses.isEmpty()) 1 else 2
        while (currentIteration <= MAX_ITERATIONS) {
            Log.d("ChatActivity", "🔄 第${currentIteration}次API调用（单阶段）")
            
            val result = apiHandler.callApi(
                messages = currentMessages,
                rolePrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = if (currentIteration == 1) memoryContext else "",
                offlineLifeContext = if (currentIteration == 1) offlineLifeContext else "",
                emotionTriggerContext = if (currentIteration == 1) emotionTriggerContext else "",
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychProtocolContext = if (currentIteration == 1) psychProtocolContext else ""
            )
            
            when (result) {
                is ApiResult.Success -> {
                    val parsed = result.parsed
                    
                    var currentTextContent = parsed.textContent.trim()
                    lastEmotion = parsed.dominantEmotion
                    
                    // 过滤 AI 承认生成内心独白的文字
                    currentTextContent = filterInternalMonologue(currentTextContent)
                    
                    Log.d("ChatActivity", "🤖 第${currentIteration}次回复: $currentTextContent (${currentTextContent.length}字)")
                    
                    if (currentTextContent.isNotEmpty()) {
                        allResponses.add(currentTextContent)
                        
                        // 更新心理状态（仅第一条回复）
                        if (currentIteration == 1 || (currentIteration == 2 && allResponses.size == 1)) {
                            val psychUpdate = PsychUpdate(
                                PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d),
                                RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress)
                            )
                            character.psychCore = apiHandler.conversationManager.updatePsychState(character.psychCore, psychUpdate)
                            
                            // === 增强1: 沉浸式心理状态描述 ===
                            val naturalDesc = apiHandler.conversationManager.emotionAnalyzer.padToNaturalLanguage(character.psychCore.state, "和{user}详细对话后")
                            getMemoryManager().addEmotionFragment(characterId, character.psychCore.state, naturalDesc, userInput)
                            Log.d("ChatActivity", "💭 情绪: $naturalDesc")
                            
                            // === 增强2: 安全的记忆合并 ===
                            val mergedMemory = apiHandler.conversationManager.extractAndMergeMemory(userInput, currentTextContent, character.memory)
                            character.memory = mergedMemory
                        }
                        
                        val totalLength = allResponses.sumOf { it.length }
                        Log.d("ChatActivity", "📊 累计字数: $totalLength")
                        
                        // 如果回复已经够长（累计≥80字或本次≥60字），停止循环
                        if (totalLength >= MIN_TOTAL_LENGTH || currentTextContent.length >= 60) {
                            Log.d("ChatActivity", "✅ 回复足够长，停止循环")
                            break
                        }
                        
                        // 否则，准备下一次迭代（除非是最后一次迭代）
                        if (currentIteration < MAX_ITERATIONS) {
                            showTypingIndicator(true)  // 显示typing，准备继续说
                            delay(500)  // 自然停顿
                            
                            currentMessages.add(mapOf(
                                "role" to "assistant",
                                "content" to currentTextContent
                            ))
                            
                            currentMessages.add(mapOf(
                                "role" to "system",
                                "content" to "继续讲，不要停，至少再说50字"
                            ))
                        }
                    }
                }
                
                is ApiResult.Error -> {
                    Log.e("ChatActivity", "❌ API调用失败")
                    // A failure before any text exists shows an error and records nothing. A later
                    // failure keeps the replies gathered so far, including a dual-stage one.
                    if (allResponses.isEmpty()) {
                        // 第一次就失败，显示错误
                        showTypingIndicator(false)
                        sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                        return
                    }
                    // 后续失败，使用已有响应
                    break
                }
            }
            
            currentIteration++
        }
        
        // 合并所有回复
        showTypingIndicator(false)
        
        // Reached only when every call returned empty filtered text. The placeholder is sent, but
        // nothing is recorded or saved.
        if (allResponses.isEmpty()) {
            sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
            return
        }
        
        val finalResponse = allResponses.joinToString(" $ ")
        Log.d("ChatActivity", "📤 最终回复: $finalResponse")
        
        // 确保回复被记录到对话历史
        apiHandler.conversationManager.recordMessage(finalResponse, false)
        // === 记录到统一记忆管理器（轻量记录）===
        getMemoryManager().recordConversation(characterId, finalResponse, false, lastEmotion)
        getMemoryManager().recordEmotion(characterId, lastEmotion, character.psychCore.state, userInput)
        getMemoryManager().recordRelationship(characterId, character.psychCore.relationship, "详细对话交互")
        
        if (settings.offlineSearchEnabled) {
            val interests = apiHandler.conversationManager.extractCharacterInterests(character.rolePrompt)
            offlineSearchSystem.extractSearchTasksFromConversation(userInput, finalResponse, interests)
            Log.d("ChatActivity", "📋 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
        }
        
        // Saves only after at least one non-empty reply. The all-empty path returns earlier.
        getDataManager().saveCharacter(character)
        
        val frequency = settings.stickerFrequency
        handleSegmentedResponse(finalResponse, lastEmotion, frequency)
    }

}
