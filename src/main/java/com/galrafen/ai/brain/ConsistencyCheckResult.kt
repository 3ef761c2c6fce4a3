package com.galrafen.ai.brain

/**
 * Carries the per-axis P, A and D differences alongside the issues and suggestions found.
 */
data class ConsistencyCheckResult(
    val isConsistent: Boolean,           // 一致性通过
    val issues: List<String>,            // 发现的问题
    val suggestions: List<String>,       // 修改建议
    val overallSuggestion: String,       // 综合建议
    val pDiff: Double,                   // P 轴差异
    val aDiff: Double,                   // A 轴差异
    val dDiff: Double                    // D 轴差异
)
