/*
 * Builds a long-term memory from four chat turns through ConversationManager, loads it into a
 * VectorMemorySystem, then runs the example and benchmark entry points against it. Most of these
 * entry points report only through android Log, so the tests read Robolectric's ShadowLog by tag
 * and check the messages and the numbers inside them, along with the objects some calls return.
 * The log is cleared before each test so lines from earlier tests cannot match.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.PsychCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MemoryEntryPointsTest {

    /**
     * JUnit creates a new test instance for each method, so every test starts from fresh, empty
     * objects.
     */
    private val conversationManager = ConversationManager()
    private val longTermMemory = LongTermMemory()
    private val vectorSystem = VectorMemorySystem()

    // Memories come from chat turns, as the chat screen merges them after each reply.
    @Before
    fun chat() {
        ShadowLog.clear()
        listOf(
            "我心情不好的时候很难过" to "我会一直陪着你",
            "上次我们讨论的那个话题让我很开心" to "我也觉得很有意思",
            "我们之前聊过的电影真让人感动" to "下次再一起看吧",
            "我喜欢吃火锅" to "好呀"
        ).forEach { (user, ai) -> conversationManager.extractAndMergeMemory(user, ai, longTermMemory) }
        // The vector index is built once, after all four turns have been merged into the memory.
        vectorSystem.updateFromJson(longTermMemory)
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Takes the first log line of the tag that contains the prefix and reads the digits right
     * after it, so "  - Token数: 42 个" gives 42. It throws if no line matches or no digit follows.
     */
    private fun number(tag: String, prefix: String) =
        logs(tag).first { it.contains(prefix) }.substringAfter(prefix).takeWhile { it.isDigit() }.toInt()

    @Test
    fun quickIntegrationTestRunsItsChecksOnTheConversationManager() {
        // The three runs share one manager and one memory. The ❌ check then covers all of their
        // log output together.
        QuickIntegrationTest.runQuickTest(conversationManager, longTermMemory)
        QuickIntegrationTest.runPerformanceBenchmark(conversationManager, longTermMemory)
        QuickIntegrationTest.runComparisonTest(conversationManager, longTermMemory)

        val tag = "QuickIntegrationTest"
        assertTrue(logs(tag).none { it.contains("❌") })
        assertTrue(logs(tag).contains("✅ 测试1通过: 检索到 1 条记忆"))
        assertTrue(logs(tag).any { it.startsWith("  1. 用户喜欢吃火锅") })
        assertTrue(number(tag, "  - Token数: ") > 0)
        assertTrue(logs(tag).any { it.startsWith("✅ 测试3通过") })
        assertTrue(logs(tag).any { it.startsWith("  - 平均Token: ") })
        assertTrue(logs(tag).any { it.startsWith("  - Token: ") })
    }

    @Test
    fun memoryPerformanceTestReportsBothMethodsWithTimings() {
        val report = MemoryPerformanceTest().runComparisonTest(vectorSystem, longTermMemory)

        assertEquals(5, report.originalResults.size)
        assertEquals(5, report.enhancedResults.size)
        // These are the per-query hit counts of the original method. Index 2 of the enhanced
        // results holds one hit, prefixed with its emotion label.
        assertEquals(listOf(0, 1, 1, 1, 0), report.originalResults.map { it.resultCount })
        assertEquals(listOf("[难过] 我心情不好的时候很难过"), report.enhancedResults[2].results)
        assertEquals(report.originalResults.map { it.timeMs }.average(), report.summary.avgOriginalTime, 0.0)
        assertEquals(report.enhancedResults.map { it.timeMs }.average(), report.summary.avgEnhancedTime, 0.0)
        // Three enhanced hits over five queries average to 0.6.
        assertEquals(0.6, report.summary.avgEnhancedCount, 0.0)
        assertTrue(logs("MemoryPerformanceTest").any { it.contains("平均检索时间 (增强)") })
    }

    @Test
    fun performanceTestExampleLogsItsResult() {
        PerformanceTestExample().runTest()
        assertTrue(logs("Test").any { it.startsWith("测试完成，平均速度提升: ") })
    }

    @Test
    fun apiHandlerExampleRetrievesAndBuildsPrompt() {
        ApiHandlerIntegrationExample().exampleUsage("我心情不好的时候怎么办", PsychCore(), longTermMemory, vectorSystem)

        assertTrue(logs("Example").contains("检索到 1 条记忆"))
        assertTrue(number("Example", "优化后上下文: ") > 0)
        // The token number logged for the final prompt must exceed the one logged for the
        // optimized context.
        assertTrue(number("Example", "最终Prompt: ") > number("Example", "优化后上下文: "))
    }

    @Test
    fun aStatedLikingEndsAtThePunctuation() {
        val memory = conversationManager.extractAndMergeMemory("我喜欢吃火锅，但是今天不想出门", "好呀", LongTermMemory())
        // Preference extraction stops at the comma, so the clause after it is not stored.
        assertEquals(listOf("喜欢吃火锅"), memory.userProfile!!.preferences.map { it.content })
    }

    @Test
    fun enhancedMemoryIntegrationSearchesAndBuildsContext() {
        val enhanced = EnhancedMemoryIntegration()
        val query = "上次我们讨论的那个话题"
        val hit = "[开心] 上次我们讨论的那个话题让我很开心"

        assertEquals(listOf(hit), enhanced.enhancedMemorySearch(query, vectorSystem))
        // The IMPORTANT_FOCUS weights return the same single hit for this query.
        assertEquals(listOf(hit), enhanced.searchWithCustomWeights(query, vectorSystem, SearchScenario.IMPORTANT_FOCUS))

        val context = enhanced.buildOptimizedContext(query, longTermMemory, vectorSystem)
        // The profile section lists the preference taken from the hotpot turn.
        assertTrue(context.text.contains("【用户档案】\n喜好偏好：\n 喜欢吃火锅"))
        assertTrue(context.text.endsWith("【相关记忆】\n $hit"))
        assertEquals(1, context.memoriesUsed)

        // A last interaction three hours ago selects the "rested, now back" line of the offline
        // section.
        val threeHoursAgo = System.currentTimeMillis() - 3 * 3600_000L
        val prompt = enhanced.buildEnhancedSystemPrompt("你是星织", query, PsychCore(lastInteractionTime = threeHoursAgo), longTermMemory, vectorSystem)
        assertTrue(prompt.prompt.startsWith("你是星织\n\n[📝 长期记忆 - 智能检索]\n${context.text}"))
        assertTrue(prompt.prompt.contains("[🌟 离线状态]\n刚才在休息，现在回来了"))
        // Matches the single vector hit in the context built above.
        assertEquals(1, prompt.memoriesUsed)
    }
}
