/*
 * Builds a LanguageStyle profile from a list of recent user messages, turns a profile into a
 * prompt fragment, and compares two profiles to tell whether the style has shifted. Each profile
 * field comes from its own counting heuristic run over the same list, and no state is kept between
 * calls. Only analyzeLanguageStyle guards against an empty list; the private helpers divide by the
 * message count and rely on that guard. detectResponsePattern recomputes length and formality
 * itself rather than taking them from the profile being built.
 */
package com.galrafen.ai.brain.psychology

/**
 * 镜像神经元系统 (Mirror Neuron System)
 *
 * 心理学依据：镜像神经元是大脑中的一类神经元，当一个人行动或观察他人行动时会被激活。
 * 人类通过镜像神经元系统实现模仿、移情、意图理解等功能。
 *
 * 实现：分析用户的语言风格（句长、表情使用、标点习惯、正式程度、表达强度等），
 * 生成风格参考提示，让 AI 回复时适当参考用户风格，拉近情感距离。
 *
 * 重要：不改变AI的角色设定（名字、性格、角色定位）
 * 只是参考风格特征，不是完全模仿
 */
class MirrorNeuronSystem {

    /**
     * 语言风格特征
     */
    data class LanguageStyle(
        val avgSentenceLength: Double,      // 平均句长（字数）
        val emojiFrequency: Double,         // 表情频率（每条消息平均表情数）
        val punctuationStyle: PunctuationStyle,  // 标点风格
        val formalityLevel: Double,         // 正式程度 0-1：0=非常随意，1=非常正式
        val responsePattern: ResponsePattern,    // 回复模式
        val expressionIntensity: Double     // 表达强度 0-1：0=平淡，1=强烈
    )

    /**
     * 标点风格
     */
    enum class PunctuationStyle {
        ELLIPSIS,      // 省略号型（...）：温和、犹豫
        PERIOD,        // 句号型（。）：正式、理性
        EXCLAMATION,   // 感叹号型（！）：热情、强烈
        MIXED          // 混合型：多样化
    }

    /**
     * 回复模式
     */
    enum class ResponsePattern {
        QUICK_SHORT,   // 快速简短（< 15字）
        THOUGHTFUL,    // 深思熟虑（长篇大论）
        CASUAL,        // 随意自然
        FORMAL         // 正式礼貌
    }

    /**
     * 分析用户语言风格
     *
     * @param messages 最近的用户消息列表
     * @return 语言风格特征
     */
    fun analyzeLanguageStyle(messages: List<String>): LanguageStyle {
        // An empty list gets the fixed defaults, because the averages and ratios below would
        // otherwise divide by zero and produce NaN.
        if (messages.isEmpty()) {
            return getDefaultStyle()
        }

        return LanguageStyle(
            avgSentenceLength = calculateAvgLength(messages),
            emojiFrequency = calculateEmojiFrequency(messages),
            punctuationStyle = detectPunctuationStyle(messages),
            formalityLevel = assessFormality(messages),
            responsePattern = detectResponsePattern(messages),
            expressionIntensity = assessExpressionIntensity(messages)
        )
    }

    /**
     * 计算平均句长
     */
    private fun calculateAvgLength(messages: List<String>): Double {
        // The length of each whole message counts UTF-16 chars, not sentences, so "你好" and "hello"
        // average to 3.5. A character outside the basic plane counts as two.
        return messages.map { it.length }.average()
    }

    /**
     * 计算表情使用频率
     */
    private fun calculateEmojiFrequency(messages: List<String>): Double {
        val totalEmojis = messages.sumOf { countEmojis(it) }
        return totalEmojis.toDouble() / messages.size
    }

    /**
     * 统计消息中的表情数量
     */
    private fun countEmojis(text: String): Int {
        // The pattern is compiled again on every call, and the result is the number of matches
        // found in the text.
        val emojiPattern = Regex("[\uD83D\uDE00-\uD83D\uDE4F\uD83C\uDF00-\uD83D\uDDFF]")
        return emojiPattern.findAll(text).count()
    }

    /**
     * 检测标点习惯
     */
    private fun detectPunctuationStyle(messages: List<String>): PunctuationStyle {
        // Splitting on "..." counts non-overlapping runs, so "好吧...嗯..." splits into 3 parts and
        // counts 2, and "......" also counts 2.
        val ellipsisCount = messages.sumOf { 
            // Counts ellipsis characters and each "..." once.
            it.count { char -> char == '…' } + it.split("...").size - 1
        }
        val periodCount = messages.sumOf { 
            // The dots of a "..." are no periods.
            it.replace("...", "").count { char -> char == '。' || char == '.' }
        }
        val exclamationCount = messages.sumOf { 
            it.count { char -> char == '！' || char == '!' }
        }

        val total = ellipsisCount + periodCount + exclamationCount
        if (total == 0) return PunctuationStyle.MIXED

        // The order of the tests matters. Exclamation needs only a share above 0.4, so 5 of 10
        // wins. With 3 ellipsis, 4 exclamation and 3 period marks, no share passes, since 0.4 is
        // not above 0.4, and the result is MIXED.
        return when {
            ellipsisCount.toDouble() / total > 0.5 -> PunctuationStyle.ELLIPSIS
            exclamationCount.toDouble() / total > 0.4 -> PunctuationStyle.EXCLAMATION
            periodCount.toDouble() / total > 0.5 -> PunctuationStyle.PERIOD
            else -> PunctuationStyle.MIXED
        }
    }

    /**
     * 评估正式程度
     */
    private fun assessFormality(messages: List<String>): Double {
        val formalIndicators = listOf("您", "请", "谢谢", "不好意思", "打扰了")
        val casualIndicators = listOf("哈哈", "嘻嘻", "啊", "呀", "嘛", "啦", "哦", "诶")

        var formalCount = 0
        var casualCount = 0

        for (message in messages) {
            // Each indicator counts at most once per message, however often it appears, so "哈哈哈哈"
            // adds one casual hit.
            formalCount += formalIndicators.count { message.contains(it) }
            casualCount += casualIndicators.count { message.contains(it) }
        }

        val total = formalCount + casualCount
        if (total == 0) return 0.5  // 中等正式度

        // The result is the share of formal hits, from 0 to 1. For example, 1 formal hit against 3
        // casual hits gives 0.25.
        return (formalCount.toDouble() / total)
    }

    /**
     * 检测回复模式
     */
    private fun detectResponsePattern(messages: List<String>): ResponsePattern {
        val avgLength = calculateAvgLength(messages)
        val formalityLevel = assessFormality(messages)

        // Length is tested before formality, so an average of 12 with formality 0.8 is
        // QUICK_SHORT, while an average of 30 with formality 0.4 is CASUAL.
        return when {
            avgLength < 15 -> ResponsePattern.QUICK_SHORT
            formalityLevel > 0.6 -> ResponsePattern.FORMAL
            avgLength > 50 -> ResponsePattern.THOUGHTFUL
            else -> ResponsePattern.CASUAL
        }
    }

    /**
     * 评估表达强度
     */
    private fun assessExpressionIntensity(messages: List<String>): Double {
        val intensityIndicators = listOf(
            "超级", "非常", "特别", "极其", "太", "巨", "爆",
            "！！", "!!!", "？？", "..."
        )

        var intensityCount = 0
        for (message in messages) {
            intensityCount += intensityIndicators.count { message.contains(it) }
        }

        // The score is the average number of indicator hits per message, clipped to 1. For
        // example, 3 hits over 2 messages gives 1.5, which becomes 1.0.
        return (intensityCount.toDouble() / messages.size).coerceIn(0.0, 1.0)
    }

    /**
     * 生成镜像风格指令（添加到系统提示中）
     *
     * 注意：这只是参考，不是强制模仿，AI 保持自己的角色设定和主见
     *
     * @param userStyle 用户的语言风格
     * @return 镜像风格指令字符串（仅供参考）
     */
    fun generateMirrorPrompt(userStyle: LanguageStyle): String {
        // Only length, emoji frequency and formality reach the prompt. The tier tests are strict,
        // so an emoji frequency of exactly 0.5 reads as "偶尔" and a formality of exactly 0.6 reads
        // as "中等".
        return """
【镜像神经元 - 语言风格参考】

用户的语言风格：
- 平均句长：${userStyle.avgSentenceLength.toInt()}字
- 表情使用：${if (userStyle.emojiFrequency > 1.5) "频繁" else if (userStyle.emojiFrequency > 0.5) "适中" else if (userStyle.emojiFrequency > 0) "偶尔" else "不使用"}
- 正式程度：${if (userStyle.formalityLevel > 0.6) "正式" else if (userStyle.formalityLevel > 0.3) "中等" else "随意"}

💡 参考建议（在不改变你角色设定的前提下）：
- 如果用户很正式，你可以稍微正式一点（但保持你的性格）
- 如果用户很随意，你也可以放松一点（但保持你的性格）
- 不要完全模仿用户，保持你自己的特点
- 你的角色设定优先级最高，不要被用户风格覆盖
        """.trimIndent()
    }

    /**
     * 获取默认风格
     */
    private fun getDefaultStyle(): LanguageStyle {
        // These defaults give the middle formality tier and the occasional emoji tier when
        // rendered by generateMirrorPrompt.
        return LanguageStyle(
            avgSentenceLength = 25.0,
            emojiFrequency = 0.5,
            punctuationStyle = PunctuationStyle.MIXED,
            formalityLevel = 0.5,
            responsePattern = ResponsePattern.CASUAL,
            expressionIntensity = 0.5
        )
    }

    /**
     * 判断用户风格是否发生变化
     */
    fun hasStyleChanged(oldStyle: LanguageStyle, newStyle: LanguageStyle): Boolean {
        // Response pattern and expression intensity are not compared. A length change from 20 to
        // 31 is 11, which is above 10, so that alone counts as a change.
        val lengthDiff = kotlin.math.abs(oldStyle.avgSentenceLength - newStyle.avgSentenceLength)
        val emojiDiff = kotlin.math.abs(oldStyle.emojiFrequency - newStyle.emojiFrequency)
        val formalityDiff = kotlin.math.abs(oldStyle.formalityLevel - newStyle.formalityLevel)

        // 任何一个指标变化超过阈值，或标点风格不同，认为风格改变了
        return lengthDiff > 10 || emojiDiff > 0.5 || formalityDiff > 0.3 ||
               oldStyle.punctuationStyle != newStyle.punctuationStyle
    }
}
