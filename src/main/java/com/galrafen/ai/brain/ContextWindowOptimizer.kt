/*
 * Builds a memory context string for a query that fits an estimated token budget. optimizeContext
 * derives the budget, splits it into section shares, gathers profile, events, emotion-similar
 * memories and vector hits, trims each to its share, then joins them under labelled headers. The
 * result carries the text, its estimated token count, elapsed milliseconds and the gathered
 * memories. All budgets use the same character-based estimate, so they are approximate.
 */
package com.galrafen.ai.brain

class ContextWindowOptimizer(
    private val maxTokens: Int = 3000,
    private val safeThreshold: Double = 0.7
) {
    private val rerankSystem = MemoryRerankSystem()
    
    fun optimizeContext(
        query: String,
        longTermMemory: LongTermMemory,
        vectorSystem: VectorMemorySystem,
        currentPad: PADValue? = null
    ): OptimizedContext {
        // Wall-clock time spans the whole pipeline, including vector search and reranking.
        val startTime = System.currentTimeMillis()
        val tokenBudget = calculateTokenBudget()
        val allocation = allocateTokenBudget(tokenBudget)
        val retrievedMemories = retrieveRelevantMemories(query, longTermMemory, vectorSystem, allocation, currentPad)
        val optimizedText = buildOptimizedContext(retrievedMemories, allocation)
        val endTime = System.currentTimeMillis()
        return OptimizedContext(
            optimizedText,
            estimateTokens(optimizedText),
            endTime - startTime,
            retrievedMemories.getTotalCount(),
            retrievedMemories
        )
    }
    
    private fun calculateTokenBudget(): Int {
        // With the defaults this is 3000 * 0.7 = 2100 tokens.
        return (maxTokens * safeThreshold).toInt()
    }
    
    private fun allocateTokenBudget(totalBudget: Int): TokenAllocation {
        // Shares of 20%, 25%, 20%, 25% and 10% of 2100 give 420, 525, 420, 525 and 210, passed in
        // constructor order; toInt truncation can leave the sum slightly under budget.
        return TokenAllocation(
            (totalBudget * 0.2).toInt(),
            (totalBudget * 0.25).toInt(),
            (totalBudget * 0.2).toInt(),
            (totalBudget * 0.25).toInt(),
            (totalBudget * 0.1).toInt()
        )
    }
    
    private fun retrieveRelevantMemories(
        query: String,
        longTermMemory: LongTermMemory,
        vectorSystem: VectorMemorySystem,
        allocation: TokenAllocation,
        currentPad: PADValue?
    ): RetrievedMemories {
        val memories = RetrievedMemories()
        
        val profile = longTermMemory.userProfile
        if (profile != null) {
            memories.userProfile = buildUserProfileText(profile, allocation.userProfile)
        }
        
        memories.recentEvents = selectRecentEvents(longTermMemory.importantEvents, allocation.recentEvents)
        
        // Emotion memories are gathered only when a PAD value is supplied.
        if (currentPad != null) {
            memories.emotionMemories = selectEmotionMemories(longTermMemory, currentPad, allocation.emotionMemories)
        }
        
        // Ten candidates are requested, reranked, then narrowed by diversity sampling with 5
        // before the token fit.
        val vectorResults = vectorSystem.search(query, 10, 0.1)
        val rankedResults = rerankSystem.rerankVectorResults(vectorResults)
        val diverseResults = rerankSystem.diversitySampling(rankedResults, 5)
        memories.vectorSearchResults = fitToTokenBudget(diverseResults.map { it.content }, allocation.vectorSearch)
        
        return memories
    }
    
    private fun buildUserProfileText(profile: UserProfile, maxTokens: Int): String {
        val parts = mutableListOf<String>()
        profile.name?.let { parts.add("姓名：$it") }
        profile.birthday?.let { parts.add("生日：$it") }
        profile.occupation?.let { parts.add("职业：$it") }
        if (profile.profileNotes.isNotEmpty()) {
            parts.add("基本信息：")
            // Only the last three notes of the list are included.
            profile.profileNotes.takeLast(3).forEach { parts.add(" $it") }
        }
        if (profile.preferences.isNotEmpty()) {
            parts.add("喜好偏好：")
            profile.preferences.sortedByDescending { it.importance }.take(5).forEach { pref ->
                parts.add(" ${pref.content}")
            }
        }
        val text = parts.joinToString("\n")
        return truncateToTokens(text, maxTokens)
    }
    
    private fun selectRecentEvents(events: List<MemoryEvent>, maxTokens: Int): List<String> {
        // The five highest-importance events, not the newest, each formatted as "time: content".
        val selected = events.sortedByDescending { it.importance }.take(5).map { "${it.time}: ${it.content}" }
        return fitToTokenBudget(selected, maxTokens)
    }
    
    private fun selectEmotionMemories(longTermMemory: LongTermMemory, currentPad: PADValue, maxTokens: Int): List<String> {
        // A fresh MemoryManager is made per call; 0.7 is the similarity threshold and the first
        // three matches are used.
        val memoryManager = MemoryManager()
        val similarMemories = memoryManager.findSimilarEmotionMemories(currentPad, longTermMemory, 0.7)
        val selected = similarMemories.take(3).map { "${it.memory.time}: ${it.memory.content}" }
        return fitToTokenBudget(selected, maxTokens)
    }
    
    private fun buildOptimizedContext(memories: RetrievedMemories, allocation: TokenAllocation): String {
        val parts = mutableListOf<String>()
        // Empty sections are omitted; the leading "\n" on later headers plus the join puts a blank
        // line before each.
        if (memories.userProfile.isNotEmpty()) { parts.add("【用户档案】"); parts.add(memories.userProfile) }
        if (memories.recentEvents.isNotEmpty()) { parts.add("\n【最近重要事件】"); memories.recentEvents.forEach { parts.add(" $it") } }
        if (memories.emotionMemories.isNotEmpty()) { parts.add("\n【情绪联想记忆】"); memories.emotionMemories.forEach { parts.add(" $it") } }
        if (memories.vectorSearchResults.isNotEmpty()) { parts.add("\n【相关记忆】"); memories.vectorSearchResults.forEach { parts.add(" $it") } }
        return parts.joinToString("\n")
    }
    
    private fun fitToTokenBudget(texts: List<String>, maxTokens: Int): List<String> {
        val result = mutableListOf<String>()
        var currentTokens = 0
        for (text in texts) {
            val tokens = estimateTokens(text)
            // Items are taken in order until one overflows, then the loop stops, so a smaller
            // later item is never tried: budget 10 with items of 6, 5 and 2 tokens keeps only the
            // first.
            if (currentTokens + tokens <= maxTokens) {
                result.add(text)
                currentTokens += tokens
            } else break
        }
        return result
    }
    
    private fun truncateToTokens(text: String, maxTokens: Int): String {
        val currentTokens = estimateTokens(text)
        if (currentTokens <= maxTokens) return text
        // Characters are cut in proportion to the overshoot: 300 characters estimated at 200
        // tokens with a limit of 100 keep 150, then "..." is appended.
        val ratio = maxTokens.toDouble() / currentTokens
        val targetLength = (text.length * ratio).toInt()
        return text.take(targetLength) + "..."
    }
    
    // Rough token estimate from CJK characters, English words and the remaining characters
    private fun estimateTokens(text: String): Int {
        // Characters in U+4E00–U+9FFF each count as two-thirds of a token.
        val chineseChars = text.count { it.code in 0x4E00..0x9FFF }
        val englishMatches = Regex("\\b[a-zA-Z]+\\b").findAll(text).toList()
        val englishWords = englishMatches.size
        // Matched word letters are subtracted, leaving spaces, digits, punctuation and other
        // scripts.
        val otherChars = text.length - chineseChars - englishMatches.sumOf { it.value.length }
        // otherChars / 3 is integer division; e.g. "hello world" gives 0 + 2 + 1/3 = 2.
        return (chineseChars / 1.5 + englishWords + otherChars / 3).toInt()
    }
}
