/*
 * Runs diagnostic checks of the memory retrieval and context building of ConversationManager
 * against a LongTermMemory, and reports every result only through Android log output. runQuickTest
 * writes sample memories through updateMemoryGraph, searches them, builds an optimized context and
 * checks score order and duplicates, so it changes the memory store it tests.
 * runPerformanceBenchmark and runComparisonTest are separate entry points that time
 * buildOptimizedMemoryContext, and the comparison also times buildMemoryContext. Threshold
 * breaches only log warnings and never throw.
 */
package com.galrafen.ai.brain

import android.util.Log

/**
 * KnoxChat集成快速测试工具
 */
object QuickIntegrationTest {
    
    /**
     * Every message in this object uses this tag, so filtering the log on it shows a whole run.
     */
    private const val TAG = "QuickIntegrationTest"
    
    /**
     * 运行快速测试
     */
    fun runQuickTest(
        conversationManager: ConversationManager,
        longTermMemory: LongTermMemory
    ) {
        // The tests run in sequence on the same manager, so the memories written in test 1 already
        // exist when test 2 builds its context and when test 3 searches.
        Log.d(TAG, "🧪 开始KnoxChat集成快速测试...")
        
        // 测试1：向量检索增强
        testEnhancedVectorSearch(conversationManager)
        
        // 测试2：上下文优化
        testContextOptimization(conversationManager, longTermMemory)
        
        // 测试3：Rerank功能
        testRerankSystem(conversationManager)
        
        Log.d(TAG, "✅ KnoxChat集成快速测试完成！")
    }
    
    /**
     * 测试增强向量检索
     */
    private fun testEnhancedVectorSearch(conversationManager: ConversationManager) {
        Log.d(TAG, "\n📝 测试1: 向量检索增强")
        
        // Any exception is caught and logged here, so a failure does not stop runQuickTest from
        // running the next test.
        try {
            // 添加测试记忆
            conversationManager.updateMemoryGraph(
                "用户喜欢吃火锅", "preference", 8
            )
            
            conversationManager.updateMemoryGraph(
                "用户是程序员", "profile", 9
            )
            
            conversationManager.updateMemoryGraph(
                "用户最近心情不好", "emotion", 7
            )
            
            // 使用新的向量检索
            val results = conversationManager.searchMemoryWithContext("用户喜欢什么", 3)
            
            // The pass message is logged whenever the search returns without throwing; the number
            // of results is only reported, so zero results still log a pass.
            Log.d(TAG, "✅ 测试1通过: 检索到 ${results.size} 条记忆")
            results.forEachIndexed { index, result ->
                Log.d(TAG, "  ${index + 1}. ${result.content} (分数: ${"%.3f".format(result.similarity)})")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 测试1失败: ${e.message}", e)
        }
    }
    
    /**
     * 测试上下文优化
     */
    private fun testContextOptimization(
        conversationManager: ConversationManager,
        longTermMemory: LongTermMemory
    ) {
        Log.d(TAG, "\n📝 测试2: 上下文优化")
        
        try {
            // The query and PADValue are fixed, so runs can be compared with each other.
            val optimizedContext = conversationManager.buildOptimizedMemoryContext(
                "你还记得我吗",
                longTermMemory,
                PADValue(0.5, 0.3, 0.2)
            )
            
            Log.d(TAG, "✅ 测试2通过:")
            Log.d(TAG, "  - Token数: ${optimizedContext.tokenCount}")
            Log.d(TAG, "  - 记忆数: ${optimizedContext.memoriesUsed}")
            Log.d(TAG, "  - 耗时: ${optimizedContext.retrievalTimeMs}ms")
            Log.d(TAG, "  - 内容长度: ${optimizedContext.text.length}字符")
            
            // 验证性能
            if (optimizedContext.tokenCount > 3000) {
                // The warning only logs; for example, a tokenCount of 3200 logs "3200/3000" and
                // the test still counts as passed.
                Log.w(TAG, "⚠️ 警告: Token数超出预算 (${optimizedContext.tokenCount}/3000)")
            }
            
            // The comparison is strict, so exactly 100 ms logs no warning.
            if (optimizedContext.retrievalTimeMs > 100) {
                Log.w(TAG, "⚠️ 警告: 检索时间较长 (${optimizedContext.retrievalTimeMs}ms)")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 测试2失败: ${e.message}", e)
        }
    }
    
    /**
     * 测试Rerank系统
     */
    private fun testRerankSystem(conversationManager: ConversationManager) {
        Log.d(TAG, "\n📝 测试3: Rerank功能")
        
        try {
            // 添加多样化记忆
            conversationManager.updateMemoryGraph("用户喜欢编程", "preference", 8)
            conversationManager.updateMemoryGraph("用户养了一只猫", "profile", 6)
            conversationManager.updateMemoryGraph("用户最近在学习AI", "event", 7)
            
            // 检索并验证排序
            val results = conversationManager.searchMemoryWithContext("用户的兴趣爱好", 5)
            
            Log.d(TAG, "✅ 测试3通过: 检索到 ${results.size} 条记忆（已重排序）")
            
            // 验证排序是否正确（分数应该降序）
            var isSorted = true
            // Starting at Double.MAX_VALUE means the first result can never be flagged; each later
            // score is compared with the one before it, so equal scores are accepted and a rise
            // such as 0.6 followed by 0.7 marks the list as unsorted.
            var lastScore = Double.MAX_VALUE
            
            results.forEachIndexed { index, result ->
                Log.d(TAG, "  ${index + 1}. ${result.content} (分数: ${"%.3f".format(result.similarity)})")
                
                if (result.similarity > lastScore) {
                    isSorted = false
                }
                lastScore = result.similarity
            }
            
            if (!isSorted) {
                Log.w(TAG, "⚠️ 警告: 结果未按分数降序排列")
            }
            
            // 验证多样性（不应该有重复内容）
            val uniqueContents = results.map { it.content }.toSet()
            // Only exact content strings are compared; for example, 5 results with 4 distinct
            // texts give a set of 4 and log the warning.
            if (uniqueContents.size < results.size) {
                Log.w(TAG, "⚠️ 警告: 检测到重复内容")
            } else {
                Log.d(TAG, "✅ 多样性验证通过: 所有结果都是唯一的")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 测试3失败: ${e.message}", e)
        }
    }
    
    /**
     * 性能基准测试
     */
    fun runPerformanceBenchmark(
        conversationManager: ConversationManager,
        longTermMemory: LongTermMemory
    ) {
        Log.d(TAG, "\n🏃 开始性能基准测试...")
        
        // 准备测试数据
        val queries = listOf(
            "你还记得我喜欢什么吗",
            "我们之前聊过什么",
            "我心情不好的时候",
            "上次我们讨论的那个话题",
            "你对我的了解有多少"
        )
        
        // These three lists are parallel, holding one entry per query in the same order.
        val times = mutableListOf<Long>()
        val tokenCounts = mutableListOf<Int>()
        val memoryCounts = mutableListOf<Int>()
        
        // Only the buildOptimizedMemoryContext call is timed, in wall-clock milliseconds; nothing
        // here catches exceptions, so one failing query ends the whole benchmark.
        queries.forEach { query ->
            val startTime = System.currentTimeMillis()
            
            val optimizedContext = conversationManager.buildOptimizedMemoryContext(
                query,
                longTermMemory,
                PADValue(0.0, 0.0, 0.0)
            )
            
            val elapsed = System.currentTimeMillis() - startTime
            
            times.add(elapsed)
            tokenCounts.add(optimizedContext.tokenCount)
            memoryCounts.add(optimizedContext.memoriesUsed)
            
            Log.d(TAG, "  查询: $query")
            Log.d(TAG, "    耗时: ${elapsed}ms, Token: ${optimizedContext.tokenCount}, 记忆: ${optimizedContext.memoriesUsed}")
        }
        
        // The query list is fixed at five entries, so each average divides by 5 and never works on
        // an empty list.
        val avgTime = times.average()
        val avgTokens = tokenCounts.average()
        val avgMemories = memoryCounts.average()
        
        Log.d(TAG, "\n📊 性能基准测试结果:")
        Log.d(TAG, "  - 平均耗时: ${"%.1f".format(avgTime)}ms")
        Log.d(TAG, "  - 平均Token: ${"%.0f".format(avgTokens)}")
        Log.d(TAG, "  - 平均记忆数: ${"%.1f".format(avgMemories)}")
        
        // 性能评级
        when {
            // The first matching branch wins; an average of 45 ms logs 良好, and exactly 100 ms
            // falls to the else branch.
            avgTime < 30 -> Log.d(TAG, "✅ 性能评级: 优秀 (< 30ms)")
            avgTime < 50 -> Log.d(TAG, "✅ 性能评级: 良好 (< 50ms)")
            avgTime < 100 -> Log.d(TAG, "⚠️ 性能评级: 一般 (< 100ms)")
            else -> Log.d(TAG, "❌ 性能评级: 需要优化 (> 100ms)")
        }
        
        when {
            // The bands use the same 3000 budget as test 2; an average of exactly 2000 lands in
            // the 良好 band.
            avgTokens < 2000 -> Log.d(TAG, "✅ Token使用: 优秀 (< 2000)")
            avgTokens < 2500 -> Log.d(TAG, "✅ Token使用: 良好 (< 2500)")
            avgTokens < 3000 -> Log.d(TAG, "⚠️ Token使用: 接近上限 (< 3000)")
            else -> Log.d(TAG, "❌ Token使用: 超出预算 (> 3000)")
        }
    }
    
    /**
     * 对比测试：原有方法 vs 增强方法
     */
    fun runComparisonTest(
        conversationManager: ConversationManager,
        longTermMemory: LongTermMemory
    ) {
        Log.d(TAG, "\n🔬 开始对比测试（原有 vs 增强）...")
        
        // Only the enhanced method receives this query; buildMemoryContext is given no query text.
        val query = "你还记得我喜欢什么吗"
        
        // 测试原有方法（第二个参数取默认值）
        val startTime1 = System.currentTimeMillis()
        // This returns a plain String, so its token count can only be estimated locally with
        // estimateTokens.
        val originalContext = conversationManager.buildMemoryContext(
            longTermMemory, currentPad = PADValue(0.0, 0.0, 0.0)
        )
        // A single call timed at millisecond resolution can read 0, which the improvement
        // calculation below treats as 0.0.
        val originalTime = System.currentTimeMillis() - startTime1
        
        // 估算原有方法的Token数（简化）
        val originalTokens = estimateTokens(originalContext)
        
        // 测试增强方法
        val startTime2 = System.currentTimeMillis()
        val enhancedContext = conversationManager.buildOptimizedMemoryContext(
            query, longTermMemory, PADValue(0.0, 0.0, 0.0)
        )
        val enhancedTime = System.currentTimeMillis() - startTime2
        
        Log.d(TAG, "\n📊 对比结果:")
        Log.d(TAG, "  原有方法:")
        Log.d(TAG, "    - 耗时: ${originalTime}ms")
        Log.d(TAG, "    - Token: $originalTokens")
        Log.d(TAG, "    - 内容长度: ${originalContext.length}字符")
        
        Log.d(TAG, "  增强方法:")
        Log.d(TAG, "    - 耗时: ${enhancedTime}ms (${enhancedContext.retrievalTimeMs}ms检索)")
        Log.d(TAG, "    - Token: ${enhancedContext.tokenCount}")
        Log.d(TAG, "    - 记忆数: ${enhancedContext.memoriesUsed}")
        Log.d(TAG, "    - 内容长度: ${enhancedContext.text.length}字符")
        
        // 计算改进
        val speedImprovement = if (originalTime > 0) ((originalTime - enhancedTime).toDouble() / originalTime * 100) else 0.0
        // Both percentages are (original − enhanced) / original × 100, set to 0.0 when the
        // original is 0. For example, 40 ms against 30 ms gives +25.0, and an enhanced context
        // with more tokens gives a negative value.
        val tokenImprovement = if (originalTokens > 0) ((originalTokens - enhancedContext.tokenCount).toDouble() / originalTokens * 100) else 0.0
        
        Log.d(TAG, "\n📈 改进幅度:")
        // The "+" is added only for positive values; a negative value already carries its minus
        // sign from format, and zero shows no sign.
        Log.d(TAG, "  - 速度: ${if (speedImprovement > 0) "+" else ""}${"%.1f".format(speedImprovement)}%")
        Log.d(TAG, "  - Token: ${if (tokenImprovement > 0) "+" else ""}${"%.1f".format(tokenImprovement)}%")
    }
    
    /**
     * 粗略估算Token数量
     */
    private fun estimateTokens(text: String): Int {
        // Only the basic CJK Unified Ideographs block is counted; full-width punctuation and
        // extension-block characters fall into otherChars.
        val chineseChars = text.count { it.code in 0x4E00..0x9FFF }
        // \b requires a non-word character or an edge on both sides, so a letter run touching
        // digits or underscores, such as "abc123", is not matched and its letters count as other
        // characters.
        val englishMatches = Regex("\\b[a-zA-Z]+\\b").findAll(text).toList()
        val englishWords = englishMatches.size
        // Spaces, digits and punctuation are all counted in this remainder.
        val otherChars = text.length - chineseChars - englishMatches.sumOf { it.value.length }
        
        // The first term divides as Double but otherChars / 3 is Int division and truncates first.
        // For "你好 hello": 2 ideographs, 1 word, length 8, so other = 8 - 2 - 5 = 1, giving 1.33 +
        // 1 + 0 = 2.33, returned as 2.
        return (chineseChars / 1.5 + englishWords + otherChars / 3).toInt()
    }
}
