/*
 * Shows three ways to call EnhancedMemoryIntegration with the same user message: a top-5 vector
 * memory search, an optimized context built from long-term and vector memory with psychCore.state
 * as the current state, and a full system prompt built on a base prompt. Each result is only
 * logged, and none is returned.
 */
package com.galrafen.ai.brain

import android.util.Log
import com.galrafen.ai.data.PsychCore

/**
 * ApiHandler集成示例
 * 展示如何使用优化后的记忆检索系统
 */
class ApiHandlerIntegrationExample {
    
    /**
     * The three calls in exampleUsage all share this one instance.
     */
    private val enhancedMemory = EnhancedMemoryIntegration()
    
    /**
     * 示例：使用优化检索和上下文管理
     */
    fun exampleUsage(
        userMessage: String,
        psychCore: PsychCore,
        longTermMemory: LongTermMemory,
        vectorSystem: VectorMemorySystem
    ) {
        // 方案A：仅使用优化的记忆检索
        val memories = enhancedMemory.enhancedMemorySearch(
            query = userMessage,
            vectorSystem = vectorSystem,
            topK = 5
        )
        
        Log.d("Example", "检索到 ${memories.size} 条记忆")
        
        // 方案B：使用完整的上下文管理
        val optimizedContext = enhancedMemory.buildOptimizedContext(
            query = userMessage,
            longTermMemory = longTermMemory,
            vectorSystem = vectorSystem,
            currentPad = psychCore.state
        )
        
        // tokenCount is the size of the assembled context, which is logged so it can be compared
        // with the final prompt below.
        Log.d("Example", "优化后上下文: ${optimizedContext.tokenCount} tokens")
        
        // 方案C：构建完整的系统提示词
        val baseSystemPrompt = "你是一个AI助手"
        // Gets the whole psychCore instead of only its state, unlike buildOptimizedContext above.
        val enhancedPrompt = enhancedMemory.buildEnhancedSystemPrompt(
            baseSystemPrompt = baseSystemPrompt,
            userMessage = userMessage,
            psychCore = psychCore,
            longTermMemory = longTermMemory,
            vectorSystem = vectorSystem
        )
        
        Log.d("Example", "最终Prompt: ${enhancedPrompt.tokenCount} tokens")
    }
}
