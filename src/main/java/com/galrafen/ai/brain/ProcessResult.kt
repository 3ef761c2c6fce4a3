package com.galrafen.ai.brain

/**
 * 消息处理结果
 */
data class ProcessResult(
    val useFastPath: Boolean,
    val fastResponse: String?,
    val confidence: Double,
    val reason: String
)
