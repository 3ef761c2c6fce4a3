/*
 * Sorts a user message into one of four support types by substring matching against fixed keyword
 * lists, and builds a text prompt describing how to respond. generateSupportPrompt combines the
 * pieces: identifySupportNeeds picks a single primary type, and detectMultipleSupportNeeds
 * collects every matching type. suggestSupportOrder ranks those matches, and
 * generateSupportExample supplies canned phrasing for the primary type. Instance state is only
 * supportHistory, filled by recordSupport and read by getMostEffectiveSupportType and
 * getSupportStats, so the history-based hint appears only after recordSupport has been called on
 * the same instance.
 */
package com.galrafen.ai.brain.psychology

/**
 * 社会支持系统
 *
 * 核心理论：
 * - 工具性支持：实际帮助、提供资源（"我帮你做"）
 * - 信息性支持：建议、指导、经验分享（"我告诉你怎么做"）
 * - 情感性支持：关心、同情、安慰（"我陪着你"）
 * - 评价性支持：正面评价、肯定反馈（"你做得很好"）
 */
class SocialSupportSystem {

    /**
     * 支持类型
     */
    enum class SupportType {
        EMOTIONAL,      // 情感性：关心、安慰、共情
        INFORMATIONAL,  // 信息性：建议、指导、方法
        INSTRUMENTAL,   // 工具性：实际帮助、行动
        APPRAISAL       // 评价性：肯定、鼓励、认可
    }

    /**
     * 支持记录
     */
    data class SupportRecord(
        val type: SupportType,
        val timestamp: Long,
        val userSatisfaction: Double = 0.5
    )

    /**
     * Holds at most 50 records in insertion order, oldest first; recordSupport enforces the cap.
     */
    private val supportHistory = mutableListOf<SupportRecord>()

    /**
     * 识别用户当前需要的支持类型
     */
    fun identifySupportNeeds(userMessage: String): SupportType {
        // 情感性需求关键词
        val emotionalKeywords = listOf(
            "难过", "伤心", "痛苦", "害怕", "孤独", "无助", "崩溃",
            "绝望", "想哭", "心里难受", "不开心"
        )

        // 信息性需求关键词
        val informationalKeywords = listOf(
            "怎么办", "如何", "方法", "建议", "不知道", "怎么做",
            "该不该", "要不要", "怎样", "能不能"
        )

        // 工具性需求关键词
        val instrumentalKeywords = listOf(
            "帮我", "能帮", "可以吗", "需要", "想要", "帮忙",
            "协助", "支持", "做什么"
        )

        // 评价性需求关键词
        val appraisalKeywords = listOf(
            "做不到", "不行", "失败", "差劲", "没用", "不够好",
            "不配", "做错了", "我很差"
        )

        /**
         * The first branch that matches wins, so the order of the checks sets precedence. For
         * example, "我很难过，怎么办" contains both "难过" and "怎么办" and yields EMOTIONAL. Matching is plain
         * case-sensitive substring search, and an empty message falls through to EMOTIONAL.
         */
        return when {
            emotionalKeywords.any { userMessage.contains(it) } -> SupportType.EMOTIONAL
            appraisalKeywords.any { userMessage.contains(it) } -> SupportType.APPRAISAL
            informationalKeywords.any { userMessage.contains(it) } -> SupportType.INFORMATIONAL
            instrumentalKeywords.any { userMessage.contains(it) } -> SupportType.INSTRUMENTAL
            else -> SupportType.EMOTIONAL  // 默认给予情感支持
        }
    }

    /**
     * 根据支持类型生成示例
     */
    fun generateSupportExample(type: SupportType, context: String = ""): String {
        // Every enum value has a branch, so the when is exhaustive. The context parameter is never
        // read.
        return when (type) {
            SupportType.EMOTIONAL -> {
                """
                示例（情感支持）：
                - "我能感受到你的难过。这种感觉很正常，不要责怪自己。"
                - "你不是一个人，我会一直陪着你的。"
                - "哭出来也没关系，我在这里听着。"
                - "我理解你的感受，换成是我也会很难过。"

                💡 核心：共情、陪伴、不评判
                ⚠️ 避免：立刻给建议、说"想开点"、转移话题
                """.trimIndent()
            }
            SupportType.INFORMATIONAL -> {
                """
                示例（信息支持）：
                - "关于这个问题，我的建议是..."
                - "你可以试试这几个方法：1. ... 2. ... 3. ..."
                - "我了解到，通常这种情况可以..."
                - "你觉得哪个方案更适合你？"

                💡 核心：提供选项、给予信息、帮助决策
                ⚠️ 避免：强制建议、说"你应该"、过于武断
                """.trimIndent()
            }
            SupportType.INSTRUMENTAL -> {
                """
                示例（工具支持）：
                - "我可以帮你整理一下思路，我们一步步来。"
                - "要不要我帮你列个计划？"
                - "我可以陪你一起想办法。"
                - "我们可以先从最简单的开始。"

                💡 核心：实际行动、具体帮助、陪伴执行
                ⚠️ 避免：只说不做、承诺做不到的事
                """.trimIndent()
            }
            SupportType.APPRAISAL -> {
                """
                示例（评价支持）：
                - "你已经做得很好了，真的！"
                - "你能做到这一步，已经很了不起了。"
                - "我看到了你的努力，你一直在进步。"
                - "你比你想象的要强大。"

                💡 核心：肯定、鼓励、认可价值
                ⚠️ 避免：空洞的夸奖、过度夸张、不真诚
                """.trimIndent()
            }
        }
    }

    /**
     * 判断用户是否可能需要多种支持
     */
    fun detectMultipleSupportNeeds(userMessage: String): List<SupportType> {
        // Unlike identifySupportNeeds, this collects every type that matches, in the fixed order
        // EMOTIONAL, INFORMATIONAL, INSTRUMENTAL, APPRAISAL. It uses the shorter keyword lists in
        // the helpers below, so results can differ: "我很无助" matches nothing here, while
        // identifySupportNeeds maps it to EMOTIONAL.
        val needs = mutableListOf<SupportType>()

        // 逐项检查各类需求
        if (containsEmotionalNeed(userMessage)) {
            needs.add(SupportType.EMOTIONAL)
        }

        if (containsInformationalNeed(userMessage)) {
            needs.add(SupportType.INFORMATIONAL)
        }

        if (containsInstrumentalNeed(userMessage)) {
            needs.add(SupportType.INSTRUMENTAL)
        }

        if (containsAppraisalNeed(userMessage)) {
            needs.add(SupportType.APPRAISAL)
        }

        // 如果没有明确需求，默认给情感支持
        if (needs.isEmpty()) {
            needs.add(SupportType.EMOTIONAL)
        }

        return needs
    }

    /**
     * 辅助方法：检查是否包含情感性需求
     */
    private fun containsEmotionalNeed(message: String): Boolean {
        // This list is a subset of the emotional keywords in identifySupportNeeds, and the same
        // holds for the three helpers that follow.
        val keywords = listOf("难过", "伤心", "痛苦", "害怕", "孤独")
        return keywords.any { message.contains(it) }
    }

    /**
     * 辅助方法：检查是否包含信息性需求
     */
    private fun containsInformationalNeed(message: String): Boolean {
        val keywords = listOf("怎么办", "如何", "方法", "建议")
        return keywords.any { message.contains(it) }
    }

    /**
     * 辅助方法：检查是否包含工具性需求
     */
    private fun containsInstrumentalNeed(message: String): Boolean {
        val keywords = listOf("帮我", "能帮", "需要")
        return keywords.any { message.contains(it) }
    }

    /**
     * 辅助方法：检查是否包含评价性需求
     */
    private fun containsAppraisalNeed(message: String): Boolean {
        val keywords = listOf("做不到", "不行", "失败", "差劲")
        return keywords.any { message.contains(it) }
    }

    /**
     * 建议支持顺序（多重需求时）
     * 优先级：情感性 > 评价性 > 信息性 > 工具性
     */
    fun suggestSupportOrder(needs: List<SupportType>): List<SupportType> {
        val priority = mapOf(
            SupportType.EMOTIONAL to 1,
            SupportType.APPRAISAL to 2,
            SupportType.INFORMATIONAL to 3,
            SupportType.INSTRUMENTAL to 4
        )

        // sortedBy is stable and keeps duplicates. For example, [INFORMATIONAL, APPRAISAL] becomes
        // [APPRAISAL, INFORMATIONAL]. Any type missing from the map gets rank 5 and sorts last.
        return needs.sortedBy { priority[it] ?: 5 }
    }

    /**
     * 记录支持效果（如果有后续反馈）
     */
    fun recordSupport(type: SupportType, satisfaction: Double = 0.5) {
        // The satisfaction value is stored as given, with no range check.
        supportHistory.add(
            SupportRecord(
                type = type,
                timestamp = System.currentTimeMillis(),
                userSatisfaction = satisfaction
            )
        )

        // 保持最近50条记录
        if (supportHistory.size > 50) {
            supportHistory.removeAt(0)
        }
    }

    /**
     * 获取对某用户最有效的支持类型（按平均满意度）
     */
    fun getMostEffectiveSupportType(): SupportType? {
        if (supportHistory.isEmpty()) return null

        // Averages satisfaction per type and returns the type with the highest mean. For example,
        // EMOTIONAL at 0.8 and 0.6 averages 0.7, which loses to APPRAISAL at 0.9. On a tie,
        // maxByOrNull keeps the first maximum, and groupBy orders types by their first appearance
        // in the history.
        return supportHistory
            .groupBy { it.type }
            .mapValues { it.value.map { record -> record.userSatisfaction }.average() }
            .maxByOrNull { it.value }
            ?.key
    }

    /**
     * 生成完整的社会支持提示
     */
    fun generateSupportPrompt(userMessage: String): String {
        // The primary need comes from the longer keyword lists and the full list from the shorter
        // ones, so the primary type is not necessarily in allNeeds. The "其他需求" line filters it out
        // of allNeeds and is shown only when allNeeds has more than one entry.
        val primaryNeed = identifySupportNeeds(userMessage)
        val allNeeds = detectMultipleSupportNeeds(userMessage)
        val orderedNeeds = suggestSupportOrder(allNeeds)

        // Template lines start at column 0, so trimIndent removes no indentation. It drops only
        // the blank first and last lines after interpolation.
        return """
【社会支持理论】

用户需要的支持类型：
主要需求：${primaryNeed.name}
${if (allNeeds.size > 1) "其他需求：${allNeeds.filter { it != primaryNeed }.joinToString(", ") { it.name }}" else ""}

${generateSupportExample(primaryNeed)}

${
    if (allNeeds.size > 1) {
        """
💡 多重需求处理顺序：
${orderedNeeds.mapIndexed { index, type -> "${index + 1}. ${type.name}" }.joinToString("\n")}

建议：先提供${orderedNeeds.first().name}支持，再逐步提供其他支持。
"""
    } else {
        ""
    }
}

🎯 支持原则：
1. 先共情，再建议（情感优先）
2. 不要急于解决问题
3. 让用户感觉被理解
4. 避免说教和评判
5. 给予选择权，不强迫

⚠️ 常见错误：
- ❌ 用户说"我好难过" → 立刻说"你应该..."（跳过情感支持）
- ✅ 用户说"我好难过" → 先说"我能感受到你的难过"（情感支持）→ 再问"需要我帮你想想办法吗？"（征求同意）

${
    getMostEffectiveSupportType()?.let {
        "💡 历史数据：对这个用户，${it.name}支持最有效"
    } ?: ""
}
        """.trimIndent()
    }

    /**
     * 获取支持统计
     */
    fun getSupportStats(): SupportStats {
        // The early return keeps average() from running on an empty list, where it would give NaN.
        if (supportHistory.isEmpty()) {
            return SupportStats(
                totalSupports = 0,
                typeDistribution = emptyMap(),
                avgSatisfaction = 0.0
            )
        }

        // The map has keys only for types that occur in the history; absent types have no zero
        // entry.
        val typeDistribution = supportHistory
            .groupBy { it.type }
            .mapValues { it.value.size }

        val avgSatisfaction = supportHistory
            .map { it.userSatisfaction }
            .average()

        return SupportStats(
            totalSupports = supportHistory.size,
            typeDistribution = typeDistribution,
            avgSatisfaction = avgSatisfaction
        )
    }

    /**
     * Snapshot built by getSupportStats; avgSatisfaction is 0.0 when totalSupports is 0.
     */
    data class SupportStats(
        val totalSupports: Int,
        val typeDistribution: Map<SupportType, Int>,
        val avgSatisfaction: Double
    )
}
