/*
 * Retrieves long-term memories and turns them into text for a system prompt. enhancedMemorySearch
 * runs four steps in order: vector recall, rerank, diversity sampling, then a score filter.
 * buildEnhancedSystemPrompt calls buildOptimizedContext, then adds emotion and offline hints and
 * appends memory statistics. searchWithCustomWeights is a lighter variant that picks rerank
 * weights per scenario. The class holds one optimizer and one rerank system, created with the
 * instance and shared by all calls.
 */
package com.galrafen.ai.brain

import android.util.Log
import com.galrafen.ai.data.PsychCore

/**
 * Enhanced memory integration.
 * Combines vector search, reranking with diversity sampling, and context optimization.
 */
class EnhancedMemoryIntegration {
    
    /**
     * Created once and reused by every buildOptimizedContext call on this instance.
     */
    private val contextOptimizer = ContextWindowOptimizer(3000)
    private val rerankSystem = MemoryRerankSystem()
    
    /**
     * Enhanced memory search:
     * vector search -> rerank -> diversity sampling -> score threshold filter
     */
    fun enhancedMemorySearch(
        query: String,
        vectorSystem: VectorMemorySystem,
        topK: Int = 5
    ): List<String> {
        Log.d("EnhancedMemory", "🔍 开始增强检索: $query")
        
        // Step 1: vector similarity search (recall 2 * topK candidates)
        val vectorResults = vectorSystem.search(query, topK * 2, 0.1)
        Log.d("EnhancedMemory", "📊 向量检索到 ${vectorResults.size} 条候选")
        
        // Step 2: multi-factor reranking
        val rankedResults = rerankSystem.rerankVectorResults(vectorResults)
        // When the vector search returns nothing, firstOrNull yields null and the log prints
        // "null" rather than failing.
        Log.d("EnhancedMemory", "🎯 重排序完成，最高分: ${rankedResults.firstOrNull()?.finalScore}")
        
        // Step 3: diversity sampling
        val diverseResults = rerankSystem.diversitySampling(
            rankedResults,
            topK,
            0.8
        )
        Log.d("EnhancedMemory", "✨ 多样性采样后保留 ${diverseResults.size} 条")
        
        // Step 4: score threshold filter
        val filteredResults = rerankSystem.filterByThreshold(diverseResults, 0.3)
        Log.d("EnhancedMemory", "🔥 过滤后最终 ${filteredResults.size} 条高质量记忆")
        
        // The threshold filter runs after sampling and nothing refills the list, so the result can
        // hold fewer than topK items, or none. Scores are dropped and only the contents are
        // returned.
        return filteredResults.map { it.content }
    }
    
    /**
     * Builds the optimized memory context for the given query.
     */
    fun buildOptimizedContext(
        query: String,
        longTermMemory: LongTermMemory,
        vectorSystem: VectorMemorySystem,
        currentPad: PADValue? = null
    ): OptimizedContextResult {
        Log.d("EnhancedMemory", "🏗️ 开始构建优化上下文")
        
        // This wall-clock span covers the whole optimizeContext call, separate from the
        // retrievalTimeMs the optimizer reports itself.
        val startTime = System.currentTimeMillis()
        
        val optimizedContext = contextOptimizer.optimizeContext(
            query, longTermMemory, vectorSystem, currentPad
        )
        
        val endTime = System.currentTimeMillis()
        
        Log.d("EnhancedMemory", """
            📊 上下文优化完成:
            - Token数: ${optimizedContext.tokenCount}
            - 记忆数: ${optimizedContext.memoriesUsed}
            - 检索耗时: ${optimizedContext.retrievalTimeMs}ms
            - 总耗时: ${endTime - startTime}ms
            - 用户档案: ${optimizedContext.breakdown.userProfile.isNotEmpty()}
            - 最近事件: ${optimizedContext.breakdown.recentEvents.size}条
            - 情绪记忆: ${optimizedContext.breakdown.emotionMemories.size}条
            - 向量检索: ${optimizedContext.breakdown.vectorSearchResults.size}条
        """.trimIndent())
        
        // The breakdown is only logged above and is not carried into the result.
        return OptimizedContextResult(
            optimizedContext.text,
            optimizedContext.tokenCount,
            optimizedContext.memoriesUsed,
            optimizedContext.retrievalTimeMs
        )
    }
    
    /**
     * Builds the system prompt enriched with memory context,
     * offline status and emotion associations.
     */
    fun buildEnhancedSystemPrompt(
        baseSystemPrompt: String,
        userMessage: String,
        psychCore: PsychCore,
        longTermMemory: LongTermMemory,
        vectorSystem: VectorMemorySystem
    ): EnhancedPromptResult {
        Log.d("EnhancedMemory", "🎨 构建增强System Prompt")
        
        // 1. optimized memory context
        val memoryContext = buildOptimizedContext(
            userMessage,
            longTermMemory,
            vectorSystem,
            psychCore.state
        )
        
        // 2. emotion association hints
        val emotionTrigger = generateEmotionTrigger(psychCore.state, longTermMemory)
        
        // 3. offline status hint (only after at least 2 hours)
        val hoursSinceLastTalk = (System.currentTimeMillis() - psychCore.lastInteractionTime) / (1000.0 * 3600.0)
        // Elapsed milliseconds become fractional hours, so 3 hours is 10,800,000 / 3,600,000 =
        // 3.0, which passes this gate and lands in the under-6-hours branch.
        val offlineHint = if (hoursSinceLastTalk >= 2.0) {
            generateOfflineStatus(hoursSinceLastTalk)
        } else ""
        
        // 4. assemble the final prompt
        val finalPrompt = """
$baseSystemPrompt

[📝 长期记忆 - 智能检索]
${memoryContext.text}

${if (offlineHint.isNotEmpty()) "[🌟 离线状态]\n$offlineHint\n" else ""}
${if (emotionTrigger.isNotEmpty()) "[💭 情绪联想]\n$emotionTrigger\n" else ""}

[📊 记忆统计]
- 使用记忆: ${memoryContext.memoriesUsed}条
- Token占用: ${memoryContext.tokenCount}
- 检索耗时: ${memoryContext.retrievalTimeMs}ms
        """.trimIndent()
        
        // tokenCount is estimated over the full assembled prompt, including the base prompt and
        // the hints. memoryContext.tokenCount covers only the memory text. An empty hint still
        // leaves its blank line in the template.
        return EnhancedPromptResult(
            prompt = finalPrompt,
            tokenCount = estimateTokens(finalPrompt),
            memoriesUsed = memoryContext.memoriesUsed,
            retrievalTimeMs = memoryContext.retrievalTimeMs
        )
    }
    
    /**
     * Search with rerank weights tuned for the given scenario.
     */
    fun searchWithCustomWeights(
        query: String,
        vectorSystem: VectorMemorySystem,
        scenario: SearchScenario
    ): List<String> {
        // The when is exhaustive over SearchScenario, so a new scenario needs a branch here. Both
        // custom configs sum to 1.0, for example 0.3 + 0.4 + 0.2 + 0.1.
        val config = when (scenario) {
            SearchScenario.RECENT_FOCUS -> {
                // favor recent memories
                MemoryRerankSystem.RerankConfig(
                    semanticWeight = 0.3,
                    recencyWeight = 0.4,
                    importanceWeight = 0.2,
                    frequencyWeight = 0.1
                )
            }
            
            SearchScenario.IMPORTANT_FOCUS -> {
                // favor important memories
                MemoryRerankSystem.RerankConfig(
                    semanticWeight = 0.3,
                    recencyWeight = 0.1,
                    importanceWeight = 0.5,
                    frequencyWeight = 0.1
                )
            }
            
            SearchScenario.BALANCED -> {
                // default weights
                MemoryRerankSystem.RerankConfig()
            }
        }
        
        // Ten candidates are recalled for five outputs. Unlike enhancedMemorySearch, no score
        // threshold filter is applied afterwards.
        val vectorResults = vectorSystem.search(query, topK = 10)
        val rankedResults = rerankSystem.rerankVectorResults(vectorResults, config = config)
        val diverseResults = rerankSystem.diversitySampling(rankedResults, topK = 5)
        
        return diverseResults.map { it.content }
    }
    
    // ========== Helpers ==========
    
    /**
     * Lists up to two past memories whose emotion resembles the current one.
     */
    private fun generateEmotionTrigger(
        currentPad: PADValue,
        longTermMemory: LongTermMemory
    ): String {
        // A new MemoryManager is created on every call, so nothing is kept between prompt builds.
        val memoryManager = MemoryManager()
        val similarMemories = memoryManager.findSimilarEmotionMemories(
            currentPad, longTermMemory, 0.75
        )
        
        // Returning "" makes buildEnhancedSystemPrompt leave out the emotion-association section.
        if (similarMemories.isEmpty()) return ""
        
        val hints = mutableListOf("你的当前情绪让你想起了:")
        // At most two memories are listed, in the order findSimilarEmotionMemories returns them.
        similarMemories.take(2).forEach { memData ->
            hints.add("• ${memData.memory.time}: ${memData.memory.content}")
        }
        return hints.joinToString("\n")
    }
    
    /**
     * Offline status text by hours since the last interaction.
     */
    private fun generateOfflineStatus(hoursPassed: Double): String {
        // Branches are checked top-down and the first match wins, so 30 hours falls through to
        // else.
        return when {
            hoursPassed < 2.0 -> ""
            hoursPassed < 6.0 -> "刚才在休息，现在回来了"
            hoursPassed < 12.0 -> "离开了一段时间，做了些自己的事"
            hoursPassed < 24.0 -> "今天有点忙，现在才有空"
            else -> "好久不见！这段时间过得怎么样？"
        }
    }
    
    /**
     * Rough token estimate: CJK chars / 1.5 + English words + other chars / 3.
     */
    private fun estimateTokens(text: String): Int {
        // Only the U+4E00..U+9FFF ideograph block counts. CJK punctuation and other blocks go into
        // others.
        val chineseChars = text.count { it in '\u4E00'..'\u9FFF' }
        // Letters glued to digits, as in "abc123", have no word boundary after them, so they are
        // not counted as words.
        val englishMatches = Regex("\\b[a-zA-Z]+\\b").findAll(text).toList()
        val englishWords = englishMatches.size
        // others subtracts the letters of the words. "hi 你好" gives length 5, 2 CJK chars, 1 word
        // and 1 other.
        val others = text.length - chineseChars - englishMatches.sumOf { it.value.length }
        // others / 3 is integer division and truncates before the sum. For the example above this
        // gives 2 / 1.5 + 1 + 0 = 2.33, which converts to 2.
        return (chineseChars / 1.5 + englishWords + others / 3).toInt()
    }
}
