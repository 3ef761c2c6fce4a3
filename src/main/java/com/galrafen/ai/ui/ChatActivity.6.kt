package com.galrafen.ai.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.brain.FeedbackContext
import com.galrafen.ai.brain.PsychUpdate
import com.galrafen.ai.data.AiResponseParsed
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.RelationshipDelta
import com.galrafen.ai.databinding.ActivityChatBinding
import com.galrafen.ai.network.OfflineSearchSystem
import kotlin.random.Random
import kotlinx.coroutines.delay

class ChatActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    
    private val offlineSearchSystem = OfflineSearchSystem(this)
    
    private var characterId: String = ""
    private var character: Character? = null
    
    /**
     * 判断AI回复是否不完整（用户要求详细内容但回复过短）
     */
    private fun isIncompleteResponse(response: String, userInput: String): Boolean {
        // Only a request for more detail (tell, continue, more, then, and so on) can make a reply
        // count as incomplete; any other input returns false.
        val isRequestingDetails = Regex("(讲|说|聊|继续)").containsMatchIn(userInput) || 
                                  Regex("(详细|多|更多|然后|接着|还有|后来)").containsMatchIn(userInput)
        
        if (!isRequestingDetails) {
            return false
        }
        
        // Under 80 characters counts as incomplete whatever its punctuation.
        if (response.length < 80) {
            return true
        }
        
        // Only full-width sentence ends are counted, so a reply using ASCII '.' or '?' counts as
        // one sentence or none.
        val sentenceCount = response.count { it == '。' || it == '！' || it == '？' }
        if (sentenceCount <= 1) {
            return true
        }
        
        return false
    }
    
    /**
     * 处理AI响应：存储 -> 更新记忆 -> 更新状态 -> 离线搜索
     */
    private suspend fun processAIResponse(api: ApiHandler, char: Character, textContent: String, parsed: AiResponseParsed, userMessage: String, internalMonologue: String? = null) {
        val settings = dataManager.getSettings()
        
        api.conversationManager.recordMessage(textContent, false)
        
        val metadata = mutableMapOf<String, Any>(
            "userIntentAnalysis" to parsed.userIntentAnalysis,
            "padDelta" to mapOf("p" to parsed.padDelta.p, "a" to parsed.padDelta.a, "d" to parsed.padDelta.d)
        )
        
        // 优先使用传入的内心独白
        if (!internalMonologue.isNullOrEmpty()) {
            metadata["internalMonologue"] = internalMonologue
        } else if (parsed.internalMonologue.isNotEmpty()) {
            // 如果没有传入，就从解析结果中提取
            val processedMonologue = extractInternalMonologue(parsed.internalMonologue)
            // The parsed monologue is stored only if extraction leaves some text.
            if (processedMonologue.isNotEmpty()) {
                metadata["internalMonologue"] = processedMonologue
            }
        }
        memoryManager.recordConversation(characterId, textContent, false, parsed.dominantEmotion, metadata)
        
        val consistency = api.conversationManager.checkCognitiveConsistency(textContent, mapOf("userInput" to userMessage, "emotion" to parsed.dominantEmotion, "rolePrompt" to char.rolePrompt))
        if (consistency.hasContradiction) {
            Log.w("ChatActivity", "⚠️ 认知不一致: ${consistency.contradictions.size}个矛盾")
        }
        
        // The character's state is updated before the emotion fragment, the emotion record and the
        // relationship record, so these store the state after this reply, not before it.
        val psychUpdate = PsychUpdate(PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d), RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress))
        char.psychCore = api.conversationManager.updatePsychState(char.psychCore, psychUpdate)
        
        // Build the emotion description from the updated state.
        val emotionNaturalDesc = api.conversationManager.emotionAnalyzer.padToNaturalLanguage(char.psychCore.state, "和{user}聊天后")
        memoryManager.addEmotionFragment(characterId, char.psychCore.state, emotionNaturalDesc, userMessage)
        Log.d("ChatActivity", "\uD83D\uDCAD 情绪: $emotionNaturalDesc")
        
        memoryManager.recordEmotion(characterId, parsed.dominantEmotion, char.psychCore.state, userMessage)
        
        api.conversationManager.learnFromInteraction(userMessage, FeedbackContext(30, false, null))
        
        // The merged memory replaces the old one before saveCharacter, so the save holds both the
        // new state and the new memory.
        val updatedMemory = api.conversationManager.extractAndMergeMemory(userMessage, textContent, char.memory)
        char.memory = updatedMemory
        
        memoryManager.recordRelationship(characterId, char.psychCore.relationship, "对话交互")
        
        dataManager.saveCharacter(char)
        
        // Offline search tasks are extracted only when the setting is on.
        if (settings.offlineSearchEnabled) {
            val characterInterests = api.conversationManager.extractCharacterInterests(char.rolePrompt)
            offlineSearchSystem.extractSearchTasksFromConversation(userMessage, textContent, characterInterests)
            Log.d("ChatActivity", "\uD83D\uDCCB 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
        }
    }
    
    private suspend fun handleSegmentedResponse(text: String, emotion: String, stickerFrequency: Float) {
        if (text.isEmpty()) {
            Log.d("ChatActivity", "⚠️ AI回复为空，不发送任何消息")
            return
        }
        
        // '$' marks segment breaks; blank pieces are dropped.
        var segments = text.split("$").map { it.trim() }.filter { it.isNotEmpty() }
        
        // Auto-splitting depends on the length of the whole text, so a single segment from text of
        // 60 characters or fewer is sent unsplit.
        if (segments.size == 1 && text.length > 60) {
            segments = autoSegment(text)
            Log.d("ChatActivity", "🤖 AI未分段，自动分段为 ${segments.size} 段")
        }
        
        Log.d("ChatActivity", "🎯 检测到分段标记，启动分段回复功能")
        Log.d("ChatActivity", "📊 分段数量: ${segments.size}")
        
        if (segments.size > 1) {
            for (i in segments.indices) {
                Log.d("ChatActivity", "📤 发送第${i + 1}段: ${segments[i]}")
                if (i > 0) {
                    // The pause before each later segment is 500 to 799 ms.
                    val delayTime = Random.nextLong(500, 800)
                    Log.d("ChatActivity", "⏳ 等待 ${delayTime / 1000.0}秒 后发送第${i + 1}段...")
                    showTypingIndicator(true)
                    delay(delayTime)
                }
                val segment = segments[i]
                // Only the last segment may carry a sticker.
                val shouldSendSticker = (i == segments.lastIndex && segment.isNotEmpty() && Random.nextFloat() < stickerFrequency)
                sendAiResponse(segment, emotion, shouldSendSticker)
                // The typing indicator stays on while more segments remain.
                showTypingIndicator(i < segments.lastIndex)
                delay(100)
            }
            Log.d("ChatActivity", "✅ 分段回复完成")
        } else {
            Log.d("ChatActivity", "📤 单段回复: $text")
            val shouldSendSticker = text.isNotEmpty() && Random.nextFloat() < stickerFrequency
            sendAiResponse(text, emotion, shouldSendSticker)
        }
    }
    
    private fun autoSegment(text: String): List<String> {
        val segments = mutableListOf<String>()
        var currentSegment = StringBuilder()
        var charCount = 0
        
        var i = 0
        while (i < text.length) {
            val char = text[i]
            currentSegment.append(char)
            charCount++
            
            val isSegmentEnd = (char == '。' || char == '？' || char == '！' || char == '~' || char == '…')
            
            // A segment ends at a closing mark only after more than 20 characters, so a short
            // opener like "好的。" joins the next sentence.
            if (isSegmentEnd && charCount > 20) {
                segments.add(currentSegment.toString().trim())
                currentSegment = StringBuilder()
                charCount = 0
            }
            
            i++
        }
        
        // Any trailing text without a closing mark becomes the last segment.
        if (currentSegment.isNotEmpty()) {
            segments.add(currentSegment.toString().trim())
        }
        
        return segments.filter { it.isNotEmpty() }
    }
    
    private fun sendAiResponse(text: String, emotion: String, sendSticker: Boolean = false) {
        if (text.isNotEmpty()) {
            val msg = ChatMessage(characterId = characterId, content = text, isUser = false, emotion = emotion)
            dataManager.saveMessage(msg)
            
            // A new list is passed because ListAdapter ignores a resubmitted list that is the same
            // instance.
            val newList = adapter.currentList.toMutableList().apply {
                add(msg)
            }
            
            if (sendSticker) {
                val stickInfo = dataManager.getStickerPath(emotion)
                if (stickInfo != null) {
                    // The sticker is added after the text, so it shows below it, and only if a
                    // path exists for the emotion.
                    val stickMsg = ChatMessage(characterId = characterId, content = "", isUser = false, emotion = emotion, isSticker = true, localPath = stickInfo)
                    dataManager.saveMessage(stickMsg)
                    newList.add(stickMsg)
                }
            }
            
            adapter.submitList(newList) {
                // The scroll is posted after the list is committed, so the new rows exist when it
                // scrolls.
                binding.rvMessages.post {
                    scrollToBottom()
                }
            }
            
            character?.apply {
                // The preview keeps the first 50 characters.
                lastMessage = text.take(50)
                lastMessageAt = System.currentTimeMillis()
            }?.let { dataManager.saveCharacter(it) }
        } else {
            Log.w("ChatActivity", "⚠️ 文本为空，不发送消息和表情包")
        }
    }
}
