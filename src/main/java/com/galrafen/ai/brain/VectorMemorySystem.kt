/*
 * Stores text memories as embedding vectors and ranks them against a query for semantic recall.
 * addMemory encodes content with the shared embedder, appends it to a list and records its list
 * position under a sequential id. updateFromJson fits the embedder on a batch of events and then
 * adds them. search scores every stored vector by dot product weighted by age decay, access count
 * and strength, then bumps the access counts of what it returns, so repeated searches shift later
 * rankings.
 */
package com.galrafen.ai.brain

/**
 * 向量记忆系统
 *
 * 使用嵌入向量 + 余弦相似度实现语义搜索
 */
class VectorMemorySystem(
    private val dim: Int = 128
) {
    val embedder = SimpleEmbedding(dim)
    private val memoryVectors = mutableListOf<MemoryVector>()
    /**
     * Nothing in this class removes entries, so a recorded position stays valid.
     */
    private val memoryIndex = mutableMapOf<Int, Int>() // memoryId -> index in memoryVectors
    private var nextId = 0
    
    /**
     * 添加记忆
     * @param content 记忆内容
     * @param metadata 元数据
     * @return 记忆 ID
     */
    fun addMemory(content: String, metadata: Map<String, Any> = emptyMap()): Int {
        // 确保嵌入向量已初始化
        if (!embedder.hasVocab()) {
            // Fitting happens only when the embedder has no vocabulary yet, and then only on this
            // first piece of content.
            embedder.fit(listOf(content))
        }
        
        // 获取向量
        val vector = embedder.encode(content)
        
        // 创建记忆数据
        val memoryId = nextId++
        val memoryData = VectorMemoryData(
            id = memoryId,
            content = content,
            metadata = metadata,
            timestamp = System.currentTimeMillis(),
            accessCount = 0,
            strength = 1.0
        )
        
        // 存储
        val idx = memoryVectors.size
        // Age decay in search uses this timestamp on the vector, not the one inside the data.
        memoryVectors.add(MemoryVector(vector, memoryData, System.currentTimeMillis()))
        memoryIndex[memoryId] = idx
        
        return memoryId
    }
    
    /**
     * 语义搜索
     * @param query 查询文本
     * @param topK 返回数量
     * @param threshold 相似度阈值
     * @return 搜索结果
     */
    fun search(query: String, topK: Int = 5, threshold: Double = 0.1): List<SearchResult> {
        if (memoryVectors.isEmpty()) return emptyList()
        
        // 确保查询词在词汇表中
        val queryWords = tokenize(query)
        for (word in queryWords) {
            embedder.ensureWord(word)
        }
        
        // 获取查询向量
        val queryVector = embedder.encode(query)
        
        // 计算相似度
        val similarities = mutableListOf<Triple<Int, Double, VectorMemoryData>>()
        
        for ((idx, memoryVector) in memoryVectors.withIndex()) {
            val similarity = cosineSimilarity(queryVector, memoryVector.vector)
            
            // 时间衰减因子
            val timeDecay = calculateTimeDecay(memoryVector.timestamp)
            
            // 加权相似度
            val accessBoost = 1.0 + memoryVector.data.accessCount * 0.1
            // Example: similarity 0.6, a one-week-old memory (decay about 0.5), 3 prior accesses
            // (boost 1.3) and strength 1.0 give 0.6 × 0.5 × 1.3 = 0.39. The threshold below is
            // tested against this weighted score, not the raw similarity.
            val finalScore = similarity * timeDecay * accessBoost * memoryVector.data.strength
            
            if (finalScore >= threshold) {
                similarities.add(Triple(idx, finalScore, memoryVector.data))
            }
        }
        
        // 按分数排序
        similarities.sortByDescending { it.second }
        
        // 返回 Top-K
        return similarities.take(topK).map { (idx, score, data) ->
            // 更新访问计数
            memoryVectors[idx].data.accessCount++
            memoryVectors[idx].data.strength = minOf(1.0, data.strength * 1.1)
            
            SearchResult(
                content = data.content,
                metadata = data.metadata,
                similarity = score,
                memoryId = data.id
            )
        }
    }
    
    /**
     * 余弦相似度（点积，结果限制在 0..1）
     */
    private fun cosineSimilarity(v1: List<Double>, v2: List<Double>): Double {
        var dotProduct = 0.0
        for ((a, b) in v1.zip(v2)) {
            dotProduct += a * b
        }
        // zip stops at the shorter list, and the raw dot product is clamped, so negative values
        // become 0 and anything above 1 becomes 1.
        return dotProduct.coerceIn(0.0, 1.0)
    }
    
    /**
     * 时间衰减因子
     */
    private fun calculateTimeDecay(timestamp: Long): Double {
        val hoursPassed = (System.currentTimeMillis() - timestamp) / 3600000.0
        val halfLife = 168.0 // 一周
        // 0.693 is about ln 2, so the factor halves every 168 hours: 0 hours gives 1.0, 168 about
        // 0.5, 336 about 0.25.
        return kotlin.math.exp(-0.693 * hoursPassed / halfLife)
    }
    
    /**
     * 从 LongTermMemory 数据结构更新
     */
    fun updateFromJson(longTermMemory: LongTermMemory) {
        // 收集所有文本用于拟合
        val allTexts = mutableListOf<String>()
        
        longTermMemory.emotionalEvents.forEach { allTexts.add(it.content) }
        longTermMemory.importantEvents.forEach { allTexts.add(it.content) }
        // Preferences feed the fitting but are not added as memories below.
        longTermMemory.userProfile?.preferences?.forEach { allTexts.add(it.content) }
        
        // With no events or preferences at all, nothing is fitted or added.
        if (allTexts.isNotEmpty()) {
            embedder.fit(allTexts)
            
            // 添加记忆
            longTermMemory.emotionalEvents.forEach { event ->
                addMemory(event.content, mapOf("type" to "emotional_event", "importance" to event.importance))
            }
            
            longTermMemory.importantEvents.forEach { event ->
                addMemory(event.content, mapOf("type" to "important_event", "importance" to event.importance))
            }
        }
    }
    
    /**
     * 获取记忆数量
     */
    fun getMemoryCount(): Int = memoryVectors.size
    
    /**
     * 简单分词
     */
    private fun tokenize(text: String): List<String> {
        val words = mutableListOf<String>()
        
        // 提取中文词（2-4 个连续汉字）
        val chinesePattern = Regex("[\\u4e00-\\u9fff]{2,4}")
        // Longer runs are cut into consecutive matches, so a five-character run yields one
        // four-character word and drops its last character; single characters never match.
        words.addAll(chinesePattern.findAll(text).map { it.value })
        
        // 提取英文词
        val englishPattern = Regex("[a-zA-Z]+")
        // Lowercasing makes English matching ignore case; digits and symbols never become tokens.
        words.addAll(englishPattern.findAll(text).map { it.value.lowercase() })
        
        return words
    }
}
