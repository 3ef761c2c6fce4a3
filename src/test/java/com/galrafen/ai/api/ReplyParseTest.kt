/*
 * Feeds raw model text straight into ApiHandler.parseAiResponse, using a handler with a default
 * config and no network. The tests check what becomes visible text and how leaked inner thoughts
 * are stripped. They also check how JSON is found with or without the separator and fence, the
 * defaults used when JSON is missing or broken, and how long text without markers is split into
 * $-separated segments.
 */
package com.galrafen.ai.api

import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.RelationshipDelta
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyParseTest {

    private val handler = ApiHandler(ApiConfig())

    /**
     * $ separates chat bubbles in textContent. Trimming drops the spaces around each marker.
     */
    private fun segments(text: String) = text.split("$").map { it.trim() }

    @Test
    fun structuredReplyDropsLeakedThoughtsFromVisibleSegments() {
        val parsed = handler.parseAiResponse("""
            ```json
            {"internal_monologue": "TA慌了", "pad_delta": {"p": -0.2, "a": 0.3, "d": 0.0}, "dominant_emotion": "calm", "memory_update": null}
            ```
            -----
            别急 $ 我陪你想办法【内心：TA好像很慌】 $ 先喝口水(小声OS：我也慌) 内心：其实我也不知道怎么办
        """.trimIndent())

        // The bracketed 【内心：…】 part, the parenthesised (小声OS：…) part and the trailing 内心：… clause
        // are all removed, leaving three clean segments.
        assertEquals(listOf("别急", "我陪你想办法", "先喝口水"), segments(parsed.textContent))
        assertEquals("TA慌了", parsed.internalMonologue)
        assertEquals(PADDelta(-0.2, 0.3, 0.0), parsed.padDelta)
        // Missing relationship_delta reads as no change; JSON null gives no memory update.
        assertEquals(RelationshipDelta(), parsed.relationshipDelta)
        assertEquals(null, parsed.memoryUpdate)
    }

    @Test
    fun jsonWithoutSeparatorOrBareJsonIsReadAndCutFromText() {
        val noSeparator = handler.parseAiResponse("我到啦\n```json\n{\"dominant_emotion\": \"calm\", \"pad_delta\": {\"p\": 0.2}}\n```\n在门口等你")
        // The fenced block is cut out and the text before and after it is joined with one space.
        assertEquals("我到啦 在门口等你", noSeparator.textContent)
        // Missing PAD fields read as 0.0, so a block with only p = 0.2 gives (0.2, 0.0, 0.0).
        assertEquals(PADDelta(0.2, 0.0, 0.0), noSeparator.padDelta)
        assertEquals("calm", noSeparator.dominantEmotion)

        // An unfenced JSON object at the start is also parsed and removed, leaving only the text
        // after it.
        val bare = handler.parseAiResponse("{\"internal_monologue\": \"算了\", \"relationship_delta\": {\"trust\": -1, \"intimacy\": 0, \"stress\": 2}, \"dominant_emotion\": \"calm\"} 好吧")
        assertEquals("好吧", bare.textContent)
        assertEquals("算了", bare.internalMonologue)
        assertEquals(RelationshipDelta(-1, 0, 2), bare.relationshipDelta)
    }

    @Test
    fun malformedOrMissingJsonGivesDefaultDeltas() {
        // The truncated object fails to parse. The text after the separator is still kept, and the
        // same defaults apply as for plain text with no JSON.
        val malformed = handler.parseAiResponse("```json\n{\"pad_delta\": {\"p\": 0.3,\n```\n-----\n好呀")
        val plain = handler.parseAiResponse("好呀")
        for (parsed in listOf(malformed, plain)) {
            assertEquals("好呀", parsed.textContent)
            assertEquals("大模型未返回内心独白", parsed.internalMonologue)
            assertEquals(PADDelta(0.1, 0.05, 0.0), parsed.padDelta)
            assertEquals(RelationshipDelta(1, 1, 0), parsed.relationshipDelta)
            assertEquals("neutral", parsed.dominantEmotion)
        }
    }

    @Test
    fun longTextWithoutMarkersIsSplitAfterSentenceEnds() {
        val first = "今天下班路上看到的晚霞特别好看，我在天桥上站着看了好久。"
        val second = "后来天慢慢黑了，路灯一盏一盏亮起来，感觉整个人都放松了！"
        val third = "你那边今天怎么样？"

        // With no $ present, the text is split after each sentence-ending mark (。！？), so three
        // sentences become three segments.
        assertEquals(listOf(first, second, third), segments(handler.parseAiResponse(first + second + third).textContent))
        // A reply that already has a marker is left as the model split it.
        assertEquals(listOf(first + second, third), segments(handler.parseAiResponse("$first$second $ $third").textContent))
    }
}
