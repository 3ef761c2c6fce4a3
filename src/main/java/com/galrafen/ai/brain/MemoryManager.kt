/*
 * Builds prompt text from a user's stored long-term memory and current PAD emotion, and extracts
 * and scores new facts from each exchange. Recall by mood runs through calculateEmotionSimilarity,
 * which findSimilarEmotionMemories uses to rank stored events; buildMemoryContext places the best
 * of those among sections for profile, topics, events, relationship history and summaries.
 * extractKeyInformation pulls a name, preferences, topics and one emotional event from a message
 * pair using fixed regexes and keyword tables. calculateImportance scores an event type and raises
 * it for strong emotion. estimateTokens gives a rough token count that shouldCompress compares
 * against a budget. The class holds no mutable state, so its methods can be called in any order.
 */
package com.galrafen.ai.brain

import kotlin.math.pow
import kotlin.math.sqrt

class MemoryManager(private val maxTokens: Int = 3000) {
    
    /**
     * Integer truncation of 65% of maxTokens: the default 3000 gives 1950.
     */
    private val safeThreshold = (maxTokens * 0.65).toInt()
    private val compressTarget = (maxTokens * 0.4).toInt()
    
    /**
     * Looked up by calculateImportance; an event type missing from this map scores 3, the same as
     * "normal".
     */
    private val importanceWeights = mapOf(
        "profile" to 10,
        "preference" to 8,
        "event" to 9,
        "emotional_event" to 7,
        "milestone" to 9,
        "user_info" to 10,
        "normal" to 3
    )
    
    private val emotionThresholds = mapOf(
        "extreme_happiness" to mapOf("pleasure" to 0.7, "arousal" to 0.6),
        "extreme_sadness" to mapOf("pleasure" to -0.7, "arousal" to -0.3),
        "extreme_anger" to mapOf("pleasure" to -0.6, "arousal" to 0.7, "dominance" to 0.5),
        "burnout" to mapOf("arousal" to 0.8),
        "depression" to mapOf("pleasure" to -0.5, "arousal" to -0.4)
    )
    
    /**
     * Straight-line distance between the two pleasure, arousal and dominance points, rescaled so
     * that equal points give 1.0. sqrt(12) is the distance between opposite corners of a cube with
     * sides of 2, so for components in -1..1 the result already lies in 0..1, and coerceIn clamps
     * anything outside. Example: a difference of 1 in pleasure only gives distance 1 and
     * similarity 1 - 1/3.464 ≈ 0.71.
     */
    fun calculateEmotionSimilarity(currentPad: PADValue, memoryPad: PADValue): Double {
        val pDiff = (currentPad.pleasure - memoryPad.pleasure).pow(2)
        val aDiff = (currentPad.arousal - memoryPad.arousal).pow(2)
        val dDiff = (currentPad.dominance - memoryPad.dominance).pow(2)
        
        val distance = sqrt(pDiff + aDiff + dDiff)
        val maxDistance = sqrt(12.0)
        
        val similarity = 1 - (distance / maxDistance)
        return similarity.coerceIn(0.0, 1.0)
    }
    
    /**
     * Events without a padSnapshot are skipped. Emotional events are added before important ones.
     * The sort is stable, so equal scores keep that order, and only the top five are returned.
     */
    fun findSimilarEmotionMemories(
        currentPad: PADValue,
        longTermMemory: LongTermMemory,
        threshold: Double = 0.75
    ): List<SimilarMemory> {
        val similarMemories = mutableListOf<SimilarMemory>()
        
        for (event in longTermMemory.emotionalEvents) {
            val memoryPad = event.padSnapshot
            if (memoryPad != null) {
                val similarity = calculateEmotionSimilarity(currentPad, memoryPad)
                if (similarity >= threshold) {
                    similarMemories.add(SimilarMemory(event, similarity, "emotional_event"))
                }
            }
        }
        
        for (event in longTermMemory.importantEvents) {
            val memoryPad = event.padSnapshot
            if (memoryPad != null) {
                val similarity = calculateEmotionSimilarity(currentPad, memoryPad)
                if (similarity >= threshold) {
                    similarMemories.add(SimilarMemory(event, similarity, "important_event"))
                }
            }
        }
        
        return similarMemories.sortedByDescending { it.similarity }.take(5)
    }
    
    /**
     * Checks run in a fixed order and the first match wins. The sadness test needs arousal below
     * -0.3 and the anger test needs it above 0.7, so those two cannot both match.
     */
    fun detectExtremeEmotion(padState: PADValue, history: List<PADValue>? = null): ExtremeEmotionResult {
        val p = padState.pleasure
        val a = padState.arousal
        val d = padState.dominance
        
        // Intensity is the mean of pleasure and arousal capped at 1. For example, p 0.8 and a 0.9
        // give 0.85.
        if (p > 0.7 && a > 0.6) {
            return ExtremeEmotionResult("extreme_happiness", minOf(1.0, (p + a) / 2), "情绪高涨,可以更活泼表达")
        }
        
        if (p < -0.7 && a < -0.3) {
            return ExtremeEmotionResult("extreme_sadness", minOf(1.0, kotlin.math.abs(p)), "深度共情,提供情绪支持,不要说教")
        }
        
        if (p < -0.6 && a > 0.7 && d > 0.5) {
            return ExtremeEmotionResult("extreme_anger", minOf(1.0, (kotlin.math.abs(p) + a) / 2), "情绪激动,需要冷静,可以适度辩护但不要对抗")
        }
        
        // Burnout needs a history in which at least two of the last three entries have |arousal|
        // above 0.7. A null history, or one with fewer than two entries, can never produce it.
        if (kotlin.math.abs(a) > 0.8 && history != null) {
            val recent = history.takeLast(3)
            val highArousalCount = recent.count { kotlin.math.abs(it.arousal) > 0.7 }
            if (highArousalCount >= 2) {
                return ExtremeEmotionResult("burnout", kotlin.math.abs(a), "建议换个轻松话题,避免继续刺激")
            }
        }
        
        // This is reached only when none of the earlier states matched. Low energy here means
        // |arousal| under 0.3, together with pleasure below -0.5.
        if (p < -0.5 && kotlin.math.abs(a) < 0.3) {
            return ExtremeEmotionResult("depression", kotlin.math.abs(p), "低能量状态,回复可以简短,陪伴即可")
        }
        
        return ExtremeEmotionResult("normal", 0.0, null)
    }
    
    /**
     * Sections are appended in a fixed order: profile, mood-matched memories, topics, important
     * events, emotional events, relationship history, older summaries, then the recent summary.
     * Headers start with "\n", so joining the parts with "\n" leaves a blank line before each
     * section. A section whose source is empty is left out, except the profile header, which
     * appears whenever a profile exists.
     */
    fun buildMemoryContext(
        longTermMemory: LongTermMemory,
        recentSummary: String = "",
        currentPad: PADValue? = null
    ): String {
        val contextParts = mutableListOf<String>()
        
        val profile = longTermMemory.userProfile
        if (profile != null) {
            contextParts.add("【你记住的用户信息】")
            profile.name?.let { contextParts.add("- 姓名：$it") }
            profile.birthday?.let { contextParts.add("- 生日：$it") }
            profile.occupation?.let { contextParts.add("- 职业：$it") }
            
            if (profile.profileNotes.isNotEmpty()) {
                contextParts.add("\n基本信息：")
                // takeLast keeps the last five notes in list order, and sortedByDescending below
                // keeps the ten preferences with the highest importance.
                for (note in profile.profileNotes.takeLast(5)) {
                    contextParts.add("• $note")
                }
            }
            
            if (profile.preferences.isNotEmpty()) {
                contextParts.add("\n喜好偏好：")
                val topPrefs = profile.preferences.sortedByDescending { it.importance }.take(10)
                for (pref in topPrefs) {
                    contextParts.add("• ${pref.content}")
                }
            }
        }
        
        if (currentPad != null) {
            // Uses 0.70, looser than the default 0.75, and shows at most three of the up to five
            // results.
            val similarMemories = findSimilarEmotionMemories(currentPad, longTermMemory, 0.70)
            if (similarMemories.isNotEmpty()) {
                contextParts.add("\n【💭 类似心情下的往事】")
                contextParts.add("(你的当前情绪让你想起了这些...)")
                for (memData in similarMemories.take(3)) {
                    val memory = memData.memory
                    val similarity = memData.similarity
                    // Keeps only the text before the first space. split always returns at least
                    // one element, so a time with no space is shown whole.
                    val timeStr = memory.time.split(" ").firstOrNull() ?: ""
                    val eventText = memory.content
                    // For example, a similarity of 0.85 gets ⚡, and exactly 0.90 also gets ⚡
                    // because the test is strict.
                    val emoji = when {
                        similarity > 0.90 -> "🔥"
                        similarity > 0.80 -> "⚡"
                        else -> "✨"
                    }
                    contextParts.add("$emoji $timeStr: $eventText")
                }
            }
        }
        
        if (longTermMemory.discussedTopics.isNotEmpty()) {
            val topics = longTermMemory.discussedTopics.take(10)
            contextParts.add("\n【你们讨论过的话题】${topics.joinToString(", ")}")
        }
        
        if (longTermMemory.importantEvents.isNotEmpty()) {
            contextParts.add("\n【重要的共同回忆】")
            // Prefers events with importance 7 or above and takes the first five in list order.
            // The first five of all events are used only when none qualify.
            val highImportance = longTermMemory.importantEvents.filter { it.importance >= 7 }
            val selected = if (highImportance.isNotEmpty()) {
                highImportance.take(5)
            } else {
                longTermMemory.importantEvents.take(5)
            }
            for (event in selected) {
                val timeStr = event.time.split(" ").firstOrNull() ?: ""
                contextParts.add("- $timeStr: ${event.content}")
            }
        }
        
        // Uses a lower cut of 6 and takes the last three rather than the first.
        val highEmotionEvents = longTermMemory.emotionalEvents.filter { it.importance >= 6 }
        if (highEmotionEvents.isNotEmpty()) {
            contextParts.add("\n【情感记忆】")
            for (event in highEmotionEvents.takeLast(3)) {
                val timeStr = event.time.split(" ").firstOrNull() ?: ""
                contextParts.add("- $timeStr: ${event.content}")
            }
        }
        
        if (longTermMemory.relationshipHistory.isNotEmpty()) {
            contextParts.add("\n【我们之间的关系历程】")
            for (it in longTermMemory.relationshipHistory.takeLast(3)) {
                contextParts.add("- $it")
            }
        }
        
        if (longTermMemory.longTermSummaries.isNotEmpty()) {
            contextParts.add("\n【更早的对话回顾】")
            for (it in longTermMemory.longTermSummaries.takeLast(3)) {
                contextParts.add("• $it")
            }
        }
        
        if (recentSummary.isNotEmpty()) {
            contextParts.add("\n【最近对话】\n$recentSummary")
        }
        
        return contextParts.joinToString("\n")
    }
    
    fun estimateTokens(text: String): Int {
        // Only the basic CJK ideograph block is matched. Other CJK characters fall into
        // otherCount.
        val chinesePattern = Regex("[\u4e00-\u9fff]")
        val chineseCount = chinesePattern.findAll(text).count()
        val englishPattern = Regex("\\b[a-zA-Z]+\\b")
        val englishMatches = englishPattern.findAll(text).toList()
        val englishCount = englishMatches.size
        val otherCount = text.length - chineseCount - englishMatches.sumOf { it.value.length }
        // Chinese characters count as 1/1.5 token each. otherCount / 3 is integer division.
        // Example: "你好 hi" has 2 Chinese, 1 word and 1 other, giving 1.33 + 1 + 0 = 2.
        return ((chineseCount / 1.5) + englishCount + (otherCount / 3)).toInt()
    }
    
    /**
     * The test is strict: with the default budget, 1950 returns false and 1951 returns true.
     */
    fun shouldCompress(currentTokens: Int): Boolean = currentTokens > safeThreshold
    
    /**
     * Names and preferences are read from the user message only. Topic and emotion keywords are
     * matched against the message and the AI response together.
     */
    fun extractKeyInformation(message: String, aiResponse: String): ExtractedInfo {
        val extracted = ExtractedInfo()
        val combinedText = "$message $aiResponse"
        
        val namePatterns = listOf(
            Regex("(?:我是|我叫|叫我)(?!(?:说|如果|想|要|觉得|认为))(.{2,6})(?=$|[，。！？])"),
            Regex("我的名字[是叫](.{2,6})(?=$|[，。！？])"),
            Regex("你可以叫我(.{2,6})(?=$|[，。！？])")
        )
        // Each pattern is tried in turn, so when several match, the last one overwrites userName.
        // The capture must be 2–6 characters followed by the end or Chinese punctuation. For
        // example, "我叫阿杰。" yields 阿杰.
        for (pattern in namePatterns) {
            val match = pattern.find(message)
            if (match != null) {
                val name = match.groupValues[1].trim()
                val stopNames = setOf("小明", "小红", "什么", "谁", "你", "我", "他", "她", "它")
                if (name !in stopNames && name.length >= 2) {
                    extracted.userName = name
                }
            }
        }
        
        // 害怕 is recorded as a dislike. 我不喜欢 is not caught by the 喜欢 pattern, because 不 breaks the
        // match at 我. Repeated mentions add duplicate entries, since nothing here removes them.
        val preferencePatterns = listOf(
            "我[很]?喜欢([^,，。！？]{2,20})" to "like",
            "我[很]?爱([^,，。！？]{2,20})" to "like",
            "我[很]?讨厌([^,，。！？]{2,20})" to "dislike",
            "我[很]?不喜欢([^,，。！？]{2,20})" to "dislike",
            "我[很]?害怕([^,，。！？]{2,20})" to "dislike"
        )
        for ((pattern, sentiment) in preferencePatterns) {
            for (match in Regex(pattern).findAll(message)) {
                var pref = match.groupValues[1].trim()
                // The capture ends at the first comma or sentence mark. This strips particles
                // anywhere in it, and the length check runs after stripping.
                pref = pref.replace(Regex("[的了吗呢啊,，。！？]"), "")
                if (pref.length >= 2 && pref !in setOf("什么", "谁", "哪个")) {
                    val prefText = if (sentiment == "like") "喜欢$pref" else "不喜欢$pref"
                    extracted.preferences.add(prefText)
                }
            }
        }
        
        val topicKeywords = mapOf(
            "工作" to listOf("工作", "上班", "加班", "同事", "老板", "项目", "公司"),
            "学习" to listOf("学习", "考试", "作业", "课程", "老师", "学校"),
            "感情" to listOf("喜欢", "爱", "恋爱", "男朋友", "女朋友", "分手", "表白"),
            "家庭" to listOf("爸爸", "妈妈", "父母", "家人", "兄弟", "姐妹"),
            "健康" to listOf("生病", "医院", "身体", "健康", "难受", "疼"),
            "美食" to listOf("好吃", "美食", "餐厅", "做饭", "菜", "饭"),
            "娱乐" to listOf("电影", "游戏", "音乐", "看剧", "综艺", "动漫")
        )
        // Every topic with a keyword hit is added in map order. Because 喜欢 and 爱 are 感情 keywords,
        // any stated like also tags that topic.
        for ((topic, keywords) in topicKeywords) {
            if (keywords.any { combinedText.contains(it) }) {
                extracted.topics.add(topic)
            }
        }
        
        val emotionalKeywords = mapOf(
            "开心" to listOf("开心", "高兴", "快乐", "幸福", "兴奋"),
            "难过" to listOf("难过", "伤心", "痛苦", "悲伤", "失落"),
            "生气" to listOf("生气", "愤怒", "气愤", "恼火"),
            "焦虑" to listOf("焦虑", "担心", "紧张", "害怕", "不安"),
            "感动" to listOf("感动", "温暖", "暖心", "感激")
        )
        // The break records at most one emotion, the first in map order with a hit. 开心 and 感动 get
        // importance 6 and the others 7. The description is the user message cut to 50 characters
        // plus "...".
        for ((emotion, keywords) in emotionalKeywords) {
            if (keywords.any { combinedText.contains(it) }) {
                val eventDesc = if (message.length > 50) message.take(50) + "..." else message
                extracted.emotionalEvents.add(
                    EmotionalEventInfo("[$emotion] $eventDesc", emotion, if (emotion in listOf("开心", "感动")) 6 else 7)
                )
                break
            }
        }
        
        return extracted
    }
    
    /**
     * The +2 boost needs both |arousal| above 0.7 and |pleasure| above 0.5, and it is capped at
     * 10. For example, "preference" with a 0.8 and p -0.6 gives 10, and "profile" stays at 10.
     */
    fun calculateImportance(eventType: String, padState: PADValue): Int {
        var baseImportance = importanceWeights[eventType] ?: 3
        val arousal = kotlin.math.abs(padState.arousal)
        val pleasure = padState.pleasure
        if (arousal > 0.7 && kotlin.math.abs(pleasure) > 0.5) {
            baseImportance = minOf(10, baseImportance + 2)
        }
        return baseImportance
    }
}
