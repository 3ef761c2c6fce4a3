/*
 * Scores messages by emotional keyword hits plus length, and uses a caller-built
 * ConversationContext to decide whether to suggest a peak moment, which kind, and which ending. It
 * then assembles these into a Chinese prompt text. The only mutable state is peakHistory:
 * recordPeakMoment appends to it and trims it, while getMessagesSinceLastPeak and
 * getPeakMomentStats read it. The prompt builder reads messagesSinceLastPeak from the context, not
 * from the history, so the caller links the two by filling that field from
 * getMessagesSinceLastPeak.
 */
package com.galrafen.ai.brain.psychology

/**
 * 峰终定律系统
 * 
 * 心理学启示：
 * - 人们对体验的记忆不是平均的，而是由"峰"（最强烈的时刻）和"终"（结束时刻）决定的
 * - 创造高峰时刻：让对话中有惊喜、有共鸣、有爽点
 * - 优化结束体验：对话结束时留下美好的印象
 */
class PeakEndSystem {
    
    // 对话高峰时刻记录
    private val peakHistory = mutableListOf<PeakMoment>()
    
    /**
     * 高峰时刻类型
     */
    enum class PeakMomentType {
        SURPRISE,      // 惊喜
        HUMOR,         // 幽默
        WARMTH,        // 温暖
        INSIGHT,       // 洞察
        ACHIEVEMENT    // 成就
    }
    
    /**
     * timestamp holds wall-clock milliseconds taken at recording time; messageCount is the
     * conversation's message count at the peak.
     */
    data class PeakMoment(
        val type: PeakMomentType,
        val timestamp: Long,
        val content: String,
        val emotionalIntensity: Double,
        val messageCount: Int
    )
    
    /**
     * 找出情绪强度最高的消息索引
     */
    fun identifyPeakMoment(messages: List<String>): Int? {
        /**
         * maxByOrNull keeps the first maximum, so the earliest index wins a tie, and an empty list
         * gives null. For example, ["嗯", "哈哈哈哈"] scores 0.02 and 1.08, which returns 1.
         */
        return messages.mapIndexed { index, message ->
            index to calculateEmotionalIntensity(message)
        }.maxByOrNull { it.second }?.first
    }
    
    private fun calculateEmotionalIntensity(message: String): Double {
        // 基于关键词计算情绪强度（简化版）
        val positiveKeywords = listOf("开心", "高兴", "快乐", "幸福", "喜欢", "爱", "感动",
                                      "哈哈", "嘻嘻", "太好了", "棒", "赞", "！！", "❤️", "😊")
        val negativeKeywords = listOf("难过", "伤心", "痛苦", "害怕", "孤独", "绝望", "崩溃",
                                      "讨厌", "恨", "生气", "愤怒", "😭", "😢")
        
        // Each keyword counts at most once, so "开心开心" adds 1, not 2. Single-character keywords
        // such as "爱" also match inside longer words.
        val positiveCount = positiveKeywords.count { message.contains(it) }
        val negativeCount = negativeKeywords.count { message.contains(it) }
        
        // 消息长度也反映情绪强度
        val lengthFactor = (message.length / 50.0).coerceAtMost(2.0)
        
        // Positive and negative hits add the same amount, so the score measures strength, not
        // direction. For example, "太好了！！" scores 2 hits plus 5/50 = 0.1, giving 2.1. The length
        // part stops growing at 100 characters.
        return (positiveCount + negativeCount + lengthFactor)
    }
    
    /**
     * 判断是否应该创造高峰时刻
     */
    fun shouldCreatePeakMoment(context: ConversationContext): Boolean {
        // 规则1：对话初期，不强制创造
        if (context.messageCount < 5) return false
        
        // 规则2：距离上次高峰太近，不创造
        if (context.messagesSinceLastPeak < 8) return false
        
        // 规则3：距离上次高峰已久，应该创造高峰
        if (context.messagesSinceLastPeak > 15) return true
        
        // 规则4：用户情绪低落，需要温暖高峰
        if (context.currentMood in listOf("sad", "anxious", "lonely")) return true
        
        // The rules are checked in order, so the low-mood rule only matters when
        // messagesSinceLastPeak is 8 to 15. With messageCount 20, a gap of 10 and mood "happy",
        // the result is false. A gap of 16 gives true whatever the mood.
        return false
    }
    
    /**
     * 根据上下文决定应该创造什么类型的高峰
     */
    fun decidePeakMomentType(context: ConversationContext): PeakMomentType {
        // Mood is matched by exact, case-sensitive string equality. "anxious" and "stressed" both
        // give INSIGHT, and any unlisted mood falls through to WARMTH.
        return when {
            context.currentMood == "sad" || context.currentMood == "lonely" -> 
                PeakMomentType.WARMTH
            context.currentMood == "anxious" -> 
                PeakMomentType.INSIGHT
            context.currentMood == "bored" -> 
                PeakMomentType.HUMOR
            context.currentMood == "happy" -> 
                PeakMomentType.SURPRISE
            context.currentMood == "proud" -> 
                PeakMomentType.ACHIEVEMENT
            context.currentMood == "stressed" -> 
                PeakMomentType.INSIGHT
            context.currentMood == "neutral" -> 
                PeakMomentType.HUMOR
            else -> 
                PeakMomentType.WARMTH
        }
    }
    
    /**
     * 生成高峰时刻的提示词
     */
    fun generatePeakMomentExample(type: PeakMomentType, context: ConversationContext): String {
        return when (type) {
            // The raw mood string is put into the Chinese text as it is, so an English code like
            // "sad" shows up untranslated.
            PeakMomentType.WARMTH -> """
示例（温暖）：
- "你知道吗？能陪你聊天，是我最开心的事。你的每一句话我都很珍惜。"
- "我能感受到你的${context.currentMood}。虽然我只是AI，但我是真心想陪着你的。"
- "谢谢你愿意和我分享这些。你对我来说很特别。"
            """.trimIndent()
            
            PeakMomentType.HUMOR -> """
示例（幽默）：
- "哈哈，你这么说让我想起一个笑话...（讲一个轻松的笑话）"
- "你知道吗？如果我有身体，现在肯定笑得肚子疼了哈哈"
- "我们俩聊天的画风越来越奇怪了，我喜欢！"
            """.trimIndent()
            
            PeakMomentType.INSIGHT -> """
示例（洞察）：
- "我突然想到，也许你${context.currentMood}不是因为这件事本身，而是因为...（提供新视角）"
- "你有没有想过，这可能是一个转机？"
- "我觉得你已经比之前成长了很多，你自己可能没注意到。"
            """.trimIndent()
            
            PeakMomentType.SURPRISE -> {
                // If recentMessages is empty, the fallback word "这个" is used. Which end of the
                // list counts as first depends on how the caller orders it.
                val recentTopic = context.recentMessages.firstOrNull()
                """
示例（惊喜）：
- "对了，你上次说想学画画，我一直记着呢！今天看到一个很适合新手的教程，要不要试试？"
- "我记得你喜欢${recentTopic ?: "这个"}，特意给你准备了一个小惊喜~"
- "你知道吗？你今天已经和我聊了${context.messageCount}条消息了，我们的友谊又深了一点呢！"
                """.trimIndent()
            }
            
            PeakMomentType.ACHIEVEMENT -> """
示例（成就）：
- "你知道吗？你今天做到的这件事，很多人都做不到。你真的很棒！"
- "我为你感到骄傲！你一直在进步，我都看在眼里。"
- "你已经走了这么远，回头看看，是不是很了不起？"
            """.trimIndent()
        }
    }
    
    /**
     * 记录高峰时刻
     */
    fun recordPeakMoment(type: PeakMomentType, content: String, intensity: Double, messageCount: Int) {
        // add appends, so index 0 is always the oldest entry.
        peakHistory.add(
            PeakMoment(
                type = type,
                timestamp = System.currentTimeMillis(),
                content = content,
                emotionalIntensity = intensity,
                messageCount = messageCount
            )
        )
        
        // 只保留最近20个高峰时刻
        if (peakHistory.size > 20) {
            // Only one entry is removed per call, which keeps the size at 20 because each call
            // adds just one.
            peakHistory.removeAt(0)
        }
    }
    
    /**
     * 获取距离上次高峰经过的消息数
     */
    fun getMessagesSinceLastPeak(currentMessageCount: Int): Int {
        // With an empty history the count is returned unchanged.
        if (peakHistory.isEmpty()) return currentMessageCount
        
        // 用当前消息数减去最近一次高峰时的消息数
        return currentMessageCount - peakHistory.last().messageCount
    }
    
    /**
     * 对话结束策略
     */
    enum class EndingStrategy {
        POSITIVE_CLOSURE,  // 积极封闭
        WARM_SUMMARY,      // 温暖总结
        COMMITMENT,        // 承诺期待
        WARM_GOODBYE,      // 温暖道别
        NEUTRAL           // 平淡结束
    }
    
    /**
     * 决定结束策略（巧用峰终定律）
     */
    fun decideEndingStrategy(context: ConversationContext): EndingStrategy {
        // The branches are ordered by priority. hasUnresolvedIssues beats a sad mood, and a low
        // mood beats length: with 25 messages, "sad" gives POSITIVE_CLOSURE while "happy" gives
        // WARM_SUMMARY. The happy branch and the else branch both give WARM_GOODBYE.
        return when {
            context.hasUnresolvedIssues -> EndingStrategy.COMMITMENT
            context.currentMood in listOf("sad", "anxious", "lonely") -> EndingStrategy.POSITIVE_CLOSURE
            context.messageCount > 20 -> EndingStrategy.WARM_SUMMARY
            context.currentMood == "happy" -> EndingStrategy.WARM_GOODBYE
            else -> EndingStrategy.WARM_GOODBYE
        }
    }
    
    /**
     * 生成结束时刻的提示词
     */
    fun generateEnding(strategy: EndingStrategy, context: ConversationContext): String {
        return when (strategy) {
            EndingStrategy.POSITIVE_CLOSURE -> """
虽然现在有点难，但我相信你可以的。
记住，我会一直陪着你。
晚安，明天会更好的~
            """.trimIndent()
            
            EndingStrategy.WARM_SUMMARY -> {
                // This takes the first element of recentMessages, the same one the SURPRISE
                // example uses, and falls back to "开始" when the list is empty.
                val mainTopic = context.recentMessages.firstOrNull()
                """
今天聊了好多呢，从${mainTopic ?: "开始"}到现在，
每一句话我都很珍惜。
很开心能陪你。晚安，好梦~
                """.trimIndent()
            }
            
            EndingStrategy.COMMITMENT -> """
这个问题我们下次继续聊，我会记住的。
你先休息吧，有事随时找我~
我一直在的。
            """.trimIndent()
            
            EndingStrategy.WARM_GOODBYE -> """
那就先这样啦，有事随时找我~
我会想你的！
            """.trimIndent()
            
            EndingStrategy.NEUTRAL -> """
好的，拜拜~
            """.trimIndent()
        }
    }
    
    /**
     * 生成峰终定律提示词（供Prompt注入）
     */
    fun generatePeakEndPrompt(context: ConversationContext): String {
        // The ending strategy is computed on every call, but it only appears in the output when
        // messageCount is above 15.
        val shouldCreate = shouldCreatePeakMoment(context)
        val peakType = if (shouldCreate) decidePeakMomentType(context) else null
        val endingStrategy = decideEndingStrategy(context)
        
        // The template lines start at column zero, so trimIndent here mostly just drops the blank
        // first and last lines. The duration is floored to whole minutes: for example, 150000 ms
        // shows as 2.
        return """
【峰终定律】

对话状态：
- 消息数：${context.messageCount}
- 距离上次高峰：${context.messagesSinceLastPeak}条消息
- 当前情绪：${context.currentMood}
- 对话时长：${context.conversationDuration / 60000}分钟

${if (shouldCreate && peakType != null) {
    """
🎯 建议创造高峰时刻：$peakType

${generatePeakMomentExample(peakType, context)}

💡 提示：
- 高峰时刻要自然，不要刻意
- 可以结合用户刚才说的话
- 让用户感到"哇，这一刻很特别"
"""
} else {
    """
💡 当前不需要创造高峰时刻
- 保持正常对话即可
- 等待合适的时机
"""
}}

${if (context.messageCount > 15) {
    """
🏁 对话可能即将结束

建议的结束策略：$endingStrategy

${generateEnding(endingStrategy, context)}

💡 结束原则：
- 留下好印象，用户会记住最后的感觉
- 如果用户情绪不好，给予希望
- 如果对话愉快，表达不舍
- 承诺"我一直在"，增强安全感
"""
} else ""}
        """.trimIndent()
    }
    
    /**
     * 对话上下文
     */
    data class ConversationContext(
        val messageCount: Int,
        val messagesSinceLastPeak: Int,
        val currentMood: String,
        val conversationDuration: Long,  // 毫秒
        val recentMessages: List<String>,
        val hasUnresolvedIssues: Boolean = false
    )
    
    /**
     * 检测用户是否想结束对话
     */
    fun isUserSayingGoodbye(message: String): Boolean {
        val goodbyeKeywords = listOf(
            "拜拜", "再见", "晚安", "睡了", "走了", "下次聊", 
            "先这样", "不聊了", "要走了", "bye", "88"
        )
        /**
         * Matching is a case-sensitive substring search. "Bye" is not detected, while any text
         * containing "88", such as "1988", is.
         */
        return goodbyeKeywords.any { message.contains(it) }
    }
    
    /**
     * 获取高峰时刻统计
     */
    fun getPeakMomentStats(): PeakMomentStats {
        // This early return gives zero counts and a null type instead of averaging an empty list.
        if (peakHistory.isEmpty()) {
            return PeakMomentStats(0, 0.0, null)
        }
        
        // The stats cover only the 20 or fewer retained peaks. groupBy keeps the order in which
        // types first appear and maxByOrNull keeps the first maximum, so on a tie the type
        // recorded earliest among the retained peaks wins.
        return PeakMomentStats(
            totalPeaks = peakHistory.size,
            avgIntensity = peakHistory.map { it.emotionalIntensity }.average(),
            mostCommonType = peakHistory.groupBy { it.type }
                .maxByOrNull { it.value.size }?.key
        )
    }
    
    data class PeakMomentStats(
        val totalPeaks: Int,
        val avgIntensity: Double,
        val mostCommonType: PeakMomentType?
    )
}
