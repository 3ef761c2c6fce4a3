/*
 * Sends text through the single-character chat and checks what one turn produces. That covers the
 * typing line, segmented replies, stored messages and relationship and memory updates, plus the
 * local greeting reply and the error reply. A MockWebServer serves as the chat-completions
 * service, and each test waits with waitForMessages before reading the list and the data manager.
 */
package com.galrafen.ai.ui

import android.view.View
import android.widget.TextView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSendTest {

    private val server = MockWebServer()
    private val app get() = GalrafenApp.instance
    private val id = "default_galrafen"

    @After
    fun stopServer() = server.shutdown()

    /**
     * Returns the text of every adapter position, read through row(), in list order.
     */
    private fun ChatActivity.shownTexts() = (0 until messageList.adapter!!.itemCount)
        .map { messageList.row(it).findViewById<TextView>(R.id.tvMessage).text.toString() }

    @Test
    fun textSentFromTheCharacterListIsAnsweredInSegmentsAndKept() {
        // The JSON block carries the emotion and the relationship deltas; the text after "-----"
        // is split at each " $ ".
        server.enqueue(chatReply("""
            ```json
            {"internal_monologue": "TA加班好辛苦", "user_intent_analysis": "求共情",
             "pad_delta": {"p": -0.1, "a": -0.1, "d": 0.0}, "relationship_delta": {"trust": 3, "intimacy": 2, "stress": 1},
             "dominant_emotion": "sad", "memory_update": null}
            ```
            -----
            辛苦啦 $ 先好好休息一下 $ 我一直在这里陪你(｡･ω･｡)
        """.trimIndent()))
        server.start()
        useChatService(server)
        // copy() takes a snapshot, so later changes to the stored character don't move the
        // baseline.
        val before = app.dataManager.getCharacter(id)!!.psychCore.relationship.copy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.characterRow("星织").performClick()
        // Reuses the intent the character list started, so the chat gets the same extras it gets
        // in the app.
        val intent = main.startedActivity(ChatActivity::class.java)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()

        chat.send("今天加班到十点，好累")
        // The typing line shows, with the character's name, right after sending and before any
        // reply.
        assertEquals(View.VISIBLE, chat.typing.visibility)
        assertEquals("星织 正在输入…", chat.typing.text.toString())
        // The user's own text is listed before the reply arrives.
        waitUntil { chat.messageList.adapter!!.itemCount > 0 }
        assertEquals("今天加班到十点，好累", chat.shownTexts().first())
        chat.waitForMessages(id, 4)

        val replies = listOf("辛苦啦", "先好好休息一下", "我一直在这里陪你(｡･ω･｡)")
        assertEquals(listOf("今天加班到十点，好累") + replies, chat.shownTexts())
        // Every reply segment takes the reply's dominant_emotion.
        assertEquals(listOf("sad", "sad", "sad"), app.dataManager.getMessages(id).drop(1).map { it.emotion })
        assertTrue(server.takeRequest().body.readUtf8().contains("今天加班到十点，好累"))

        // A second activity built from the same intent must rebuild the history from storage.
        val reopened = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        assertEquals(listOf("今天加班到十点，好累") + replies, reopened.shownTexts())
        val after = app.dataManager.getCharacter(id)!!.psychCore.relationship
        // trust, intimacy and stress each move by the reply's relationship_delta, so +3, +2 and
        // +1.
        assertEquals(listOf(before.trust + 3, before.intimacy + 2, before.stress + 1), listOf(after.trust, after.intimacy, after.stress))
        val records = app.unifiedMemoryManager.getConversations(id)
        assertTrue(records.any { it.isUser && it.content == "今天加班到十点，好累" })
        assertTrue(records.any { !it.isUser && it.content.startsWith("辛苦啦") })
        assertEquals("sad", app.unifiedMemoryManager.getEmotionRecords(id, 1).single().emotion)
    }

    /**
     * No reply is enqueued and no request is made, so the answer to this exact text is picked
     * locally from two fixed replies.
     */
    @Test
    fun theExactGreetingsAreAnsweredWithoutACall() {
        server.start()
        useChatService(server)
        val chat = openChat(id)

        chat.send("晚安")
        chat.waitForMessages(id, 2)

        assertTrue(chat.shownTexts()[1] in listOf("晚安~", "好梦~"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aFailedCallShowsTheApiErrorMessage() {
        // The 500 status becomes the reply text through the error_api_failed string, with the
        // status and reason filled in, and that reply is stored with the emotion sad.
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        useChatService(server)
        val chat = openChat(id)

        chat.send("在干嘛呢")
        chat.waitForMessages(id, 2)

        assertEquals(chat.getString(R.string.error_api_failed, "HTTP 500: Server Error"), chat.shownTexts()[1])
        assertEquals("sad", app.dataManager.getMessages(id)[1].emotion)
    }
}
