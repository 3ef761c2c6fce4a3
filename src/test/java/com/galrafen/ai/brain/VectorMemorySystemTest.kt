/*
 * Loads a LongTermMemory into VectorMemorySystem through updateFromJson and searches it by text.
 * Hits come back best first, capped by topK, and carry type and importance metadata. A memory
 * returned once scores 1.1 times higher the next time it is found.
 */
package com.galrafen.ai.brain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VectorMemorySystemTest {

    /**
     * The emotional event is listed first. The memoryId assertions expect the first two important
     * events at ids 1 and 2.
     */
    private fun loaded() = VectorMemorySystem().apply {
        updateFromJson(LongTermMemory(
            emotionalEvents = mutableListOf(MemoryEvent("", "我心情不好的时候想听歌", importance = 7)),
            importantEvents = mutableListOf(
                MemoryEvent("", "我们之前聊过养猫", importance = 8), MemoryEvent("", "我们之前去过海边"), MemoryEvent("", "周末一起去爬山")
            )
        ))
    }

    @Test
    fun searchReturnsMemoriesSharingQueryWordsBestFirst() {
        val vectors = loaded()

        val hits = vectors.search("我们之前聊过养猫", topK = 5)

        assertEquals(listOf("我们之前聊过养猫", "我们之前去过海边"), hits.map { it.content })
        assertEquals(listOf(1, 2), hits.map { it.memoryId })
        // importance defaults away only where it is not given: the second event carries no
        // importance.
        assertEquals(mapOf("type" to "important_event", "importance" to 8), hits[0].metadata)
        assertTrue(hits[0].similarity > hits[1].similarity)
        assertEquals(1, vectors.search("我们之前聊过养猫", topK = 1).size)
        // A query sharing no words with any memory returns an empty list, not low-scored hits.
        assertTrue(vectors.search("今天天气怎么样", topK = 5).isEmpty())
    }

    @Test
    fun searchingAMemoryRaisesItsNextScore() {
        val vectors = loaded()
        val first = vectors.search("周末一起去爬山").single().similarity
        // The boost is multiplicative: the second search's similarity is the first one times 1.1.
        assertEquals(first * 1.1, vectors.search("周末一起去爬山").single().similarity, 1e-6)
    }
}
