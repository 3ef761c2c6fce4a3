/*
 * Runs five fixed Chinese queries through two retrieval paths and logs how they compare. For each
 * query, testOriginalMethod times one VectorMemorySystem.search, and testEnhancedMethod times a
 * wider search followed by MemoryRerankSystem reranking, diversity sampling and threshold
 * filtering. calculateImprovement turns the two TestResult values into percentage changes.
 * runComparisonTest gathers all three into one TestReport and calls generateSummary before
 * printReport, because printReport and generateConclusion read report.summary.
 */
package com.galrafen.ai.brain

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 🧪 记忆性能测试工具
 *
 * 作用：
 * - 对比原有系统和增强系统的检索性能
 * - 量化改进效果
 * - 生成测试报告
 */
class MemoryPerformanceTest {

    private val TAG = "MemoryPerformanceTest"

    /**
     * 运行完整的性能对比测试
     */
    fun runComparisonTest(
        vectorSystem: VectorMemorySystem,
        longTermMemory: LongTermMemory
    ): TestReport {
        Log.d(TAG, "🧪 开始性能对比测试...")

        // 测试查询集
        val testQueries = listOf(
            "你还记得我喜欢什么吗",
            "我们之前聊过什么",
            "我心情不好的时候",
            "上次我们讨论的那个话题",
            "你对我的了解有多少"
        )

        // Each pass of the loop adds one entry to each of the report's three lists, so they stay
        // in query order together.
        val report = TestReport()

        for (query in testQueries) {
            Log.d(TAG, "\n📝 测试查询: $query")

            // 测试原有方法
            val originalResult = testOriginalMethod(query, vectorSystem)
            report.originalResults.add(originalResult)

            // 测试增强方法
            val enhancedResult = testEnhancedMethod(query, vectorSystem, longTermMemory)
            report.enhancedResults.add(enhancedResult)

            // 计算改进
            val improvement = calculateImprovement(originalResult, enhancedResult)
            report.improvements.add(improvement)

            // These percentages are logged as raw doubles, without the formatting printReport
            // applies.
            Log.d(TAG, """
                📊 对比结果:
                - 原有方法: ${originalResult.resultCount}条, ${originalResult.timeMs}ms
                - 增强方法: ${enhancedResult.resultCount}条, ${enhancedResult.timeMs}ms
                - 性能提升: ${improvement.speedImprovement}%
                - 质量提升: ${improvement.qualityImprovement}%
            """.trimIndent())
        }

        // 生成汇总
        report.generateSummary()

        // 打印报告
        printReport(report)

        return report
    }

    /**
     * 测试原有方法（纯向量检索）
     */
    private fun testOriginalMethod(
        query: String,
        vectorSystem: VectorMemorySystem
    ): TestResult {
        // Timing uses wall-clock milliseconds, so a search that finishes within one millisecond
        // gives a timeMs of 0.
        val startTime = System.currentTimeMillis()

        // 使用原有的搜索方法
        val results = vectorSystem.search(query, 5, 0.1)

        val endTime = System.currentTimeMillis()

        // average() of an empty list is NaN, so a search with no hits reports avgScore 0.0;
        // calculateImprovement then reports no quality change.
        return TestResult(
            method = "原有方法",
            query = query,
            resultCount = results.size,
            timeMs = endTime - startTime,
            avgScore = results.map { it.similarity }.average().takeIf { !it.isNaN() } ?: 0.0,
            results = results.map { it.content }
        )
    }

    /**
     * 测试增强方法（向量检索 + 重排序）
     */
    private fun testEnhancedMethod(
        query: String,
        vectorSystem: VectorMemorySystem,
        longTermMemory: LongTermMemory
    ): TestResult {
        // The timed span includes constructing MemoryRerankSystem, so its setup cost counts
        // against the enhanced path.
        val startTime = System.currentTimeMillis()

        // 创建重排序系统
        val rerankSystem = MemoryRerankSystem()

        // 1. 向量检索
        val vectorResults = vectorSystem.search(query, 10, 0.1)

        // 2. 重排序
        val rankedResults = rerankSystem.rerankVectorResults(vectorResults)

        // 3. 多样性保持
        val diverseResults = rerankSystem.diversitySampling(rankedResults, 5)

        // 4. 阈值裁剪
        val filteredResults = rerankSystem.filterByThreshold(diverseResults, 0.3)

        // The search asks for 10 instead of 5, then reranks, applies diversity sampling with 5,
        // and filters with 0.3. resultCount is taken after the threshold step, so it can differ
        // from the original path's count.
        val endTime = System.currentTimeMillis()

        // This avgScore averages finalScore from the reranked entries, while the original path
        // averages similarity.
        return TestResult(
            method = "增强方法",
            query = query,
            resultCount = filteredResults.size,
            timeMs = endTime - startTime,
            avgScore = filteredResults.map { it.finalScore }.average().takeIf { !it.isNaN() } ?: 0.0,
            results = filteredResults.map { it.content }
        )
    }

    /**
     * 计算改进程度
     */
    private fun calculateImprovement(
        original: TestResult,
        enhanced: TestResult
    ): Improvement {
        // A positive value means the enhanced path was faster: 50 ms against 40 ms gives
        // (50-40)/50*100 = 20%, and 40 ms against 60 ms gives -50%. An original time of 0 yields
        // 0.0 rather than dividing by zero.
        val speedImprovement = if (original.timeMs > 0) {
            ((original.timeMs - enhanced.timeMs).toDouble() / original.timeMs * 100)
        } else 0.0

        // This is the relative change in average score: going from 0.50 to 0.60 gives
        // (0.60-0.50)/0.50*100 = 20%. An original average of 0 yields 0.0.
        val qualityImprovement = if (original.avgScore > 0) {
            ((enhanced.avgScore - original.avgScore) / original.avgScore * 100)
        } else 0.0

        return Improvement(
            query = original.query,
            speedImprovement = speedImprovement,
            qualityImprovement = qualityImprovement,
            originalTime = original.timeMs,
            enhancedTime = enhanced.timeMs,
            originalScore = original.avgScore,
            enhancedScore = enhanced.avgScore
        )
    }

    /**
     * 打印测试报告
     */
    private fun printReport(report: TestReport) {
        // The query count comes from originalResults, and the timestamp is formatted when the
        // report is printed.
        Log.d(TAG, """
            
            ${"\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"}
            ║           📊 记忆系统性能对比测试报告                      ║
            ${"\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"}
            
            【测试概况】
            - 测试查询数: ${report.originalResults.size}
            - 测试时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}
            
            【性能指标】
            - 平均检索时间 (原有): ${report.summary.avgOriginalTime}ms
            - 平均检索时间 (增强): ${report.summary.avgEnhancedTime}ms
            - 速度提升: ${String.format("%.1f", report.summary.avgSpeedImprovement)}%
            
            【质量指标】
            - 平均相关性分数 (原有): ${String.format("%.3f", report.summary.avgOriginalScore)}
            - 平均相关性分数 (增强): ${String.format("%.3f", report.summary.avgEnhancedScore)}
            - 质量提升: ${String.format("%.1f", report.summary.avgQualityImprovement)}%
            
            【结果数量】
            - 平均结果数 (原有): ${String.format("%.1f", report.summary.avgOriginalCount)}条
            - 平均结果数 (增强): ${String.format("%.1f", report.summary.avgEnhancedCount)}条
            
            【详细对比】
        """.trimIndent())

        // Entries are numbered from 1, and each query is logged in a single call.
        report.improvements.forEachIndexed { index, imp ->
            Log.d(TAG, """
                ${index + 1}. ${imp.query}
                   速度: ${imp.originalTime}ms → ${imp.enhancedTime}ms (${String.format("%.1f", imp.speedImprovement)}%)
                   质量: ${String.format("%.3f", imp.originalScore)} → ${String.format("%.3f", imp.enhancedScore)} (${String.format("%.1f", imp.qualityImprovement)}%)
            """.trimIndent())
        }

        Log.d(TAG, """
            
            【结论】
            ${generateConclusion(report)}
            
            ${"\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"}
        """.trimIndent())
    }

    /**
     * 生成结论
     */
    private fun generateConclusion(report: TestReport): String {
        val speedUp = report.summary.avgSpeedImprovement
        val qualityUp = report.summary.avgQualityImprovement

        // Branches are tested from the top, and both metrics must clear each bar. Speed 35% with
        // quality 15% lands in the second branch.
        return when {
            speedUp > 20 && qualityUp > 20 -> "✅ 增强方法在速度和质量上都有显著提升，强烈推荐使用！"
            speedUp > 10 && qualityUp > 10 -> "✅ 增强方法表现良好，建议采用。"
            // Both gains must be strictly positive. A 0.0 produced by either divide-by-zero guard
            // sends the result to the else message.
            speedUp > 0 && qualityUp > 0 -> "✅ 增强方法有一定改进，可以考虑使用。"
            else -> "⚠️ 增强方法在当前数据集上改进不明显，建议调整参数。"
        }
    }
}
