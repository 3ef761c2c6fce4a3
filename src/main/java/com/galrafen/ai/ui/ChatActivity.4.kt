package com.galrafen.ai.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.data.AiResponseParsed
import com.galrafen.ai.data.Character

class ChatActivity : AppCompatActivity() {

    // 情绪历史（PAD 值）
    private val emotionHistory = mutableListOf<PADValue>()

    /**
     * 调用 AI（双阶段或单阶段），并处理其回复
     */
    private suspend fun callAISingle(
        apiHandler: ApiHandler,
        apiMessages: List<Map<String, String>>,
        character: Character,
        memoryContext: String,
        offlineLife: String,
        emotionTrigger: String,
        userInput: String,
        psychologyPrompt: String,
        searchContext: String
    ) {
        // 【搜索结果】如果有搜索结果，添加到消息中
        var finalApiMessages = apiMessages
        if (searchContext.isNotEmpty()) {
            // The search context goes after all conversation messages as an extra system message.
            // `+` builds a new list, so the caller's apiMessages is left unchanged.
            finalApiMessages = finalApiMessages + mapOf(
                "role" to "system",
                "content" to searchContext
            )
        }
        
        // 获取设置
        val dataManager = getDataManager()
        val settings = dataManager.getSettings()
        
        // 选择使用哪种思考模式
        val (parsed, textContent, internalMonologue) = if (settings.dualStageThinkingEnabled) {
            // 双阶段思考模式
            Log.d("ChatActivity", "💭 使用双阶段思考模式")
            // The typing indicator is hidden after the call returns, before the result is checked,
            // so it is cleared on both success and error.
            val result = apiHandler.callApiWithThinking(
                apiMessages = finalApiMessages,
                rolePrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLife = offlineLife,
                emotionTrigger = emotionTrigger,
                emotionHistory = apiHandler.getConversationManager().getEmotionHistory(),
                psychologyPrompt = psychologyPrompt
            )
            
            // 隐藏输入中动画
            showTypingIndicator(false)
            
            // Both result branches either yield a Triple or return, so code after this point only
            // runs on a success with non-empty text. An error sends the failure message and skips
            // processAIResponse and the segmented send.
            when (result) {
                is com.galrafen.ai.api.DualStageResult.Success -> {
                    val monologue = result.internalMonologue
                    Log.d("ChatActivity", "💭 内心独白: $monologue")
                    val text = result.parsed.textContent.trim()
                    
                    // 过滤掉可能的内心独白残留
                    val filteredText = filterInternalMonologue(text)
                    Log.d("ChatActivity", "🤖 AI回复: $filteredText")
                    
                    // If filtering leaves nothing, a fixed placeholder is sent and the function
                    // returns early. The monologue is then never passed to processAIResponse.
                    if (filteredText.isEmpty()) {
                        sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
                        return
                    }
                    Triple(result.parsed, filteredText, monologue)
                }
                is com.galrafen.ai.api.DualStageResult.Error -> {
                    sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                    return
                }
            }
        } else {
            // 单阶段模式
            Log.d("ChatActivity", "🤖 使用单阶段模式")
            val result = apiHandler.callApi(
                apiMessages = finalApiMessages,
                rolePrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLife = offlineLife,
                emotionTrigger = emotionTrigger,
                emotionHistory = apiHandler.getConversationManager().getEmotionHistory(),
                psychologyPrompt = psychologyPrompt
            )
            
            // 隐藏输入中动画
            showTypingIndicator(false)
            
            when (result) {
                is com.galrafen.ai.api.ApiResult.Success -> {
                    val text = result.parsed.textContent.trim()
                    // 过滤掉内心独白等非对话内容
                    val filteredText = filterInternalMonologue(text)
                    Log.d("ChatActivity", "🤖 AI回复: $filteredText")
                    if (filteredText.isEmpty()) {
                        sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
                        return
                    }
                    // Single-stage mode has no internal monologue, so the third value is null.
                    Triple(result.parsed, filteredText, null)
                }
                is com.galrafen.ai.api.ApiResult.Error -> {
                    sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                    return
                }
            }
        }
        
        // 处理 AI 响应（传入内心独白）
        processAIResponse(apiHandler, character, textContent, parsed, userInput, internalMonologue)

        // 分段消息发送
        val updatedSettings = getDataManager().getSettings()
        // Settings are read again after processAIResponse, so the sticker frequency used is the
        // value at send time, not the one read before the call.
        handleSegmentedResponse(
            text = textContent,
            emotion = parsed.dominantEmotion,
            stickerFrequency = updatedSettings.stickerFrequency
        )
    }

    /**
     * 判断用户输入是否显式要求详细展开。
     */
    private fun isRequestingDetails(userInput: String): Boolean {
        val detailKeywords = listOf(
            "讲讲", "说说", "聊聊", "介绍", "详细", "具体",
            "多讲", "多说", "再讲", "再说", "继续讲", "继续说",
            "然后呢", "后来呢", "接着呢", "还有呢",
            "故事", "经历", "过程", "怎么回事", "什么情况",
            "告诉我", "跟我说", "给我讲"
        )
        // This is plain substring matching, so a keyword anywhere counts. For example, "你的经历呢"
        // matches "经历". Empty input always returns false.
        return detailKeywords.any { userInput.contains(it) }
    }

}
