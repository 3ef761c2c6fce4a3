/*
 * Classifies a chat message into one of four disclosure depths by counting keyword hits, and keeps
 * a history of paired user and AI depths capped at 50 entries. Callers record each exchange
 * through trackDisclosure, and all the query methods read that same mutable list.
 * shouldDeepenRelationship, getCurrentRelationshipDepth and getDisclosureStats turn the most
 * recent records into averages or flags. generateDisclosurePrompt builds its prompt text from the
 * caller's level and the current relationship depth.
 */
package com.galrafen.ai.brain.psychology

/**
 * 自我暴露深度系统（Self-Disclosure System）
 */
class SelfDisclosureSystem {
    
    /**
     * 自我披露深度等级
     */
    enum class DisclosureLevel(val depth: Int, val description: String) {
        /**
         * The depth numbers 1 to 4 are averaged by the history methods, so changing them shifts
         * every average and threshold.
         */
        SUPERFICIAL(1, "表面"),         // 日常、天气、表面话题
        FACTUAL(2, "事实"),             // 工作、学习、爱好等事实信息
        PERSONAL(3, "个人"),            // 个人想法、感受、价值观
        INTIMATE(4, "亲密")             // 深层脆弱、秘密、深度情感
    }
    
    /**
     * 披露记录
     */
    data class DisclosureRecord(
        val userLevel: DisclosureLevel,
        val aiLevel: DisclosureLevel,
        val timestamp: Long,
        val topic: String = ""
    )
    
    // 披露历史
    private val disclosureHistory = mutableListOf<DisclosureRecord>()
    
    /**
     * 检测用户披露深度
     */
    fun detectDisclosureLevel(message: String): DisclosureLevel {
        // 基于关键词和长度判断
        val indicators = mapOf(
            DisclosureLevel.SUPERFICIAL to listOf("天气", "吃饭", "睡觉", "今天", "昨天", "明天", "早上好", "晚安", "在吗", "干嘛呢"),
            DisclosureLevel.FACTUAL to listOf("工作", "学习", "爱好", "计划", "打算", "准备", "喜欢", "讨厌", "想要", "需要", "正在"),
            DisclosureLevel.PERSONAL to listOf("感觉", "想法", "认为", "觉得", "希望", "梦想", "担心", "期待", "相信", "怀疑", "困惑", "迷茫"),
            DisclosureLevel.INTIMATE to listOf("害怕", "脆弱", "秘密", "后悔", "羞愧", "孤独", "无助", "绝望", "痛苦", "伤心", "失望", "自卑", "不敢", "不配", "失败", "放弃")
        )
        
        // 计算每个层次的匹配度
        val scores = indicators.mapValues { (_, keywords) ->
            keywords.count { message.contains(it) }
        }
        
        // 找到匹配度最高的层次
        val bestMatch = scores.filter { it.value > 0 }.maxByOrNull { it.value }?.key
        
        // 如果都没有匹配，根据长度判断
        if (bestMatch == null) {
            // This path runs only when no keyword matched at any level.
            return when {
                // Length is checked before the question mark, so a short question such as "你好吗？"
                // (4 chars) stays SUPERFICIAL, while a question of ten or more chars becomes
                // FACTUAL.
                message.length < 10 -> DisclosureLevel.SUPERFICIAL
                message.contains("？") || message.contains("?") -> DisclosureLevel.FACTUAL
                else -> DisclosureLevel.SUPERFICIAL
            }
        }
        
        /**
         * Each keyword counts at most once, however often it repeats. On a tie, maxByOrNull keeps
         * the first entry in mapOf insertion order, so the shallower level wins: "今天工作" scores 1
         * and 1 and returns SUPERFICIAL.
         */
        return bestMatch
    }
    
    /**
     * 生成匹配深度的回应示例
     */
    fun generateMatchingUnderstandingExample(level: DisclosureLevel): String {
        // Returns fixed sample replies for the given level and does not read the history.
        return when (level) {
            DisclosureLevel.SUPERFICIAL -> {
                "示例回应（表面层次）：\n" +
                "- \"嗯嗯，确实\"\n" +
                "- \"哈哈，是的\"\n" +
                "- \"我也这么觉得\""
            }
            DisclosureLevel.FACTUAL -> {
                "示例回应（事实层次）：\n" +
                "- \"听起来挺有意思的\"\n" +
                "- \"我能理解你的想法\"\n" +
                "- \"这个我懂\""
            }
            DisclosureLevel.PERSONAL -> {
                "示例回应（个人层次）：\n" +
                "- \"我能理解你的感受\"\n" +
                "- \"这种想法很正常\"\n" +
                "- \"我懂你的意思\""
            }
            DisclosureLevel.INTIMATE -> {
                "示例回应（亲密层次）：\n" +
                "- \"谢谢你愿意和我分享这些\"\n" +
                "- \"我能感受到你的感受\"\n" +
                "- \"你不是一个人\""
            }
        }
    }
    
    /**
     * 记录自我披露
     */
    fun trackDisclosure(
        userLevel: DisclosureLevel,
        aiLevel: DisclosureLevel,
        topic: String = ""
    ) {
        // The timestamp is wall-clock time taken when the record is added.
        disclosureHistory.add(
            DisclosureRecord(
                userLevel = userLevel,
                aiLevel = aiLevel,
                timestamp = System.currentTimeMillis(),
                topic = topic
            )
        )
        
        // 只保留最近50个记录
        if (disclosureHistory.size > 50) {
            // One record is added per call, so dropping the oldest single entry keeps the list at
            // no more than 50.
            disclosureHistory.removeAt(0)
        }
    }
    
    /**
     * 判断是否应该加深关系
     */
    fun shouldDeepenRelationship(): Boolean {
        // Returns false until at least 10 exchanges are recorded.
        if (disclosureHistory.size < 10) return false
        
        val recentDisclosures = disclosureHistory.takeLast(10)
        
        // 计算最近10次的平均披露深度
        val avgUserDepth = recentDisclosures.map { it.userLevel.depth }.average()
        // Example: user depths averaging 3.0 against an AI average of 2.4 gives 3.0 > 2.9, so the
        // result is true.
        val avgAiDepth = recentDisclosures.map { it.aiLevel.depth }.average()
        
        // 如果用户披露深度明显高于AI，说明应该加深关系
        return avgUserDepth > avgAiDepth + 0.5
    }
    
    /**
     * 获取当前关系深度
     */
    fun getCurrentRelationshipDepth(): Double {
        // With no history, the result is 1.0, the SUPERFICIAL depth.
        if (disclosureHistory.isEmpty()) return 1.0
        
        // takeLast gives fewer than 20 records when the history is shorter.
        val recentDisclosures = disclosureHistory.takeLast(20)
        
        // 取每条记录中双方较深的一方，再求平均
        return recentDisclosures.map { 
            // A (PERSONAL, SUPERFICIAL) record contributes 3, so the result always lies between
            // 1.0 and 4.0.
            maxOf(it.userLevel.depth, it.aiLevel.depth) 
        }.average()
    }
    
    /**
     * 生成自我暴露深度提示
     */
    fun generateDisclosurePrompt(userLevel: DisclosureLevel): String {
        val relationshipDepth = getCurrentRelationshipDepth()
        
        val strategy = when (userLevel) {
            DisclosureLevel.SUPERFICIAL -> "- 用户在表面层次交流（日常、天气）\n- 保持轻松、简短的回应\n- 不要突然深入"
            DisclosureLevel.FACTUAL -> "- 用户在分享事实信息（工作、爱好）\n- 表现出理解和兴趣\n- 可以适当分享相关想法"
            DisclosureLevel.PERSONAL -> "- 用户在分享个人想法和感受\n- 表现出深度理解\n- 不要只是简单回应\"嗯嗯\"\n- 但也不要强行分享你的\"内心\""
            DisclosureLevel.INTIMATE -> "- 用户在分享深层脆弱和秘密\n- 这是极大的信任，要珍惜\n- 表现出深度共鸣和理解\n- 让用户感觉被理解，不孤单\n- 不要说教，只需要陪伴"
        }
        
        // The template lines start at column 0, so trimIndent only drops the leading and trailing
        // blank lines.
        return """
【理解深度匹配】
用户表露深度：${userLevel.description}（${userLevel.depth}/4）
当前关系深度：${String.format("%.1f", relationshipDepth)}/4

回应策略：
$strategy

💡 核心：匹配用户的深度，但不要刻意"套近乎"或强行分享AI的"内心"。
        """.trimIndent()
    }
    
    /**
     * 获取自我披露统计
     */
    fun getDisclosureStats(): DisclosureStats {
        // The empty case reports 0.0 averages, unlike the 1.0 default in
        // getCurrentRelationshipDepth.
        if (disclosureHistory.isEmpty()) {
            return DisclosureStats(
                totalCount = 0,
                avgUserDepth = 0.0,
                avgAiDepth = 0.0,
                intimateCount = 0
            )
        }
        
        val recentDisclosures = disclosureHistory.takeLast(20)
        
        // totalCount covers the whole capped history of up to 50 records, while the averages and
        // the intimate count use only the last 20.
        return DisclosureStats(
            totalCount = disclosureHistory.size,
            avgUserDepth = recentDisclosures.map { it.userLevel.depth }.average(),
            avgAiDepth = recentDisclosures.map { it.aiLevel.depth }.average(),
            intimateCount = recentDisclosures.count { 
                it.userLevel == DisclosureLevel.INTIMATE 
            }
        )
    }
    
    /**
     * 自我披露统计
     */
    data class DisclosureStats(
        val totalCount: Int,
        val avgUserDepth: Double,
        val avgAiDepth: Double,
        val intimateCount: Int
    )
}
