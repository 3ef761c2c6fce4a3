package com.galrafen.ai.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.brain.ExtractedInfo
import com.galrafen.ai.brain.LongTermMemory
import com.galrafen.ai.brain.MemoryEvent
import com.galrafen.ai.brain.MemoryManager
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.brain.PreferenceItem
import com.galrafen.ai.brain.UserProfile
import com.galrafen.ai.data.AiResponseParsed
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.EmotionRecord
import com.galrafen.ai.data.MemoryUpdate
import com.galrafen.ai.data.Relationship
import com.galrafen.ai.databinding.ActivityChatBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter

    // 情绪记忆检索
    private val brainMemoryManager = MemoryManager()

    private val emotionHistory = mutableListOf<PADValue>()

    // 当前角色

    private var characterId: String = ""
    private var character: Character? = null

    /**
     * 更新心理状态
     */
    private fun updatePsychState(parsed: AiResponseParsed) {
        val char = character ?: return

        val curState = char.psychCore.state
        val curRel = char.psychCore.relationship

        // 记录情绪历史
        emotionHistory.add(curState)
        // The history keeps the ten states before each update, dropping the oldest first.
        if (emotionHistory.size > 10) emotionHistory.removeAt(0)

        // 应用变化
        char.psychCore.state = PADValue(
            pleasure = (curState.pleasure + parsed.padDelta.p).coerceIn(-1.0, 1.0),
            arousal = (curState.arousal + parsed.padDelta.a).coerceIn(-1.0, 1.0),
            dominance = (curState.dominance + parsed.padDelta.d).coerceIn(-1.0, 1.0)
        )

        // Each delta is added and then clamped, so trust 95 plus 10 gives 100, and the PAD values
        // above stay within -1.0..1.0.
        char.psychCore.relationship = Relationship(
            trust = (curRel.trust + parsed.relationshipDelta.trust).coerceIn(0, 100),
            intimacy = (curRel.intimacy + parsed.relationshipDelta.intimacy).coerceIn(0, 100),
            stress = (curRel.stress + parsed.relationshipDelta.stress).coerceIn(0, 100)
        )

        char.psychCore.lastInteractionTime = System.currentTimeMillis()

        // 保存角色（包含最新的心理状态和关系）
        getDataManager().saveCharacter(char)
    }

    /**
     * 更新记忆
     */
    private fun updateMemory(extracted: ExtractedInfo, memoryUpdate: MemoryUpdate?) {
        val char = character ?: return
        val memory = char.memory

        // 更新用户信息
        extracted.userName?.let {
            // A profile is created only when a user name was extracted. Without one, the
            // preference and profile-note adds below are skipped silently.
            if (memory.userProfile == null) {
                memory.userProfile = UserProfile()
            }
            memory.userProfile?.name = it
        }

        // 添加偏好
        extracted.preferences.forEach { pref ->
            memory.userProfile?.preferences?.add(
                PreferenceItem(pref, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
            )
        }

        // 添加话题
        memory.discussedTopics.addAll(extracted.topics)

        // 添加情绪事件
        extracted.emotionalEvents.forEach { event ->
            memory.emotionalEvents.add(MemoryEvent(
                time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
                content = event.event,
                emotion = event.emotion,
                importance = event.importance,
                pad = char.psychCore.state
            ))
        }

        // 处理记忆更新
        memoryUpdate?.let { update ->
            when (update.type) {
                "preference" -> {
                    // Unknown update types fall through the when and add nothing.
                    memory.userProfile?.preferences?.add(
                        PreferenceItem(
                            content = update.content,
                            time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
                            importance = 8
                        )
                    )
                }
                "profile" -> {
                    memory.userProfile?.profileNotes?.add(update.content)
                }
                "event" -> {
                    memory.importantEvents.add(MemoryEvent(
                        time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
                        content = update.content,
                        importance = 8
                    ))
                }
            }
        }

        // 保存记忆到存储
        getDataManager().updateMemory(characterId, memory)
    }
    
    /**
     * 【Brain Memory System】生成情绪触发的记忆提示
     * 检测当前情绪与历史记忆的共鸣，自然地提示AI
     */
    private fun generateEmotionTriggerHint(currentPad: PADValue, memory: LongTermMemory): String {
        // 使用Brain记忆系统查找情绪相似的历史记忆
        val similarMemories = brainMemoryManager.findSimilarEmotionMemories(
            currentPad,
            memory,
            0.75  // 高相似度阈值
        )
        
        // An empty string means no record matched at 0.75 similarity or higher.
        if (similarMemories.isEmpty()) return ""
        
        // 构建提示
        val hints = mutableListOf<String>()
        hints.add("你的当前情绪让你想起了以下往事:")
        
        // At most two memories are listed. Only the date part before the first space is kept, and
        // similarity 0.826 is shown as 82% because toInt truncates.
        similarMemories.take(2).forEach { memData ->
            val timeStr = memData.memory.time.split(" ").firstOrNull() ?: ""
            hints.add("• $timeStr: ${memData.memory.content} (情绪相似度: ${(memData.similarity * 100).toInt()}%)")
        }
        
        // The leading newline leaves a blank line before the tip.
        hints.add("\n💡 你可以自然地提及这些回忆")
        
        return hints.joinToString("\n")
    }
    
    /**
     * 【Experience Memory】分析并更新经验记忆洞察
     */
    private fun analyzeAndUpdateMemoryInsights() {
        val char = character ?: return
        
        // 获取最近的情绪记录和对话
        val recentEmotions = getMemoryManager().getEmotionRecords(characterId, 20)
        val recentConversations = getMemoryManager().getConversations(characterId, 50)
        
        val longTermMemory = char.memory
        
        // 1. 情绪趋势分析
        if (recentEmotions.isNotEmpty()) {
            val emotionAnalysis = analyzeEmotionTrend(recentEmotions)
            if (emotionAnalysis.isSignificant) {
                // 添加经验记忆洞察
                getMemoryManager().addExperienceMemory(
                    characterId = characterId,
                    timeRange = emotionAnalysis.timeRange,
                    tone = emotionAnalysis.tone,
                    insight = emotionAnalysis.insight,
                    relationshipImpact = emotionAnalysis.relationshipImpact,
                    trajectory = emotionAnalysis.trajectory,
                    messageCount = recentConversations.size
                )
            }
        }
        
        // 2. 使用深度提取API提取记忆
        if (recentConversations.size >= 2) {
            // Both sides must be present and non-empty before extraction runs.
            val lastUserMsg = recentConversations.lastOrNull { it.isUser }?.content ?: ""
            val lastAiMsg = recentConversations.lastOrNull { !it.isUser }?.content ?: ""
            
            if (lastUserMsg.isNotEmpty() && lastAiMsg.isNotEmpty()) {
                val settings = getDataManager().settings
                // A fresh handler is built from the settings current at call time.
                val localApiHandler = ApiHandler(settings.apiConfig)
                
                val updatedMemory = localApiHandler.conversationManager.extractAndMergeMemory(
                    lastUserMsg,
                    lastAiMsg,
                    longTermMemory
                )
                
                // The merged result replaces the whole memory object before it is saved.
                char.memory = updatedMemory
                getDataManager().saveCharacter(char)
            }
        }
        
        android.util.Log.d("ChatActivity", "📊 记忆洞察分析完成")
    }
    
    /**
     * 分析情绪趋势
     */
    private fun analyzeEmotionTrend(emotions: List<EmotionRecord>): EmotionTrendResult {
        // With fewer than three records the trend counts as not significant. Only the first and
        // last records are compared.
        if (emotions.size < 3) {
            return EmotionTrendResult(false, "", "", "", "", "")
        }
        
        val first = emotions.first()
        val last = emotions.last()
        
        // 计算情绪变化
        val pLevelChange = last.pleasure - first.pleasure
        val pDegreeChange = last.arousal - first.arousal
        
        // 判断是否显著
        val isSignificant = kotlin.math.abs(pLevelChange) > 0.3 || kotlin.math.abs(pDegreeChange) > 0.3
        
        if (!isSignificant) {
            return EmotionTrendResult(false, "", "", "", "", "")
        }
        
        // Pleasure is checked first, so a pleasure swing names the insight even when arousal moved
        // more.
        val insight = when {
            pLevelChange > 0.3 -> "用户的情绪明显变好了，我们的互动很有效"
            pLevelChange < -0.3 -> "用户的情绪变差了，需要更多关注和支持"
            pDegreeChange > 0.3 -> "用户变得更有活力了"
            pDegreeChange < -0.3 -> "用户变得疲惫了，需要轻松的话题"
            else -> "情绪保持稳定"
        }
        
        val timeRange = "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(first.timestamp))} ~ " +
                       "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(last.timestamp))}"
        
        return EmotionTrendResult(
            isSignificant = true,
            timeRange = timeRange,
            tone = last.emotion,
            insight = insight,
            relationshipImpact = if (pLevelChange > 0) "关系变好" else "需要关注",
            trajectory = "${first.emotion} → ${last.emotion}"
        )
    }

    /**
     * 应用时间衰减
     */
    private fun applyTimeDecay() {
        val char = character ?: return
        val now = System.currentTimeMillis()
        // Hours are fractional. Under one hour nothing changes and nothing is saved.
        val hoursPassed = (now - char.psychCore.lastInteractionTime) / (1000.0 * 60 * 60)

        if (hoursPassed > 1) {
            // decay falls 0.1 per hour and bottoms out at 0 from 10 hours on. For example, at 3
            // hours decay is 0.7, so arousal and stress are scaled by 0.7 and pleasure by 1.0. At
            // 10 or more hours, arousal and stress go to 0 and pleasure keeps 30%.
            val decay = max(0.0, 1.0 - 0.1 * hoursPassed)
            val curState = char.psychCore.state
            val curRel = char.psychCore.relationship

            // 情绪向中性回归（使用乘法衰减，不会跳变）
            val pDecayFactor = if (curState.pleasure > 0) {
                // The factor is never negative, so max/min only keep pleasure on its starting side
                // of zero. Dominance is carried over unchanged.
                max(0.0, curState.pleasure * (0.3 + decay))
            } else {
                min(0.0, curState.pleasure * (0.3 + decay))
            }
            val aDecayFactor = curState.arousal * decay
            char.psychCore.state = PADValue(pDecayFactor, aDecayFactor, curState.dominance)
            // 信任度不自动衰减
            // 压力随时间衰减
            char.psychCore.relationship = curRel.copy(
                stress = max(0, (curRel.stress * decay).toInt())
            )

            // lastInteractionTime is left as is here; only updatePsychState moves it forward.
            getDataManager().saveCharacter(char)
        }
    }

    /**
     * 显示/隐藏"正在输入"指示器
     */
    private fun showTypingIndicator(show: Boolean) {
        binding.tvTyping.visibility = if (show) View.VISIBLE else View.GONE
        // The text is refreshed even when hiding. The default name is used while no character is
        // loaded.
        binding.tvTyping.text = getString(R.string.typing_indicator, character?.name ?: getString(R.string.default_character_name))
    }

    /**
     * 滚动到底部
     */
    private fun scrollToBottom() {
        // Posting defers the scroll until after the pending layout. The guard avoids scrolling to
        // -1 when the list is empty.
        binding.rvMessages.post {
            if (adapter.itemCount > 0) {
                binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

}
