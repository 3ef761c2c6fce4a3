/*
 * Ranks memory search results by a weighted sum of semantic similarity, exponentially decaying
 * recency, importance out of ten and log-scaled access count, then sorts them highest score first.
 * Vector results use all four terms. Association results replace frequency with a source boost and
 * divide by graph depth. The ranked vector list can then be cut by a score threshold and thinned
 * by diversitySampling, which keeps the first element and greedily adds results whose word overlap
 * with every kept one stays below a limit. The class holds no mutable state; each call uses the
 * immutable default config unless another is passed.
 */
package com.galrafen.ai.brain

import kotlin.math.exp

/**
 * 记忆重排序系统 - 综合评分与排序
 * 
 * 评分公式: 语义相似度、新鲜度、重要性、访问频率的加权求和
 */
class MemoryRerankSystem {

    /**
     * 排序配置
     */
    data class RerankConfig(
        val semanticWeight: Double = 0.4,    // 语义相似度权重
        val recencyWeight: Double = 0.25,    // 时间新鲜度权重
        val importanceWeight: Double = 0.2,  // 重要性权重
        val frequencyWeight: Double = 0.15   // 访问频率权重
    )

    // 默认配置
    private val defaultConfig = RerankConfig()

    /**
     * 对向量检索结果重排序
     * @param results 原始检索结果
     * @param currentTime 当前时间戳
     * @param config 排序配置
     * @return 重排后的结果列表
     */
    fun rerankVectorResults(
        results: List<SearchResult>,
        currentTime: Long = System.currentTimeMillis(),
        config: RerankConfig = defaultConfig
    ): List<RankedResult> {
        /**
         * An empty input returns a fresh empty list at once, before any scoring.
         */
        if (results.isEmpty()) return emptyList()

        return results
            .map { result ->
                // 1. 语义相似度分数
                val semanticScore = result.similarity

                // 2. 时间新鲜度分数 (越新越高)
                val timestamp = result.metadata["timestamp"] as? Long ?: currentTime
                // A missing timestamp, or one not stored as a Long, falls back to currentTime, so
                // that result gets the full recency score of 1.0.
                val recencyScore = calculateRecencyScore(timestamp, currentTime)

                // 3. 重要性分数
                val importance = (result.metadata["importance"] as? Int) ?: 5
                // Importance is read as an Int on a 0–10 scale; missing values default to 5 (score
                // 0.5), and values are not clamped.
                val importanceScore = importance / 10.0

                // 4. 访问频率分数
                val accessCount = (result.metadata["access_count"] as? Int) ?: 0
                // Example: 9 accesses give ln(10)/ln(100) = 0.5.
                val frequencyScore = calculateFrequencyScore(accessCount)

                // 综合评分
                val finalScore = (
                    config.semanticWeight * semanticScore +
                    config.recencyWeight * recencyScore +
                    config.importanceWeight * importanceScore +
                    config.frequencyWeight * frequencyScore
                )

                // Worked example with default weights: similarity 0.9, seven days old (recency
                // 0.5), importance 8 (0.8), 9 accesses (0.5) gives 0.36 + 0.125 + 0.16 + 0.075 =
                // 0.72.
                RankedResult(
                    content = result.content,
                    metadata = result.metadata,
                    originalScore = result.similarity,
                    finalScore = finalScore,
                    scoreBreakdown = ScoreBreakdown(
                        semantic = semanticScore,
                        recency = recencyScore,
                        importance = importanceScore,
                        frequency = frequencyScore
                    )
                )
            }
            .sortedByDescending { it.finalScore }
    }

    /**
     * 对关联图谱检索结果重排序
     */
    fun rerankAssociationResults(
        results: List<AssociationResult>,
        currentTime: Long = System.currentTimeMillis(),
        config: RerankConfig = defaultConfig
    ): List<RankedAssociationResult> {
        if (results.isEmpty()) return emptyList()

        return results
            .map { result ->
                // 语义相似度
                val semanticScore = result.similarity
                
                // 来源加权 (向量搜索结果略高于图搜索)
                val sourceBoost = if (result.source == "vector") 1.2 else 0.8
                
                // 时间新鲜度
                val timestamp = result.metadata["timestamp"] as? Long ?: currentTime
                val recencyScore = calculateRecencyScore(timestamp, currentTime)
                
                // 重要性
                val importance = (result.metadata["importance"] as? Int) ?: 5
                val importanceScore = importance / 10.0
                
                // 深度惩罚 (深度越大分数越低)
                val depth = (result.metadata["depth"] as? Int) ?: 1
                // Depth 1 leaves the score unchanged, and depth 2 halves it. Because the penalty
                // multiplies the whole sum, deeper graph hits lose recency and importance credit
                // as well.
                val depthPenalty = 1.0 / depth

                // 综合评分
                val finalScore = (
                    config.semanticWeight * semanticScore * sourceBoost +
                    config.recencyWeight * recencyScore +
                    config.importanceWeight * importanceScore
                ) * depthPenalty

                // Example: a "vector" source with similarity 0.9, a fresh timestamp, importance 5
                // and depth 2 gives (0.432 + 0.25 + 0.1) × 0.5 = 0.391. Frequency is not used
                // here, so the breakdown records it as 0.0.
                RankedAssociationResult(
                    content = result.content,
                    metadata = result.metadata,
                    source = result.source,
                    originalScore = result.similarity,
                    finalScore = finalScore,
                    scoreBreakdown = ScoreBreakdown(
                        semantic = semanticScore,
                        recency = recencyScore,
                        importance = importanceScore,
                        frequency = 0.0
                    )
                )
            }
            .sortedByDescending { it.finalScore }
    }

    /**
     * 计算时间新鲜度分数 (指数衰减)
     * 越新的记忆分数越高
     */
    private fun calculateRecencyScore(timestamp: Long, currentTime: Long): Double {
        // A timestamp later than currentTime gives negative hours and a recency score above 1.
        val hoursPassed = (currentTime - timestamp) / (1000.0 * 60 * 60)
        
        // 使用半衰期模型：7天后分数减半
        val halfLifeHours = 24.0 * 7
        // 0.693 approximates ln 2, so 168 hours gives 0.5 and 336 hours gives 0.25.
        return exp(-0.693 * hoursPassed / halfLifeHours)
    }

    /**
     * 计算访问频率分数 (对数增长)
     */
    private fun calculateFrequencyScore(accessCount: Int): Double {
        // Counts reach 1.0 at 99 accesses, and higher counts score above 1.
        if (accessCount == 0) return 0.0
        // 使用对数增长，访问次数越多分数增长越慢
        return kotlin.math.ln(accessCount.toDouble() + 1) / kotlin.math.ln(100.0)
    }

    /**
     * 阈值过滤 - 只保留分数高于阈值的结果
     */
    fun filterByThreshold(
        results: List<RankedResult>,
        threshold: Double = 0.3
    ): List<RankedResult> {
        // The boundary is inclusive: a score equal to the threshold is kept.
        return results.filter { it.finalScore >= threshold }
    }

    /**
     * 多样性采样 - 避免结果过于相似
     */
    fun diversitySampling(
        results: List<RankedResult>,
        topK: Int = 5,
        diversityThreshold: Double = 0.8
    ): List<RankedResult> {
        if (results.isEmpty()) return emptyList()
        
        val selected = mutableListOf<RankedResult>()
        // The first result is always kept without any check, so the input should already be sorted
        // best first.
        selected.add(results.first())

        for (result in results.drop(1)) {
            // 检查与已选结果的多样性
            val isDiverse = selected.all { existing ->
                val similarity = calculateContentSimilarity(result.content, existing.content)
                // A candidate is admitted only if its Jaccard similarity is below the threshold
                // against every result already selected.
                similarity < diversityThreshold
            }

            if (isDiverse) {
                selected.add(result)
                if (selected.size >= topK) break
            }
        }

        return selected
    }

    /**
     * 计算内容相似度 (简化版：基于词汇重叠)
     */
    private fun calculateContentSimilarity(content1: String, content2: String): Double {
        val words1 = tokenize(content1).toSet()
        val words2 = tokenize(content2).toSet()
        
        // Texts with no matchable words score 0, so they always count as diverse.
        if (words1.isEmpty() || words2.isEmpty()) return 0.0
        
        val intersection = words1.intersect(words2).size
        val union = words1.union(words2).size
        
        // Example: {a, b, c} against {b, c, d} gives 2 / 4 = 0.5.
        return intersection.toDouble() / union
    }

    /**
     * 简单分词
     */
    private fun tokenize(text: String): List<String> {
        val words = mutableListOf<String>()
        
        // 中文词匹配
        val chinesePattern = "[\\u4e00-\\u9fff]{2,4}".toRegex()
        // Matches do not overlap, so a run of six CJK characters yields one 4-character token and
        // one 2-character token, and a lone character is dropped.
        chinesePattern.findAll(text).forEach { words.add(it.value) }
        
        // 英文词匹配
        val englishPattern = "[a-zA-Z]+".toRegex()
        // Only ASCII letters form English tokens. They are lowercased so case differences still
        // overlap, and digits and punctuation are ignored.
        englishPattern.findAll(text).forEach { words.add(it.value.lowercase()) }
        
        return words
    }
}
