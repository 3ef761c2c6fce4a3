/*
 * Collects original and enhanced test results plus improvements, and condenses them into averages.
 */
package com.galrafen.ai.brain

data class TestReport(
    val originalResults: MutableList<TestResult> = mutableListOf(),
    val enhancedResults: MutableList<TestResult> = mutableListOf(),
    val improvements: MutableList<Improvement> = mutableListOf(),
    var summary: TestSummary = TestSummary()
) {
    /**
     * Replaces summary with a fresh snapshot, so call it after the lists are filled; an empty list
     * averages to NaN.
     */
    fun generateSummary() {
        // Each field averages its own list, so the result and improvement lists may differ in
        // length.
        summary = TestSummary(
            avgOriginalTime = originalResults.map { it.timeMs }.average(),
            avgEnhancedTime = enhancedResults.map { it.timeMs }.average(),
            avgOriginalScore = originalResults.map { it.avgScore }.average(),
            avgEnhancedScore = enhancedResults.map { it.avgScore }.average(),
            avgOriginalCount = originalResults.map { it.resultCount }.average(),
            avgEnhancedCount = enhancedResults.map { it.resultCount }.average(),
            avgSpeedImprovement = improvements.map { it.speedImprovement }.average(),
            avgQualityImprovement = improvements.map { it.qualityImprovement }.average()
        )
    }
}
