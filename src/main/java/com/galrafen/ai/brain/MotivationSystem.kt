/*
 * Tracks three need scores that start at 50 and stay within 0–100 when updated, and uses the
 * lowest one to decide whether and how the AI opens a turn on its own. updateNeeds adjusts the
 * scores from a ConversationContext. checkAndGenerateInitiative then picks the weakest need, tests
 * the trigger conditions in shouldTrigger and builds a message for that need. The turn counter and
 * the interest tally persist between calls. The counter rises on every initiative check and resets
 * only when a message is produced. The tally is fed by updateNeeds and addUserInterest and read
 * when building an autonomy message.
 */
package com.galrafen.ai.brain

/**
 * 动机系统
 * 
 * 三大核心需求：
 * 1. 自主性（Autonomy）：我不是被问就回答的机器，我有自己的想法
 * 2. 胜任感（Competence）：我知道很多事情，能解决用户的问题
 * 3. 关联性（Relatedness）：我和用户有真实的情感连接
 */
class MotivationSystem {
    
    // ===== 核心需求状态（满足度 0-100）=====
    val needs = mutableMapOf(
        "autonomy" to 50,
        "competence" to 50,
        "relatedness" to 50
    )
    
    // 主动发起计数器
    private var turnsSinceLastInitiative = 0
    
    // 用户兴趣关键词（用于生成话题）
    private val userInterests = mutableMapOf<String, Int>()
    
    /**
     * 更新需求状态
     */
    fun updateNeeds(context: ConversationContext) {
        // 更新自主性
        if (context.recentTurns.size >= 10) {
            // Counts user-led turns among the last ten, and both autonomy rules below can fire in
            // one call: autonomy 50, with nine user-led turns and one AI-initiated turn inside the
            // last five, goes 50 → 45 → 55.
            val userInitiatedCount = context.recentTurns.takeLast(10).count {
                !it.aiInitiated
            }
            if (userInitiatedCount >= 8) {
                // AI太被动了
                needs["autonomy"] = (needs["autonomy"]!! - 5).coerceIn(0, 100)
            }
            if (context.recentTurns.takeLast(5).any { it.aiInitiated }) {
                // 最近5轮内AI主动过
                needs["autonomy"] = (needs["autonomy"]!! + 10).coerceIn(0, 100)
            }
        }
        
        // 更新胜任感
        if (context.userSharedKnowledge) {
            needs["competence"] = (needs["competence"]!! + 10).coerceIn(0, 100)
            // 记录用户兴趣
            context.topic?.let { topic ->
                userInterests[topic] = (userInterests[topic] ?: 0) + 2
            }
        }
        if (context.failedResponses > 0) {
            // The penalty scales with the count, so three failed responses take competence from 50
            // to 35, and coerceIn stops large counts from pushing it below 0.
            needs["competence"] = (needs["competence"]!! - context.failedResponses * 5).coerceIn(0, 100)
        }
        
        // 更新关联性
        if (context.userSharedPrivate) {
            needs["relatedness"] = (needs["relatedness"]!! + 10).coerceIn(0, 100)
        }
        // A frequency under 0.5 costs 5 relatedness on every call, so repeated updates during a
        // quiet spell keep lowering it until it reaches 0.
        if (context.conversationFrequency < 0.5) {
            needs["relatedness"] = (needs["relatedness"]!! - 5).coerceIn(0, 100)
        }
    }
    
    /**
     * 检查是否应该主动发起，并生成主动消息
     */
    fun checkAndGenerateInitiative(context: ConversationContext): InitiativeResult {
        // Incremented before any check, so after a reset the twentieth call is the first where the
        // 20-turn condition in shouldTrigger holds.
        turnsSinceLastInitiative++
        
        // 找到最低的需求
        val lowestNeed = needs.minByOrNull { it.value }!!
        
        // 最低需求低于30时才考虑主动发起
        if (lowestNeed.value < 30) {
            // 需要主动发起
            if (shouldTrigger(context)) {
                // lowestNeed comes from minByOrNull, which keeps the earliest entry on a tie, so
                // equal scores favour autonomy, then competence, then relatedness.
                val message = generateInitiativeMessage(lowestNeed.key, context)
                // An empty message only comes from a need name outside the three known keys; it
                // leaves the counter running and yields no initiative.
                if (message.isNotEmpty()) {
                    turnsSinceLastInitiative = 0
                    // 标记这条消息是AI主动发起的
                    return InitiativeResult(true, lowestNeed.key, message, "initiative")
                }
            }
        }
        
        return InitiativeResult(false)
    }
    
    /**
     * 检查触发条件
     */
    private fun shouldTrigger(context: ConversationContext): Boolean {
        // 条件1：静默时长超过30
        if (context.silenceDuration > 30) {
            return true
        }
        // 条件2：检测到用户情绪低落（简单判断：最近消息比较短）
        if (context.recentTurns.size >= 3) {
            // Looks only at the last three user messages; two of them under five characters are
            // enough to trigger.
            val recentShortMessages = context.recentTurns.takeLast(3).count {
                it.userMessage.length < 5  // 短消息可能暗示情绪低落
            }
            if (recentShortMessages >= 2) {
                return true
            }
        }
        // 条件3：已经20轮没有主动发言
        if (turnsSinceLastInitiative >= 20) {
            // Reached only when the silence and short-message checks fail, and it applies even
            // with fewer than three recorded turns.
            return true
        }
        
        return false
    }
    
    /**
     * 根据需求类型生成主动消息
     */
    private fun generateInitiativeMessage(needName: String, context: ConversationContext): String {
        return when (needName) {
            "competence" -> {
                if (context.recentTopics.isNotEmpty()) {
                    val oldTopic = context.recentTopics.last()
                    "诶，你刚才说的'$oldTopic'是什么意思呀？我不太懂🤔"
                } else {
                    "你最近在学什么新东西吗？可以教教我吗？"
                }
            }
            "relatedness" -> {
                if (context.unresolvedIssues.isNotEmpty()) {
                    val issue = context.unresolvedIssues.last()
                    "对了，${issue.daysAgo}天前你说${issue.content}，现在怎么样了？我有点担心..."
                } else {
                    "这几天感觉你好像有点忙，还好吗？我在这里陪你~"
                }
            }
            "autonomy" -> {
                // 自主性：基于用户兴趣生成通用话题
                val topInterests = userInterests.entries.sortedByDescending { it.value }
                // sortedByDescending is stable, so among equally scored topics the one inserted
                // first into userInterests is chosen.
                if (topInterests.isNotEmpty()) {
                    val topic = topInterests.first().key
                    val templates = listOf(
                        "对了，${topic}最近怎么样了？",
                        "说起来，你上次提到的${topic}，后来有进展吗？",
                        "我突然想起来，你之前说的${topic}，我一直很好奇呢~"
                    )
                    // One of the three templates is picked at random on each call, so repeated
                    // initiatives on the same topic may be worded differently.
                    templates.random()
                } else {
                    "对了，最近有什么有趣的事吗？我想听你分享~"
                }
            }
            else -> ""
        }
    }
    
    /**
     * 记录用户兴趣
     */
    fun addUserInterest(topic: String, score: Int = 1) {
        // Adds to any existing score. updateNeeds adds 2 per shared-knowledge turn that has a
        // topic, while this call defaults to 1.
        userInterests[topic] = (userInterests[topic] ?: 0) + score
    }
}
