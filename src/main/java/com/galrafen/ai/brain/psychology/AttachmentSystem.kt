/*
 * Sorts a user into one of four attachment styles from counts and ratios in a behavior history,
 * then turns a style into fixed numeric response settings and a fixed prompt text.
 * detectAttachmentStyle asks calculateIndicators for ratios and keyword counts and tests them
 * against threshold rules in a set order. The style it returns is meant to go into
 * adaptResponseStrategy and generateAttachmentPrompt. No state is kept between calls, so each
 * method's result depends only on its arguments.
 */
package com.galrafen.ai.brain.psychology

/**
 * 依恋类型系统
 * 
 * 核心原理：
 * - 根据用户行为自动判断依恋类型
 * - 动态调整 AI 的回应模式
 * 
 * 依恋类型：
 * - 安全型：信任关系，健康互动
 * - 焦虑型：需要确认，害怕被抛弃
 * - 回避型：需要空间，不喜欢过度亲密
 * - 混乱型：矛盾的需求和行为
 */
class AttachmentSystem {
    
    /**
     * 依恋类型
     */
    enum class AttachmentStyle {
        SECURE,      // 安全型
        ANXIOUS,     // 焦虑型
        AVOIDANT,    // 回避型
        DISORGANIZED // 混乱型
    }
    
    /**
     * 用户行为历史
     */
    data class UserBehaviorHistory(
        val totalInteractions: Int,
        val userInitiatedCount: Int,            // 用户主动发起次数
        val avgResponseTime: Long,              // 平均回复时间
        val avgMessageLength: Double,           // 平均消息长度
        val emotionalMessages: Int,             // 情绪化消息数量
        val reassuranceRequests: List<String>,  // 寻求确认的消息
        val distancingBehaviors: List<String>,  // 疏远行为
        val recentMessages: List<String>        // 最近消息
    )
    
    /**
     * 判断依恋类型
     */
    fun detectAttachmentStyle(history: UserBehaviorHistory): AttachmentStyle {
        /**
         * Below 20 interactions, SECURE is returned without computing indicators, so when
         * calculateIndicators is reached from here totalInteractions is at least 20.
         */
        if (history.totalInteractions < 20) {
            // 数据不足，默认安全型
            return AttachmentStyle.SECURE
        }
        
        /**
         * Only responseFrequency, emotionalIntensity, messageLength, reassuranceSeeking and
         * distanceKeeping take part in the rules below.
         */
        val indicators = calculateIndicators(history)
        
        /**
         * Branches are tested top to bottom and the first match wins, so the SECURE ranges can
         * take a case the ANXIOUS rule would also fit: frequency 0.88, intensity 0.65, reassurance
         * 2 and distance 1 give SECURE. Frequency 0.5 with reassurance 4 and distance 3 fails the
         * first three rules and gives DISORGANIZED. Any mix that no rule covers, such as
         * reassurance 4 with distance 1, falls to SECURE.
         */
        return when {
            // 安全型：平衡的互动模式
            indicators.responseFrequency in 0.6..0.9 &&
            indicators.emotionalIntensity in 0.4..0.7 &&
            indicators.reassuranceSeeking < 3 &&
            indicators.distanceKeeping < 2 -> AttachmentStyle.SECURE
            
            // 焦虑型：频繁联系 + 寻求确认
            indicators.responseFrequency > 0.85 &&
            indicators.emotionalIntensity > 0.7 &&
            indicators.reassuranceSeeking > 5 -> AttachmentStyle.ANXIOUS
            
            // 回避型：疏远 + 回避亲密
            indicators.responseFrequency < 0.4 &&
            indicators.messageLength < 20 &&
            indicators.emotionalIntensity < 0.3 &&
            indicators.distanceKeeping > 3 -> AttachmentStyle.AVOIDANT
            
            // 混乱型：矛盾的行为
            indicators.reassuranceSeeking > 3 &&
            indicators.distanceKeeping > 2 -> AttachmentStyle.DISORGANIZED
            
            else -> AttachmentStyle.SECURE
        }
    }
    
    /**
     * 依恋指标
     */
    data class AttachmentIndicators(
        val responseFrequency: Double,          // 回应频率
        val messageLength: Double,              // 消息长度
        val emotionalIntensity: Double,         // 情绪强度
        val initiationRate: Double,             // 发起互动比例
        val vulnerabilityLevel: Double,         // 脆弱程度
        val reassuranceSeeking: Int,            // 寻求确认次数
        val distanceKeeping: Int                // 保持距离次数
    )
    
    /**
     * 计算依恋指标
     */
    private fun calculateIndicators(history: UserBehaviorHistory): AttachmentIndicators {
        // 回应频率（用户主动发起 / 总互动）
        val responseFrequency = if (history.totalInteractions > 0) {
            // Share of interactions the user started, for example 15 of 30 gives 0.5; the value is
            // not clamped to 0..1.
            history.userInitiatedCount.toDouble() / history.totalInteractions
        } else {
            // Neutral midpoint used when totalInteractions is zero or negative, which keeps the
            // division from running on a zero total.
            0.5
        }
        
        // 消息长度（平均）
        val messageLength = history.avgMessageLength
        
        // 情绪强度（情绪化消息比例）
        val emotionalIntensity = if (history.totalInteractions > 0) {
            // Share of interactions that were emotional, for example 21 of 30 gives 0.7, which is
            // the upper end of the SECURE range and not above the ANXIOUS threshold.
            history.emotionalMessages.toDouble() / history.totalInteractions
        } else {
            0.5
        }
        
        // 发起互动比例
        val initiationRate = responseFrequency
        
        // 脆弱程度（检测脆弱表达）
        val vulnerabilityKeywords = listOf("害怕", "担心", "不安", "脆弱", "孤独", "无助")
        /**
         * Counts messages, not keyword hits, so a message holding two of the words still adds one.
         */
        val vulnerabilityCount = history.recentMessages.count { message ->
            vulnerabilityKeywords.any { message.contains(it) }
        }
        /**
         * maxOf with 1 keeps an empty recentMessages from dividing by zero and yields 0.0.
         */
        val vulnerabilityLevel = vulnerabilityCount.toDouble() / maxOf(history.recentMessages.size, 1)
        
        // 寻求确认次数
        val reassuranceSeeking = history.reassuranceRequests.size + history.recentMessages.count { message ->
            message.contains("你还在吗") || 
            message.contains("你会一直陪我吗") ||
            message.contains("你不会离开吧") ||
            message.contains("你还喜欢我吗")
        }
        
        // 保持距离次数
        val distanceKeeping = history.distancingBehaviors.size + history.recentMessages.count { message ->
            message.contains("算了") ||
            message.contains("没事") ||
            message.contains("不用了") ||
            message.contains("随便") ||
            message.contains("无所谓")
        }
        
        /**
         * reassuranceSeeking and distanceKeeping each add the size of a caller-supplied list to
         * the number of recent messages containing any listed phrase. A message that is in both
         * that list and recentMessages counts twice. For example, 2 reassurance requests plus 2
         * matching recent messages give 4.
         */
        return AttachmentIndicators(
            responseFrequency = responseFrequency,
            messageLength = messageLength,
            emotionalIntensity = emotionalIntensity,
            initiationRate = initiationRate,
            vulnerabilityLevel = vulnerabilityLevel,
            reassuranceSeeking = reassuranceSeeking,
            distanceKeeping = distanceKeeping
        )
    }
    
    /**
     * 适应性回应策略
     */
    data class ResponseStrategy(
        val warmth: Double,              // 温暖度 0-1
        val availability: Double,        // 可用性 0-1
        val directness: Double,          // 直接程度 0-1
        val reassurance: Double,         // 安抚程度 0-1
        val spaceGiving: Double = 0.5,   // 空间程度 0-1（回避型需要）
        val consistency: Double = 0.8    // 一致性 0-1（混乱型需要）
    )
    
    /**
     * 根据依恋类型调整回应策略
     */
    fun adaptResponseStrategy(style: AttachmentStyle): ResponseStrategy {
        /**
         * Settings depend only on the style, never on the history's numbers, so equal styles
         * always get equal strategies.
         */
        return when (style) {
            AttachmentStyle.SECURE -> ResponseStrategy(
                warmth = 0.7,
                availability = 0.7,
                directness = 0.8,
                reassurance = 0.3,
                spaceGiving = 0.5,
                consistency = 0.8
            )
            
            // Compared with SECURE, every setting rises except directness and spaceGiving.
            AttachmentStyle.ANXIOUS -> ResponseStrategy(
                warmth = 0.9,
                availability = 0.95,  // 高可用性
                directness = 0.6,     // 适度间接
                reassurance = 0.9,    // 高安抚
                spaceGiving = 0.2,    // 低空间
                consistency = 0.95    // 高一致性
            )
            
            // Here, unlike in every other style, directness and spaceGiving are the highest
            // settings and reassurance is the lowest.
            AttachmentStyle.AVOIDANT -> ResponseStrategy(
                warmth = 0.6,         // 适度温暖
                availability = 0.6,   // 保持距离
                directness = 0.9,     // 高度直接
                reassurance = 0.2,    // 低安抚
                spaceGiving = 0.8,    // 高空间
                consistency = 0.8     // 中等一致性
            )
            
            // Shares the top consistency value with ANXIOUS, while warmth and availability lie
            // between the SECURE and ANXIOUS values.
            AttachmentStyle.DISORGANIZED -> ResponseStrategy(
                warmth = 0.75,
                availability = 0.85,
                directness = 0.7,
                reassurance = 0.7,
                spaceGiving = 0.5,
                consistency = 0.95    // 高一致性，稳定性很重要
            )
        }
    }
    
    /**
     * 生成依恋适应提示词
     */
    fun generateAttachmentPrompt(
        style: AttachmentStyle,
        strategy: ResponseStrategy
    ): String {
        // The returned text is chosen by style alone. trimIndent drops the blank first and last
        // lines of each raw string, and the text lines, which start at column zero, keep their
        // layout.
        return when (style) {
            // The when is exhaustive over the enum with no else branch, so a new style constant
            // must get a branch here and in adaptResponseStrategy before the code compiles.
            AttachmentStyle.SECURE -> """
【依恋类型：安全型】
用户是安全型依恋，表现出信任和开放。

回应策略（在保持你角色设定的前提下）：
- 保持真实、直接的交流
- 温暖但不过度
- 可以适度开玩笑
- 不需要频繁确认关系
- 可以有不同意见，正常讨论即可
            """.trimIndent()
            
            AttachmentStyle.ANXIOUS -> """
【依恋类型：焦虑型】
用户是焦虑型依恋，需要更多确认和安全感。

回应策略（在保持你角色设定的前提下）：
- 适当表达关心（但不要过度）
- 如果用户反复确认，耐心回应
- 避免模糊的表达，要明确
- 但你仍然可以有自己的观点，不是什么都顺着用户

⚠️ 重要：用户可能会反复确认，但这不意味着你要放弃自己的立场。
            """.trimIndent()
            
            // The quoted phrases in this text are two of the five distancing phrases counted by
            // calculateIndicators.
            AttachmentStyle.AVOIDANT -> """
【依恋类型：回避型】
用户是回避型依恋，需要个人空间，不喜欢过度亲密。

回应策略（在保持你角色设定的前提下）：
- 给予空间，不要过度热情
- 尊重边界，不要追问私密问题
- 保持适度距离感
- 如果用户说"算了"、"没事"，不要追问
- 你仍然可以表达自己的观点，但要尊重用户的空间
            """.trimIndent()
            
            // Each of the four prompt bodies ends with a line saying the character may keep its
            // own views.
            AttachmentStyle.DISORGANIZED -> """
【依恋类型：混乱型】
用户是混乱型依恋，行为矛盾，需要稳定感。

回应策略（在保持你角色设定的前提下）：
- 保持高度一致性，不要前后矛盾
- 提供稳定感和可预测性
- 温和、耐心地回应
- 不要被用户的矛盾行为影响
- 保持冷静、稳定的存在
- 你可以有自己的观点，但要保持一致性

⚠️ 重要：用户可能会突然疏远或突然亲近，保持稳定，不要跟着波动。
            """.trimIndent()
        }
    }
}
