/*
 * Pulls first-person statements such as "我(不)喜欢…", "我能…" and "我是…" out of text as Belief records.
 * It compares a new belief with earlier ones to find a contradiction, scores that contradiction by
 * time gap and polarity, and turns it into a reply-strategy prompt. Each belief is stamped with a
 * minute-precision time string, which calculateTimeDiff parses back. The instance keeps a rolling
 * list of up to 100 beliefs that callers fill with addBelief and read as a copy with getBeliefs;
 * checkContradiction takes its history as an argument instead.
 */
package com.galrafen.ai.brain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class CognitiveConsistencyChecker {
    
    private val beliefs = mutableListOf<Belief>()
    
    // 矛盾模式
    private val contradictionPatterns = listOf(
        "喜欢" to "不喜欢",
        "爱" to "讨厌",
        "能" to "不能",
        "会" to "不会",
        "是" to "不是"
    )
    
    // 提取观点
    fun extractBeliefs(text: String): List<Belief> {
        // This local list shadows the beliefs field, so extraction never changes the stored
        // history.
        val beliefs = mutableListOf<Belief>()
        
        // 模式: 主语 + (不)?谓词 + 宾语
        val patterns = listOf(
            Pair(
                Regex("我(不)?(喜欢|爱|讨厌|害怕)(.{2,15})"),
                { match: MatchResult ->
                    Belief(
                        subject = "我",
                        predicate = match.groupValues[2],
                        obj = match.groupValues[3].trim(),
                        polarity = if (match.groupValues[1].isNotEmpty()) "negative" else "positive",
                        time = getCurrentTime(),
                        text = match.value
                    )
                }
            ),
            Pair(
                Regex("我(不)?(能|会|可以)(.{2,15})"),
                { match: MatchResult ->
                    Belief(
                        subject = "我",
                        predicate = match.groupValues[2],
                        obj = match.groupValues[3].trim(),
                        polarity = if (match.groupValues[1].isNotEmpty()) "negative" else "positive",
                        time = getCurrentTime(),
                        text = match.value
                    )
                }
            ),
            Pair(
                Regex("我(不)?是(.{2,15})"),
                { match: MatchResult ->
                    Belief(
                        subject = "我",
                        predicate = "是",
                        obj = match.groupValues[2].trim(),
                        polarity = if (match.groupValues[1].isNotEmpty()) "negative" else "positive",
                        time = getCurrentTime(),
                        text = match.value
                    )
                }
            )
        )
        
        for ((pattern, extractor) in patterns) {
            // The capture is greedy up to 15 characters and may run past the statement, e.g.
            // "我喜欢猫。你呢" gives obj "猫。你呢"; a text with several statements yields one belief per
            // match.
            pattern.findAll(text).forEach { match ->
                try {
                    val belief = extractor(match)
                    // The regex already needs 2 characters, but trim can shorten the capture, e.g.
                    // " 猫" becomes "猫" and is dropped.
                    if (belief.obj.length >= 2) {
                        beliefs.add(belief)
                    }
                } catch (e: Exception) {
                    // 忽略提取失败
                }
            }
        }
        
        return beliefs
    }
    
    // 检查矛盾
    fun checkContradiction(newBelief: Belief, historyBeliefs: List<Belief>): Pair<Boolean, ContradictionInfo?> {
        // History is scanned from oldest to newest, and only the first conflicting belief is
        // returned.
        for (oldBelief in historyBeliefs) {
            // 规则1: 同主体 + 相似客体
            if (newBelief.subject == oldBelief.subject &&
                isSimilarObject(newBelief.obj, oldBelief.obj)) {
                
                // 规则2: 谓词矛盾
                if (isContradictoryPredicate(
                    newBelief.predicate, newBelief.polarity,
                    oldBelief.predicate, oldBelief.polarity
                )) {
                    val timeDiff = calculateTimeDiff(newBelief.time, oldBelief.time)
                    return Pair(true, ContradictionInfo(
                        oldBelief, newBelief, 
                        calculateSeverity(timeDiff, newBelief, oldBelief),
                        timeDiff
                    ))
                }
            }
        }
        
        return Pair(false, null)
    }
    
    /**
     * Beyond equality or containment, objects count as similar when their shared characters exceed
     * half of the larger character set, e.g. "吃辣的菜" vs "吃甜的菜" share 3 of 4, 0.75. An empty object
     * is caught by contains, so the division never sees zero.
     */
    private fun isSimilarObject(obj1: String, obj2: String): Boolean {
        if (obj1 == obj2) return true
        if (obj2.contains(obj1) || obj1.contains(obj2)) return true
        
        val words1 = obj1.toSet()
        val words2 = obj2.toSet()
        val intersection = words1.intersect(words2)
        
        return intersection.size.toDouble() / maxOf(words1.size, words2.size) > 0.5
    }
    
    private fun isContradictoryPredicate(
        pred1: String, pol1: String,
        pred2: String, pol2: String
    ): Boolean {
        // A predicate with opposite polarities conflicts, e.g. "我喜欢猫" vs "我不喜欢猫"; a listed
        // opposing pair conflicts only when both polarities are equal, e.g. 爱 vs 讨厌.
        if (pred1 == pred2 && pol1 != pol2) return true
        
        for ((pos, neg) in contradictionPatterns) {
            if ((pred1 == pos && pred2 == neg) || (pred1 == neg && pred2 == pos)) {
                if (pol1 == pol2) return true
            }
        }
        
        return false
    }
    
    private fun calculateTimeDiff(time1: String, time2: String): Double {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val t1 = format.parse(time1)
            val t2 = format.parse(time2)
            // Long division truncates to whole days before conversion, so a 36-hour gap gives 1.0.
            abs(t1!!.time - t2!!.time).div(86400000).toDouble()
        } catch (e: Exception) {
            // A time that cannot be parsed counts as 0 days, which gives the highest time factor.
            0.0
        }
    }
    
    private fun calculateSeverity(timeDiff: Double, newBelief: Belief, oldBelief: Belief): Double {
        val timeFactor = when {
            timeDiff < 7 -> 1.0
            timeDiff < 30 -> 0.5
            else -> 0.3
        }
        
        // Equal polarity only occurs for opposing-pair conflicts, e.g. 爱 vs 讨厌 within a week
        // scores 1.0 × 0.7 = 0.7, while a flipped polarity 10 days apart scores 0.5 × 1.0 = 0.5.
        val polarityFactor = if (newBelief.polarity == oldBelief.polarity) 0.7 else 1.0
        
        return timeFactor * polarityFactor
    }
    
    fun generateResolutionPrompt(info: ContradictionInfo): String {
        val old = info.oldBelief
        val new = info.newBelief
        val days = info.timeDiffDays.toInt()
        
        // The thresholds are strict, so a score of exactly 0.5 falls into the mildest branch.
        return when {
            info.severity > 0.8 -> """
                ⚠️ 检测到严重矛盾：
                - 之前说过：${old.text} (${days}天前)
                - 现在说：${new.text}
                
                建议回复策略：
                1. 承认变化："我之前确实说过${old.obj}，但现在..."
                2. 解释原因："后来我发现..." 或 "经过思考..."
            """.trimIndent()
            
            info.severity > 0.5 -> """
                💭 检测到观点变化：
                - 之前：${old.text} (${days}天前)
                - 现在：${new.text}
                
                建议：可以自然提及"我改变想法了"或"现在想想..."
            """.trimIndent()
            
            else -> """
                ℹ️ 注意到细微差异：
                - 之前：${old.text} (${days}天前)
                - 现在：${new.text}
                
                可能是不同语境，如果用户质疑，可以澄清具体情况。
            """.trimIndent()
        }
    }
    
    fun addBelief(belief: Belief) {
        beliefs.add(belief)
        // Once the list exceeds 100 entries, the oldest one is dropped.
        if (beliefs.size > 100) {
            beliefs.removeAt(0)
        }
    }
    
    fun getBeliefs(): List<Belief> = beliefs.toList()
    
    /**
     * This format must match the one calculateTimeDiff parses, or every gap becomes 0 days.
     */
    private fun getCurrentTime(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    }
}
