/*
 * Scores a text against seven keyword lists, turns hit counts into shares, derives complex
 * emotions and a PAD value weighted by those shares, and names the dominant emotion. Two helpers
 * turn PAD values into Chinese phrases: one describes a single state, the other compares two
 * states. No state changes after construction.
 */
package com.galrafen.ai.brain

/**
 * 文本情绪分析：关键词匹配 → 基础情绪、复合情绪与PAD预测
 */
class EmotionAnalyzer {

    private val basicEmotions = mapOf(
        "happy" to EmotionData(listOf("开心", "高兴", "快乐", "哈哈", "太好了", "喜欢", "幸福", "成功"), PADValue(0.7, 0.5, 0.3)),
        "sad" to EmotionData(listOf("难过", "伤心", "哭", "失望", "遗憾", "孤独", "寂寞", "郁闷"), PADValue(-0.6, -0.3, -0.4)),
        "angry" to EmotionData(listOf("生气", "愤怒", "讨厌", "烦", "气死", "可恶"), PADValue(-0.6, 0.7, 0.4)),
        "anxious" to EmotionData(listOf("担心", "害怕", "紧张", "焦虑", "不安", "压力"), PADValue(-0.5, 0.6, -0.5)),
        "surprise" to EmotionData(listOf("惊讶", "没想到", "居然", "竟然", "天哪", "哇"), PADValue(0.2, 0.7, 0.0)),
        "tired" to EmotionData(listOf("累", "困", "疲惫", "没劲", "好乏"), PADValue(-0.3, -0.6, -0.2)),
        "calm" to EmotionData(listOf("平静", "放松", "安心", "舒服", "还行"), PADValue(0.3, -0.4, 0.1))
    )

    // 复合情绪：所有组成情绪的得分都达到阈值时成立
    private val complexEmotions = mapOf(
        "love" to ComplexEmotion(listOf("happy", "calm"), 0.2),
        "playful" to ComplexEmotion(listOf("happy", "surprise"), 0.2),
        "frustrated" to ComplexEmotion(listOf("angry", "sad"), 0.2)
    )

    fun analyzeText(text: String): EmotionResult {
        // Counts how many of an emotion's keywords appear at all, not how often each repeats. For
        // example, "哈哈太好了" gives happy 2 and every other emotion 0.
        val counts = basicEmotions.mapValues { (_, data) -> data.keywords.count { text.contains(it) }.toDouble() }
        val total = counts.values.sum()
        // With no hits at all, every count is 0, no complex emotion is returned, PAD is zero, and
        // the dominant emotion is "neutral" with intensity 0.
        if (total == 0.0) {
            return EmotionResult(counts, emptyMap(), PADValue(0.0, 0.0, 0.0), "neutral", 0.0)
        }

        // 得分为各情绪命中数占总命中数的比例，PAD按得分加权平均
        val scores = counts.mapValues { it.value / total }
        // A complex emotion's strength is its weakest component's share. For example, happy 2 and
        // calm 1 give shares 0.667 and 0.333, so love is 0.333. Playful is 0 because surprise has
        // no hits, and the filter drops it.
        val complex = complexEmotions.mapValues { (_, ce) ->
            if (ce.primary.all { (scores[it] ?: 0.0) >= ce.threshold }) ce.primary.minOf { scores[it] ?: 0.0 } else 0.0
        }.filterValues { it > 0.0 }

        // Shares sum to 1, so each axis is a weighted average. In the example above, pleasure is
        // 0.667*0.7 + 0.333*0.3 ≈ 0.567.
        val pad = PADValue(
            scores.entries.sumOf { it.value * basicEmotions.getValue(it.key).pad.pleasure },
            scores.entries.sumOf { it.value * basicEmotions.getValue(it.key).pad.arousal },
            scores.entries.sumOf { it.value * basicEmotions.getValue(it.key).pad.dominance }
        )
        // scores always has one entry per basic emotion here, so it is never empty. On a tie,
        // maxByOrNull keeps the entry that comes first in basicEmotions order.
        val dominant = scores.maxByOrNull { it.value }!!
        return EmotionResult(scores, complex, pad, dominant.key, dominant.value)
    }

    fun padToNaturalLanguage(pad: PADValue, context: String): String {
        val parts = mutableListOf<String>()
        // Pleasure always adds exactly one phrase. For example, 0.567 falls in (0.2, 0.6] and
        // gives "心情不错".
        parts.add(when {
            pad.pleasure > 0.6 -> "非常开心"
            pad.pleasure > 0.2 -> "心情不错"
            pad.pleasure >= -0.2 -> "心情平静"
            pad.pleasure >= -0.6 -> "有些低落"
            else -> "非常难过"
        })
        // Arousal within [-0.2, 0.2] and dominance within [-0.5, 0.5] add no phrase.
        when {
            pad.arousal > 0.6 -> parts.add("情绪很激动")
            pad.arousal > 0.2 -> parts.add("挺有精神")
            pad.arousal < -0.6 -> parts.add("很疲惫")
            pad.arousal < -0.2 -> parts.add("有点累")
        }
        when {
            pad.dominance > 0.5 -> parts.add("很有主见")
            pad.dominance < -0.5 -> parts.add("有点不知所措")
        }
        // The context is joined directly to the phrases, with no separator.
        return context + parts.joinToString("，")
    }

    /**
     * Dominance is ignored. A change of exactly ±0.2 counts, so pleasure moving from 0.1 to 0.35
     * (dp ≈ 0.25) gives "变得开心了一些".
     */
    fun describeEmotionChange(from: PADValue, to: PADValue): String {
        val dp = to.pleasure - from.pleasure
        val da = to.arousal - from.arousal
        val parts = mutableListOf<String>()
        if (dp >= 0.2) parts.add("变得开心了一些")
        if (dp <= -0.2) parts.add("变得低落了一些")
        if (da >= 0.2) parts.add("更有精神了")
        if (da <= -0.2) parts.add("平静下来了")
        return if (parts.isEmpty()) "情绪没有太大变化" else parts.joinToString("，")
    }
}
