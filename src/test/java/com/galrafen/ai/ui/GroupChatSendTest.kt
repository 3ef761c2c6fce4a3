/*
 * Runs the group chat of two default characters against a MockWebServer whose dispatcher builds
 * each answer from the request itself. openGroup works out which member a request is for from a
 * line in its prompt, then returns the text the test's lambda makes from it. Each test sends a
 * message and pumps the main looper while the network threads work. It then checks the stored
 * group messages, the request count, the typing indicator, toasts and the rows shown. Because
 * replies between members depend on chance and on wall-clock intervals, the loops poll with both
 * real sleeps and looper time.
 */
package com.galrafen.ai.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.GroupChat
import com.galrafen.ai.data.GroupChatMessage
import com.galrafen.ai.data.GroupMessageType
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GroupChatSendTest {

    private val server = MockWebServer()
    private val dataManager get() = GalrafenApp.instance.dataManager
    /**
     * Stored only inside openGroup; this same instance's id is put into every intent.
     */
    private val group = GroupChat(name = "周末小组", memberIds = mutableListOf("default_galrafen", "default_qiulan"))
    /**
     * A getter, so each call builds a fresh intent for the same group id.
     */
    private val intent get() = Intent(RuntimeEnvironment.getApplication(), GroupChatActivity::class.java).putExtra("group_id", group.id)

    @After
    fun stopServer() = server.shutdown()

    /**
     * Opens the group of 星织 and 秋岚 with [server] as its chat-completions service, which answers
     * each request with [reply] of the request body and the member's name read from the prompt.
     */
    private fun openGroup(reply: (body: String, name: String) -> String): GroupChatActivity {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is read once here, because reading drains the recorded buffer, and the
                // same string is passed to the lambda.
                val body = request.body.readUtf8()
                // Any request whose prompt lacks the 星织 line is treated as a request for the other
                // member.
                return chatReply(reply(body, if (body.contains("你是 星织，")) "星织" else "秋岚"))
            }
        }
        server.start()
        useChatService(server)
        // Saved before the activity starts, so the activity can load the group by the intent's id.
        dataManager.saveGroupChat(group)
        return Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
    }

    @Test
    fun messageIsAnsweredByTwoMembersInTurnAndShownOnReopening() {
        // The chat-completions service answers each member with its own name.
        val activity = openGroup { _, name -> "我是$name" }
        activity.findViewById<EditText>(R.id.etMessage).setText("大家今天过得好吗？")
        activity.findViewById<View>(R.id.btnSend).performClick()
        val typing = activity.findViewById<TextView>(R.id.tvTypingIndicator)
        // Read straight after sending, so it names the first member to answer.
        val firstTyping = typing.text.toString()
        // Polls up to 400 times, each time giving the looper 500 ms plus a short real sleep. It
        // stops once at least three messages exist and the typing line is hidden. The loop never
        // fails on its own, so a timeout shows up in the assertions below.
        repeat(400) {
            if (dataManager.getGroupMessages(group.id).size < 3 || typing.visibility != View.GONE) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20)
            }
        }

        // The two members' replies come first; a member may then answer another's reply, one
        // request each.
        val messages = dataManager.getGroupMessages(group.id)
        assertEquals(listOf(GroupMessageType.USER, GroupMessageType.AI, GroupMessageType.AI), messages.take(3).map { it.type })
        assertEquals(setOf("default_galrafen", "default_qiulan"), messages.subList(1, 3).map { it.senderId }.toSet())
        messages.drop(1).forEach { assertTrue(it.content.startsWith("我是${it.senderName}")) }
        assertEquals("${messages[1].senderName} 正在输入...", firstTyping)
        // Each AI message costs exactly one request, and the user's message costs none.
        assertEquals(messages.size - 1, server.requestCount)

        val reopened = Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
        val list = reopened.findViewById<RecyclerView>(R.id.rvMessages)
        // Idles so the reopened list lays out its rows before any position is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(messages.size, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(messages[2].content, row.findViewById<TextView>(R.id.tvAiMessage).text.toString())
        // For a group stored with two member ids, the label reads 3.
        assertEquals("3 位成员", reopened.findViewById<TextView>(R.id.tvMemberCount).text.toString())
    }

    @Test
    fun aMemberAnswersAnotherMembersReply() {
        // Each member's reply names the other member; a request with the interaction prompt is
        // recorded and answered as such.
        val interactionRequests = CopyOnWriteArrayList<String>()
        val activity = openGroup { body, name ->
            val other = if (name == "星织") "秋岚" else "星织"
            // Interaction requests are recognised by the 【群聊互动】 marker and recorded; ordinary
            // requests get a reply that mentions the other member by name.
            if (body.contains("【群聊互动】")) "我回应$other".also { interactionRequests.add(body) } else "我是$name，${other}你怎么看？"
        }

        // A mention gives the other member a 0.8 chance at each reply, so ten rounds practically
        // never miss. The looper runs no faster than the real clock, so the trigger's wall-clock
        // interval passes as well as the activity's delays.
        fun answer() = dataManager.getGroupMessages(group.id).firstOrNull { it.content.startsWith("我回应") }
        // Runs up to ten rounds. Each round sends a message naming both members, then polls for up
        // to 90 steps of a 100 ms sleep plus 100 ms of looper time, about nine seconds of real
        // time.
        for (round in 1..10) {
            if (answer() != null) break
            activity.findViewById<EditText>(R.id.etMessage).setText("星织你觉得秋岚说得对吗？秋岚你呢？")
            activity.findViewById<View>(R.id.btnSend).performClick()
            repeat(90) {
                if (answer() == null) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
            }
        }

        val answer = checkNotNull(answer()) { "no member answered another in ten rounds" }
        val answered = if (answer.senderName == "星织") "秋岚" else "星织"
        assertEquals("我回应$answered", answer.content)
        // The recorded interaction prompt must name the member who answers, say who spoke, and
        // quote the reply being answered.
        assertTrue(interactionRequests.any { it.contains("你是 ${answer.senderName}，${answered}刚刚说了一句话") && it.contains("我是$answered，${answer.senderName}你怎么看？") })
        val messages = dataManager.getGroupMessages(group.id)
        val list = activity.findViewById<RecyclerView>(R.id.rvMessages)
        // Scrolls to the answer first, because a view holder exists only for positions that have
        // been laid out.
        list.scrollToPosition(messages.indexOf(answer))
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(messages.indexOf(answer))!!.itemView
        assertEquals(answer.senderName, row.findViewById<TextView>(R.id.tvAiName).text.toString())
        assertEquals(answer.content, row.findViewById<TextView>(R.id.tvAiMessage).text.toString())
    }
    @Test
    fun aFailedReplyIsToldAndARecycledSystemRowIgnoresLongPress() {
        val activity = openGroup { _, _ -> "" }
        // Replacing the dispatcher after openGroup makes every later request fail with status 500.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        activity.findViewById<EditText>(R.id.etMessage).setText("大家好")
        activity.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { server.requestCount > 0 && activity.findViewById<View>(R.id.tvTypingIndicator).visibility == View.GONE }
        // The failure is shown as a toast carrying the HTTP error text.
        assertEquals("AI回复失败: HTTP 500: Server Error", ShadowToast.getTextOfLatestToast())

        val pressed = mutableListOf<String>()
        // A stand-alone adapter whose long-press callback records every message it receives.
        val adapter = GroupMessageAdapter(emptyList()).apply { onMessageLongClick = { pressed.add(it.content) } }
        adapter.submitList(listOf(
            GroupChatMessage(groupId = group.id, senderId = "user", senderName = "我", type = GroupMessageType.USER, content = "大家好"),
            GroupChatMessage(groupId = group.id, senderId = "system", senderName = "系统", type = GroupMessageType.SYSTEM, content = "秋岚加入了群聊")
        ))
        // One holder is bound first to the user row and then to the system row, as RecyclerView
        // does when it recycles a view.
        val holder = adapter.createViewHolder(activity.findViewById<RecyclerView>(R.id.rvMessages), 0)
        FrameLayout(activity).addView(holder.itemView)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        // Long-pressing the rebound system row must not call the callback, even though the same
        // holder showed a user message before.
        holder.itemView.performLongClick()
        assertEquals(emptyList<String>(), pressed)
    }
}
