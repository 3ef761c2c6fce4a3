package com.galrafen.ai.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.api.ApiResult
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.data.Character
import com.galrafen.ai.network.OfflineSearchSystem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private var characterId: String = ""

    private var character: Character? = null

    private var proactiveChatJob: Job? = null  // 可取消的主动对话Job
    private val emotionHistory = mutableListOf<PADValue>()  // AI情绪历史记录
    private val offlineSearchSystem = OfflineSearchSystem(this)  // 离线搜索系统
    private var lastUserMessageTime: Long = 0  // 用户最后消息时间

    private fun startProactiveChatMonitor() {
        // 检查设置中是否启用主动对话
        val settings = getDataManager().settings
        if (!settings.proactiveChatEnabled) {
            Log.d("ChatActivity", "主动对话功能已关闭")
            return
        }

        // 取消旧的Job
        proactiveChatJob?.cancel()

        // The old job is cancelled first so only one check loop runs at a time. lifecycleScope
        // ends the loop along with the activity.
        proactiveChatJob = lifecycleScope.launch {
            // 首次延迟1分钟后开始检查
            delay(60000)  // 1分钟

            while (true) {
                // Integer division truncates to whole minutes, so 119999 ms counts as 1 minute.
                val inactiveTime = (System.currentTimeMillis() - lastUserMessageTime) / 60000  // 分钟

                // 从设置中读取无说话阈值（分钟）
                val inactiveThresholdMinutes = settings.proactiveChatInterval

                Log.d("ChatActivity", "主动对话检查: ${inactiveTime}分钟未说话，阈值${inactiveThresholdMinutes}分钟")

                // The lastUserMessageTime > 0 check stops a trigger before the user has sent any
                // message, because a zero timestamp would make inactiveTime huge.
                if (inactiveTime >= inactiveThresholdMinutes && lastUserMessageTime > 0) {
                    Log.d("ChatActivity", "触发主动对话")

                    // 触发主动对话
                    triggerProactiveChat()

                    // 触发后更新最后消息时间，避免过于频繁
                    lastUserMessageTime = System.currentTimeMillis()
                }

                // 每分钟检查一次
                delay(60000)
            }
        }
    }

    private suspend fun triggerProactiveChat() {
        // Without a character nothing is sent, but the caller still resets the inactivity timer.
        val char = character ?: return
        val settings = getDataManager().settings

        // 如果离线超过2小时且有搜索任务，执行离线搜索并分享结果
        if (settings.offlineSearchEnabled) {
            // lastUserMessageTime is only reset after this function returns, so this repeats the
            // loop's measurement. For example, 150 minutes gives 2.5 hours.
            val inactiveTime = (System.currentTimeMillis() - lastUserMessageTime) / 60000  // 分钟
            val hoursOffline = inactiveTime / 60.0
            if (hoursOffline >= 2.0 && offlineSearchSystem.getPendingTaskCount() > 0) {
                Log.d("ChatActivity", "🔍 执行离线搜索: 离线${hoursOffline}小时，待搜索${offlineSearchSystem.getPendingTaskCount()}个任务")

                val searchResults = offlineSearchSystem.performOfflineSearch(settings.maxOfflineSearchTasks)

                if (searchResults.isNotEmpty()) {
                    val shareMessage = offlineSearchSystem.generateShareMessage(searchResults)
                    Log.d("ChatActivity", "💡 离线搜索分享: $shareMessage")

                    // 发送分享消息
                    sendAiResponse(shareMessage, "happy", false)
                    val apiHandler = ApiHandler(settings.apiConfig)
                    apiHandler.conversationManager.recordMessage(shareMessage, false)

                    // The share message replaces the normal proactive reply, so no typing
                    // indicator or chat API call happens.
                    return
                }
            }
        }

        // 显示"正在输入"
        showTypingIndicator(true)

        val apiHandler = ApiHandler(settings.apiConfig)

        // 根据关系状态选择对话类型
        val relationship = char.psychCore.relationship
        val messageCount = getDataManager().getMessages(characterId).size

        // Branches are checked from the top down. Intimacy 80, trust 60 and 120 messages fails
        // deep_emotional on trust and gives moderate_depth.
        val conversationType = when {
            // 深度情感对话：亲密度高且信任度高
            relationship.intimacy >= 70 && relationship.trust >= 70 &&
            messageCount > 100 -> "deep_emotional"

            // 中期：亲密度和信任度中等
            relationship.intimacy >= 50 && relationship.trust >= 50 &&
            messageCount > 50 -> "moderate_depth"

            // 普通闲聊：默认
            else -> "casual"
        }

        Log.d("ChatActivity", "主动对话类型: $conversationType (亲密度:${relationship.intimacy}, 信任度:${relationship.trust}, 消息数:${messageCount})")

        val systemMessage = when (conversationType) {
            "deep_emotional" -> buildDeepEmotionalPrompt(char)
            "moderate_depth" -> buildModerateDepthPrompt(char)
            else -> buildCasualPrompt(char)
        }

        // 构建消息（包含system消息）
        val messages = getDataManager().getMessages(characterId, 5).map {
            // History stays in stored order, and the system message is appended last, after it.
            mapOf(
                "role" to if (it.isFromUser()) "user" else "assistant",
                "content" to it.content
            )
        }.toMutableList()

        // 添加系统消息
        messages.add(mapOf("role" to "system", "content" to systemMessage))

        // 调用API
        val result = apiHandler.callApi(
            messages,
            char.rolePrompt,
            char.psychCore,
            "",
            "",
            "",
            apiHandler.conversationManager.emotionHistory,
            ""
        )

        // The indicator is hidden before the result is checked, so an Error result also clears it.
        showTypingIndicator(false)

        when (result) {
            is ApiResult.Success -> {
                var response = result.parsed.textContent.trim()

                // 过滤AI内心独白
                response = filterInternalMonologue(response)

                // Filtering can leave nothing, and then nothing is shown or recorded.
                if (response.isNotEmpty()) {
                    Log.d("ChatActivity", "🤖 主动对话($conversationType): $response")

                    // 记录到AI的对话管理器
                    apiHandler.conversationManager.recordMessage(response, false)

                    // 使用智能分段显示
                    val stickerFrequency = getDataManager().settings.stickerFrequency
                    handleSegmentedResponse(response, result.parsed.dominantEmotion, stickerFrequency)

                    // 如果是深度情感对话，触发后监听用户反应
                    if (conversationType == "deep_emotional") {
                        startDeepQuestionResponseMonitor()
                    }
                }
            }
            is ApiResult.Error -> {
                Log.e("ChatActivity", "主动对话失败: ${result.message}")
            }
            else -> {}
        }
    }

}
