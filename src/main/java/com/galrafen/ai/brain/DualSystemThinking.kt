/*
 * Sorts user input into either a canned instant reply or a hand-off to the AI, with no network
 * call of its own. process runs four checks in a fixed order and returns at the first hit: an
 * exact lookup of the whole input in fastRules, a substring scan of emotionPatterns keywords, a
 * substring scan of slowThinkingTriggers, and then a default. Only the first check sets useFast to
 * true and supplies a response. Every later outcome has a null response and differs only in
 * confidence and reason.
 */
package com.galrafen.ai.brain

import kotlin.random.Random

/**
 * 双系统思维模型：
 * - System 1（快速系统）：无API调用，适合问候、常见回应、简单情感反馈
 * - System 2（慢速系统）：需要AI介入，用于复杂推理、创造性回应、分析
 */
class DualSystemThinking {

    /**
     * A key matches only when it equals the whole input, with no trimming, so an input such as
     * "你好!" falls through to the later checks.
     */
    private val fastRules = mapOf(
        "你好" to listOf("你好~", "嗨~", "Hi~"),
        "再见" to listOf("拜拜~", "再见~"),
        "谢谢" to listOf("不客气~", "嘻嘻"),
        "晚安" to listOf("晚安~", "好梦~"),
        "早安" to listOf("早安~", "早~")
    )

    private val emotionPatterns = mapOf(
        "夸奖" to EmotionPattern(
            keywords = listOf("棒", "厉害", "优秀", "聪明", "可爱", "好看", "漂亮"),
            emptyList(),
            false
        ),
        "安慰" to EmotionPattern(
            keywords = listOf("难过", "伤心", "痛苦", "不开心", "烦恼", "郁闷"),
            emptyList(),
            false
        )
    )

    /**
     * Any substring match counts, but this list is checked only after the emotion keywords, so
     * "为什么我很难过" yields emotion_安慰, not complex_query.
     */
    private val slowThinkingTriggers = listOf(
        "为什么", "怎么办", "如何", "解释", "分析", "建议", "帮我", "教我", "复杂", "详细"
    )

    /**
     * 处理用户输入，根据复杂度决定快速or慢速系统
     */
    fun process(userInput: String): ThinkingResult {
        // 1. 检查完全匹配的快速规则（无API调用）
        fastRules[userInput]?.let { responses ->
            return ThinkingResult(
                useFast = true,
                response = responses.random(Random.Default),
                confidence = 1.0,
                reason = "exact_match"
            )
        }

        // 2. 检查情感模式匹配（无API调用）
        for ((emotion, pattern) in emotionPatterns) {
            // mapOf keeps insertion order, so 夸奖 is tested before 安慰. For example, "你好棒我很难过"
            // returns emotion_夸奖 with confidence 0.8 and no reply.
            if (pattern.keywords.any { userInput.contains(it) }) {
                return ThinkingResult(
                    useFast = false,
                    response = null,
                    confidence = 0.8,
                    reason = "emotion_$emotion"
                )
            }
        }

        // 3. 检查是否需要慢速思考
        val needsSlowThinking = slowThinkingTriggers.any { userInput.contains(it) }
        // Differs from the default result only in reason. Both defer to the AI with confidence
        // 0.0.
        if (needsSlowThinking) {
            return ThinkingResult(
                useFast = false,
                response = null,
                confidence = 0.0,
                reason = "complex_query"
            )
        }

        // 4. 默认：常规对话，让AI处理
        return ThinkingResult(
            useFast = false,
            response = null,
            confidence = 0.0,
            reason = "normal_conversation"
        )
    }

    fun addFastRule(pattern: String, responses: List<String>) {}
}
