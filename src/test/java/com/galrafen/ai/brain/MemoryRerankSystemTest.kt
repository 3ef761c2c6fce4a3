/*
 * Checks MemoryRerankSystem on hand-built search hits and a fixed now: rerankVectorResults blends
 * each hit's similarity with its timestamp, importance and access_count metadata into finalScore
 * and sorts by it, weighted by a default or caller-given RerankConfig. diversitySampling and
 * filterByThreshold then work on that ranked list.
 */
package com.galrafen.ai.brain

import org.junit.Assert.assertEquals
import org.junit.Test

class MemoryRerankSystemTest {

    private val rerank = MemoryRerankSystem()
    private val now = 1_700_000_000_000L
    /**
     * Fourteen days in milliseconds, so the old hit's timestamp lies two weeks before now.
     */
    private val twoWeeks = 14 * 24 * 3600_000L

    /**
     * Turns keyword pairs into the metadata map. memoryId is fixed at 0 because none of these
     * checks reads it.
     */
    private fun hit(content: String, similarity: Double, vararg meta: Pair<String, Any>) =
        SearchResult(content, mapOf(*meta), similarity, 0)

    @Test
    fun rerankWeighsRecencyImportanceAndUseAboveSimilarity() {
        val oldTrivial = hit("旧的小事", 0.6, "timestamp" to now - twoWeeks, "importance" to 2)
        // The expected scores treat importance 10 as 1.0 and importance 2 as 0.2. Nine accesses
        // give ln 10 / ln 100 = 0.5, and no access_count gives 0.
        val freshImportant = hit("重要的新事", 0.4, "timestamp" to now, "importance" to 10, "access_count" to 9)

        val ranked = rerank.rerankVectorResults(listOf(oldTrivial, freshImportant), now)

        assertEquals(listOf("重要的新事", "旧的小事"), ranked.map { it.content })
        // 0.4*0.4 + 0.25*1 + 0.2*1.0 + 0.15*ln10/ln100 and 0.4*0.6 + 0.25*0.25 + 0.2*0.2 + 0
        assertEquals(0.685, ranked[0].finalScore, 1e-3)
        assertEquals(0.3425, ranked[1].finalScore, 1e-3)
        // originalScore keeps the input similarity unchanged, while finalScore holds the blend.
        assertEquals(0.6, ranked[1].originalScore, 0.0)
        // Weights set by the caller change the order: semantic similarity alone keeps the old hit first.
        val semanticOnly = MemoryRerankSystem.RerankConfig(1.0, 0.0, 0.0, 0.0)
        assertEquals("旧的小事", rerank.rerankVectorResults(listOf(oldTrivial, freshImportant), now, semanticOnly)[0].content)
    }

    @Test
    fun diversitySamplingDropsNearDuplicatesAndThresholdKeepsEqualScores() {
        val ranked = rerank.rerankVectorResults(listOf(
            hit("用户喜欢吃火锅", 0.9), hit("用户喜欢吃火锅", 0.8), hit("我们聊过养猫", 0.7), hit("周末去爬山", 0.6)
        ), now)

        // The two identical texts count as near duplicates, so the 0.8 copy is skipped and the 0.7
        // hit takes second place.
        val diverse = rerank.diversitySampling(ranked, topK = 2)
        assertEquals(listOf("用户喜欢吃火锅", "我们聊过养猫"), diverse.map { it.content })

        // The third hit's own score is used as the threshold, so keeping three shows that a score
        // equal to the threshold passes.
        val kept = rerank.filterByThreshold(ranked, ranked[2].finalScore)
        assertEquals(3, kept.size)
    }
}
