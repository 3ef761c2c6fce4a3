package com.galrafen.ai.brain

import com.galrafen.ai.data.Character
import com.galrafen.ai.data.GroupChatConfig
import org.junit.Assert.assertEquals
import org.junit.Test

// Scores carry a random term of at most 0.1, so the members below differ by more than that where
// the order matters; randomFactor 0 keeps the random swap out.
class GroupChatSpeakerSelectionTest {

    private val manager = GroupChatManager(GroupChatConfig(randomFactor = 0.0))
    private val lively = Character(id = "a", name = "阿星", rolePrompt = "活泼开朗，热情外向")
    private val quiet = Character(id = "b", name = "秋岚", rolePrompt = "安静内向，沉默寡言")
    private val plain = Character(id = "c", name = "小云", rolePrompt = "普通的女孩")

    private fun ids(speakers: List<Character>) = speakers.map { it.id }

    @Test
    fun emptyGroupHasNoSpeakers() {
        assertEquals(emptyList<Character>(), manager.selectSpeakers("大家好吗？", emptyList()))
    }

    @Test
    fun clearFavouriteAnswersAloneEvenToAQuestion() {
        // 阿星 is named, lively and silent lately; 秋岚 is quiet and wrote most recent lines.
        val history = List(4) { "b" to "嗯" } + ("user" to "在吗")
        val speakers = manager.selectSpeakers("阿星，你在吗？", listOf(quiet, lively), history)
        assertEquals(listOf("a"), ids(speakers))
    }

    @Test
    fun questionWithCloseScoresGetsTwoSpeakersBestFirst() {
        // 阿星 has not spoken and is livelier; 小云 wrote 1 of the last 10 lines.
        val history = List(1) { "c" to "好" } + List(9) { "user" to "嗯" }
        val speakers = manager.selectSpeakers("今天吃什么呢", listOf(plain, lively), history)
        assertEquals(listOf("a", "c"), ids(speakers))
    }

    @Test
    fun statementWithCloseScoresGetsOneSpeaker() {
        val history = List(1) { "c" to "好" } + List(9) { "user" to "嗯" }
        val speakers = manager.selectSpeakers("今天天气不错", listOf(plain, lively), history)
        assertEquals(listOf("a"), ids(speakers))
    }

    @Test
    fun configBoundsTheSpeakerCount() {
        val members = listOf(lively, quiet, plain)
        val capped = GroupChatManager(GroupChatConfig(maxAiResponses = 1, randomFactor = 0.0))
        assertEquals(1, capped.selectSpeakers("大家在干嘛呢？", members).size)
        val atLeastTwo = GroupChatManager(GroupChatConfig(minAiResponses = 2, maxAiResponses = 3, randomFactor = 0.0))
        assertEquals(2, atLeastTwo.selectSpeakers("阿星", members).size)
        val unsmart = GroupChatManager(GroupChatConfig(maxAiResponses = 3, enableSmartSelection = false, randomFactor = 0.0))
        assertEquals(3, unsmart.selectSpeakers("今天天气不错", members).size)
    }
}
