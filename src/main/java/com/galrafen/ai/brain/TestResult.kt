/*
 * Records the outcome of running one query with a named method, including elapsed milliseconds,
 * hit count, average score and returned texts.
 */
package com.galrafen.ai.brain

data class TestResult(
    val method: String,
    val query: String,
    val resultCount: Int,
    val timeMs: Long,
    val avgScore: Double,
    val results: List<String>
)
