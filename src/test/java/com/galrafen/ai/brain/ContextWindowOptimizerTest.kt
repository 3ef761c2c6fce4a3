/*
 * Builds a memory with a profile, two emotional events of opposite mood and six important events,
 * then runs ContextWindowOptimizer.optimizeContext on it together with a separately filled
 * VectorMemorySystem. One test uses the default budget and the other a 100-token budget. Both
 * check the breakdown lists, the memoriesUsed count and the rendered section text.
 */
package com.galrafen.ai.brain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextWindowOptimizerTest {

    /**
     * All three PAD axes are negative. This puts it near the "考试没过" event's PAD and far from the
     * happy event's.
     */
    private val sad = PADValue(-0.6, -0.4, -0.2)

    private fun memory() = LongTermMemory(
        userProfile = UserProfile(name = "小林", occupation = "程序员"),
        emotionalEvents = mutableListOf(
            MemoryEvent("06-01", "考试没过很难过", "难过", 7, PADValue(-0.5, -0.3, -0.2)),
            MemoryEvent("06-02", "升职了特别开心", "开心", 7, PADValue(0.9, 0.8, 0.6))
        ),
        importantEvents = (1..6).map { MemoryEvent("06-1$it", "重要的事情第${it}件", importance = it + 3) }.toMutableList()
    )

    @Test
    fun defaultBudgetKeepsTopEventsCloseEmotionsAndVectorHits() {
        val vectors = VectorMemorySystem().apply {
            updateFromJson(LongTermMemory(importantEvents = mutableListOf(
                MemoryEvent("", "我们之前聊过养猫"), MemoryEvent("", "周末一起去爬山"), MemoryEvent("", "用户喜欢吃火锅")
            )))
        }

        val context = ContextWindowOptimizer().optimizeContext("我们之前聊过什么", memory(), vectors, sad)

        // Five of six events, most important first; only the emotion close to the current PAD.
        assertEquals((6 downTo 2).map { "06-1$it: 重要的事情第${it}件" }, context.breakdown.recentEvents)
        assertEquals(listOf("06-01: 考试没过很难过"), context.breakdown.emotionMemories)
        assertEquals(listOf("我们之前聊过养猫"), context.breakdown.vectorSearchResults)
        // Five important events, one emotion memory and one vector hit give 7.
        assertEquals(7, context.memoriesUsed)
        assertTrue(context.text.startsWith("【用户档案】\n姓名：小林\n职业：程序员\n\n【最近重要事件】"))
        assertTrue(context.text.contains("【情绪联想记忆】\n 06-01: 考试没过很难过\n\n【相关记忆】\n 我们之前聊过养猫"))
    }

    @Test
    fun smallBudgetCutsEventsAndVectorHitsAndTruncatesProfile() {
        // The added long note pushes the profile past its 14-token share, so it gets cut and ends
        // with "...".
        val memory = memory().apply { userProfile!!.profileNotes.add("住在海边的小城市，每天早上都去沙滩跑步") }

        val vectors = VectorMemorySystem().apply {
            updateFromJson(LongTermMemory(importantEvents = mutableListOf(MemoryEvent("", "你好，那天我们一起去海边散步看日落，还吃了好多新鲜的海鲜，真是开心的一天"))))
        }

        // 100 tokens * 0.7 = 70: events and vector hits get 17 tokens each (6 an event), the profile 14.
        val context = ContextWindowOptimizer(maxTokens = 100).optimizeContext("你好", memory, vectors)

        // At about 6 tokens per event, a 17-token share fits only the two most important events.
        // No PAD is passed in this call, and no emotion memory is listed.
        assertEquals(listOf("06-16: 重要的事情第6件", "06-15: 重要的事情第5件"), context.breakdown.recentEvents)
        assertTrue(context.breakdown.userProfile.endsWith("..."))
        assertTrue(context.breakdown.emotionMemories.isEmpty())
        assertFalse(context.text.contains("【情绪联想记忆】"))
        // The one long vector hit does not fit its 17-token share and is left out whole, not
        // shortened.
        assertTrue(context.breakdown.vectorSearchResults.isEmpty())
        // Only the two kept events are counted.
        assertEquals(2, context.memoriesUsed)
    }
}
