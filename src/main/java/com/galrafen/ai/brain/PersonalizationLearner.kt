/*
 * Scores one user reply into a satisfaction value, folds it into per-topic scores and a bounded
 * history, and renders the stored profile as a prompt block. Results from analyzeUserFeedback are
 * meant to be passed to updatePreferences, which is the only method here that changes state. The
 * other methods read the shared userProfile and satisfactionHistory. Within this class only
 * topicPreferences is written; style and emoji preferences are only read.
 */
package com.galrafen.ai.brain

/**
 * 回复个性化训练系统
 * 学习用户的偏好，生成适配的回复风格
 */
class PersonalizationLearner {
    
    // 用户偏好档案
    private val userProfile = UserStyleProfile()
    
    // 回复满意度记录
    private val satisfactionHistory = mutableListOf<SatisfactionRecord>()
    
    /**
     * 分析用户反馈
     */
    fun analyzeUserFeedback(
        userMessage: String,
        context: FeedbackContext
    ): UserFeedback {
        // The weights sum to 1.0, and emojiUsage is only 0 or 1, so the result lies in -0.8..1.0;
        // for example, a 5-second, 60-character reply with no emoji on a continued topic gives
        // 0.3+0.2+0+0.3 = 0.8.
        return UserFeedback().apply {
            // 从反应时间判断满意度
            responseSpeed = when {
                // A responseTime of exactly 10 or 60 is neutral (0.0).
                context.responseTime < 10 -> 1.0  // 秒回，满意
                context.responseTime > 60 -> -1.0 // 久不回，不满意
                else -> 0.0
            }
            
            // 从回复长度判断
            responseLength = when {
                // Lengths from 5 to 50 inclusive score 0.0.
                userMessage.length > 50 -> 1.0  // 长回复，满意
                userMessage.length < 5 -> -1.0  // 短回复，可能不满意
                else -> 0.0
            }
            
            // 从表情符号判断
            emojiUsage = if (userMessage.contains(Regex("[\uD83D\uDE00-\uD83D\uDE4F]"))) 1.0 else 0.0
            
            // 从话题延续判断
            topicInterest = if (context.topicContinued) 1.0 else -1.0
            
            // 综合判断
            overallSatisfaction = (responseSpeed * 0.3 + 
                                responseLength * 0.2 + 
                                emojiUsage * 0.2 + 
                                topicInterest * 0.3)
        }
    }
    
    /**
     * 更新用户偏好
     */
    fun updatePreferences(
        feedback: UserFeedback,
        currentTopic: String?
    ) {
        // 更新话题偏好
        currentTopic?.let { topic ->
            val currentScore = userProfile.topicPreferences[topic] ?: 0.5
            // Unknown topics start at 0.5 and move at most 0.1 per call; satisfaction 0.8 gives
            // 0.5+0.08 = 0.58.
            userProfile.topicPreferences[topic] = 
                (currentScore + feedback.overallSatisfaction * 0.1).coerceIn(0.0, 1.0)
        }
        
        // 更新满意度历史
        satisfactionHistory.add(
            SatisfactionRecord(
                feedback.overallSatisfaction,
                currentTopic,
                System.currentTimeMillis()
            )
        )
        
        // 保持记录数量
        if (satisfactionHistory.size > 100) {
            // Each call adds exactly one record, so removing one keeps at most 100 and drops the
            // oldest first.
            satisfactionHistory.removeAt(0)
        }
    }
    
    /**
     * 生成适配后的 Prompt
     */
    fun generateAdaptationPrompt(): String {
        val adaptations = mutableListOf<String>()
        
        adaptations.add("【用户偏好适配】")
        
        // 基于话题偏好调整
        val topTopics = userProfile.topicPreferences
            .entries
            .sortedByDescending { it.value }
            .take(5)
        
        // Only the five highest-scored topics are listed.
        if (topTopics.isNotEmpty()) {
            adaptations.add("用户感兴趣的话题: ${topTopics.joinToString(", ") { it.key }}")
        }
        
        // 基于回复风格调整
        val style = userProfile.stylePreferences
        
        if (style.humor > 0.6) {
            adaptations.add("- 用户喜欢幽默风格，多用俏皮话")
        }
        
        // A detail value from 0.4 to 0.6 inclusive adds no line.
        if (style.detail > 0.6) {
            adaptations.add("- 用户喜欢详细解释，不要回复太简短")
        } else if (style.detail < 0.4) {
            adaptations.add("- 用户喜欢简洁回复，避免长篇大论")
        }
        
        if (userProfile.emojiPreference == "frequent") {
            adaptations.add("- 用户喜欢表情符号，可以多用")
        } else if (userProfile.emojiPreference == "none") {
            adaptations.add("- 用户不太用表情，可以少用")
        }
        
        // 避免不感兴趣的话题
        val avoidTopics = topTopics.filter { it.value < 0.3 }
        // Topics to avoid are taken only from the top five, so a topic below 0.3 appears here only
        // when it ranks among them.
        if (avoidTopics.isNotEmpty()) {
            adaptations.add("- 避免: ${avoidTopics.take(3).map { it.key }.joinToString(", ")}")
        }
        
        // The header line is always present, so the result is never empty.
        return adaptations.joinToString("\n")
    }
    
    /**
     * 获取满意度统计
     */
    fun getAverageSatisfaction(recentN: Int = 10): Double {
        // An empty history returns 0.5, the value an average of 0 normalizes to.
        if (satisfactionHistory.isEmpty()) return 0.5
        
        // takeLast throws for a negative recentN, and 0 yields an empty list whose average() is
        // NaN. The result maps -1..1 to 0..1; for example, an average of 0.6 gives 0.8.
        val recent = satisfactionHistory.takeLast(recentN)
        return recent.map { it.satisfaction }.average().let { 
            (it + 1) / 2  // 归一化到 0-1
        }
    }
    
    fun getUserProfile(): UserStyleProfile = userProfile
}
