/*
 * Drives ApiHandler and the chat screen against a local MockWebServer that answers in the chat
 * completions JSON shape. The @Before hook saves settings whose API config points at that server.
 * Each test enqueues responses in the order the calls will be made, then reads the recorded
 * requests back in arrival order. The tests cover the request layout, parsing of a structured
 * reply, the two-stage thinking path and its fallback, error results for HTTP failures and
 * unreadable bodies, and how refusal-like text is handled.
 */
package com.galrafen.ai.api

import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.data.MemoryUpdate
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.RelationshipDelta
import com.galrafen.ai.ui.openChat
import com.galrafen.ai.ui.send
import com.galrafen.ai.ui.useChatService
import com.galrafen.ai.ui.waitForMessages
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiCallTest {

    private val server = MockWebServer()
    /**
     * Both getters re-read the app instance and the stored character on every access; nothing is
     * cached in the test.
     */
    private val app get() = GalrafenApp.instance
    private val character get() = app.dataManager.getCharacter("default_galrafen")!!
    /**
     * Five alternating turns ending with a user line. The sent message list must be these five
     * plus one leading system message.
     */
    private val history = listOf(
        mapOf("role" to "user", "content" to "在吗"),
        mapOf("role" to "assistant", "content" to "在呀"),
        mapOf("role" to "user", "content" to "明天要面试，好紧张"),
        mapOf("role" to "assistant", "content" to "你准备了很久呀"),
        mapOf("role" to "user", "content" to "我喜欢这家公司，怕搞砸")
    )
    /**
     * The reply format the parser expects: a fenced JSON block of state changes, a dashed
     * separator line, then the visible text, whose chat bubbles are separated by $.
     */
    private val structured = """
        ```json
        {"internal_monologue": "TA很紧张", "user_intent_analysis": "求共情",
         "pad_delta": {"p": 0.1, "a": 0.2, "d": -0.1}, "relationship_delta": {"trust": 2, "intimacy": 1, "stress": 3},
         "dominant_emotion": "anxious", "memory_update": {"type": "preference", "content": "用户喜欢这家公司"}}
        ```
        -----
        别怕 $ 你准备得够充分了 $ 明天我等你消息
    """.trimIndent()

    @Before
    fun pointApiAtServer() {
        server.start()
        val settings = app.dataManager.getSettings()
        // The settings are saved, not just passed in, so code that reads them from dataManager,
        // such as the chat screen, also talks to the mock server.
        settings.apiConfig = ApiConfig(ApiProvider.SPIKEY, "test-key", server.url("/v1/chat/completions").toString(), "test-model")
        app.dataManager.saveSettings(settings)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Wraps content in a minimal completions body: one choice holding an assistant message with
     * finish_reason "stop".
     */
    private fun reply(content: String) = MockResponse().setBody(
        Gson().toJson(mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop"))))
    )

    /**
     * takeRequest blocks until a request has arrived and returns requests in arrival order, so
     * each call reads the next request made.
     */
    private fun sentBody() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    // The call ChatActivity.callAISingle makes in single-stage mode.
    private fun callLikeChat(handler: ApiHandler) = runBlocking {
        handler.callApi(
            messages = history,
            systemPrompt = character.rolePrompt,
            psychCore = character.psychCore,
            memoryContext = "",
            offlineLife = "",
            emotionTrigger = "",
            emotionHistory = handler.conversationManager.getEmotionHistory(),
            psychologyEnhanced = ""
        )
    }

    private fun callWithThinking(handler: ApiHandler) = runBlocking {
        handler.callApiWithThinking(
            messages = history,
            systemPrompt = character.rolePrompt,
            psychCore = character.psychCore,
            emotionHistory = handler.conversationManager.getEmotionHistory()
        )
    }

    @Test
    fun chatCallGetsParsedReplyFromServer() {
        server.enqueue(reply(structured))

        // The cast throws and fails the test if the handler returned an error result.
        val result = callLikeChat(ApiHandler(app.dataManager.getSettings().apiConfig)) as ApiResult.Success

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer test-key", request.getHeader("Authorization"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("test-model", body["model"].asString)
        assertEquals(false, body["stream"].asBoolean)
        val messages = body.getAsJsonArray("messages")
        // Five history turns plus one system message gives 6.
        assertEquals(history.size + 1, messages.size())
        val system = messages[0].asJsonObject
        assertEquals("system", system["role"].asString)
        assertTrue(system["content"].asString.startsWith(character.rolePrompt))
        assertTrue(system["content"].asString.contains("[输出格式]"))
        assertEquals("我喜欢这家公司，怕搞砸", messages[history.size].asJsonObject["content"].asString)

        val parsed = result.parsed
        assertEquals("anxious", parsed.dominantEmotion)
        assertEquals("TA很紧张", parsed.internalMonologue)
        assertEquals(PADDelta(0.1, 0.2, -0.1), parsed.padDelta)
        assertEquals(RelationshipDelta(2, 1, 3), parsed.relationshipDelta)
        assertEquals(MemoryUpdate("preference", "用户喜欢这家公司"), parsed.memoryUpdate)
        // Splitting the visible text on $ and trimming gives the three bubbles from the reply.
        assertEquals(listOf("别怕", "你准备得够充分了", "明天我等你消息"), parsed.textContent.split("$").map { it.trim() })
    }

    @Test
    fun dualStageSwitchMakesThinkingCallThenReplyCall() {
        server.enqueue(reply("TA嘴上说怕，其实很在意这次机会。我想先稳住TA。"))
        server.enqueue(reply(structured))
        // The first queued reply answers the thinking call and the second answers the final call.
        // The chat service is switched to dual-stage mode before the chat opens.
        useChatService(server) { dualStageThinkingEnabled = true }
        val chat = openChat("default_galrafen")

        chat.send("明天要面试，好紧张")
        // Waits for four stored messages: the user line plus the three reply segments.
        chat.waitForMessages("default_galrafen", 4)

        assertEquals(2, server.requestCount)
        val thinking = sentBody()
        // The thinking request is capped at 200 tokens and quotes the user message in its system
        // prompt. The final request allows 2048 tokens and carries the thinking text under its own
        // heading.
        assertEquals(200, thinking["max_tokens"].asInt)
        assertTrue(thinking.getAsJsonArray("messages")[0].asJsonObject["content"].asString.contains("\"明天要面试，好紧张\""))
        val final = sentBody()
        assertEquals(2048, final["max_tokens"].asInt)
        assertTrue(final.getAsJsonArray("messages")[0].asJsonObject["content"].asString.contains("【💭 你刚才的思考】\nTA嘴上说怕，其实很在意这次机会。"))
        val stored = app.dataManager.getMessages("default_galrafen")
        assertEquals(listOf("明天要面试，好紧张", "别怕", "你准备得够充分了", "明天我等你消息"), stored.map { it.content })
        assertEquals("anxious", stored.last().emotion)
    }

    @Test
    fun failedThinkingStageFallsBackToSingleCall() {
        // The 503 fails the thinking stage, so the handler makes a second, single-stage call with
        // the format instructions. The first recorded request is the failed thinking one, with 200
        // tokens.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(reply(structured))

        val result = callWithThinking(ApiHandler(app.dataManager.getSettings().apiConfig)) as DualStageResult.Success

        assertEquals(2, server.requestCount)
        assertEquals(200, sentBody()["max_tokens"].asInt)
        assertTrue(sentBody().getAsJsonArray("messages")[0].asJsonObject["content"].asString.contains("[输出格式]"))
        // After the fallback, the monologue is the fixed text marking that the thinking stage
        // failed.
        assertEquals("（思考阶段失败，直接回复）", result.internalMonologue)
        assertEquals("anxious", result.parsed.dominantEmotion)
    }

    @Test
    fun non2xxOrUnreadableAnswerGivesErrorResult() {
        val handler = ApiHandler(app.dataManager.getSettings().apiConfig)
        server.enqueue(MockResponse().setResponseCode(500))
        // The message is built from the status code and the reason phrase MockWebServer sends:
        // "Server Error" for 5xx and "Client Error" for 4xx.
        assertEquals(ApiResult.Error("HTTP 500: Server Error"), callLikeChat(handler))

        // A 2xx body without choices ends in the catch, which gives no detail.
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(ApiResult.Error("连接失败"), callLikeChat(handler))

        // Dual stage: the thinking call succeeds, the reply call fails.
        server.enqueue(reply("想一想"))
        server.enqueue(MockResponse().setResponseCode(429))
        // The thinking call succeeds, so the error carries the status of the reply call.
        assertEquals(DualStageResult.Error("HTTP 429: Client Error"), callWithThinking(handler))
    }

    @Test
    fun refusalIsRewrittenInCharacterWithDefaultDeltas() {
        server.enqueue(reply("作为AI，我无法回答这个问题。"))

        val result = callLikeChat(ApiHandler(app.dataManager.getSettings().apiConfig)) as ApiResult.Success

        // The default state has dominance 0.1, between the shy and the blunt lines.
        assertEquals("这个话题有点太深了,我怕说错话。我们聊点轻松的吧?🌸", result.rawResponse)
        assertEquals(result.rawResponse, result.parsed.textContent)
        // These are the same default deltas used for a reply without JSON (P 0.1, A 0.05, D 0;
        // trust 1, intimacy 1, stress 0).
        assertEquals(PADDelta(0.1, 0.05, 0.0), result.parsed.padDelta)
        assertEquals(RelationshipDelta(1, 1, 0), result.parsed.relationshipDelta)
    }

    @Test
    fun anInCharacterReplyUsingARefusalWordKeepsItsTextAndDeltas() {
        val handler = ApiHandler(app.dataManager.getSettings().apiConfig)
        // Puts refusal-like words into the monologue and the visible text of an otherwise valid
        // structured reply. Both the single-stage and the dual-stage path must keep that reply as
        // it is.
        val inCharacter = structured.replace("TA很紧张", "我无法不担心TA").replace("明天我等你消息", "我不能替你去但我等你消息")
        server.enqueue(reply(inCharacter))
        val single = (callLikeChat(handler) as ApiResult.Success).parsed
        server.enqueue(reply("想一想"))
        server.enqueue(reply(inCharacter))
        val dual = (callWithThinking(handler) as DualStageResult.Success).parsed

        for (parsed in listOf(single, dual)) {
            assertEquals("我无法不担心TA", parsed.internalMonologue)
            assertEquals(RelationshipDelta(2, 1, 3), parsed.relationshipDelta)
            assertEquals("我不能替你去但我等你消息", parsed.textContent.split("$").last().trim())
        }
    }
}
