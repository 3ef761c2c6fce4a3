package com.galrafen.ai.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.data.AppSettings
import com.galrafen.ai.data.GroupChat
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupChatSendTest {

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun messageIsAnsweredByTwoMembersInTurnAndShownOnReopening() {
        // The chat-completions service answers each member with its own name, read from the
        // prompt the app built for that member.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = if (request.body.readUtf8().contains("你是 星织，")) "星织" else "秋岚"
                return MockResponse().setBody("""{"choices":[{"message":{"content":"我是$name"},"finish_reason":"stop"}]}""")
            }
        }
        server.start()
        val dataManager = GalrafenApp.instance.dataManager
        dataManager.saveSettings(AppSettings(apiConfig = ApiConfig(ApiProvider.SPIKEY, "key", server.url("/v1/chat/completions").toString(), "model")))
        val group = GroupChat(name = "周末小组", memberIds = mutableListOf("default_galrafen", "default_qiulan"))
        dataManager.saveGroupChat(group)
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupChatActivity::class.java).putExtra("group_id", group.id)

        val activity = Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.etMessage).setText("大家今天过得好吗？")
        activity.findViewById<View>(R.id.btnSend).performClick()
        val typing = activity.findViewById<TextView>(R.id.tvTypingIndicator)
        val firstTyping = typing.text.toString()
        repeat(400) {
            if (dataManager.getGroupMessages(group.id).size < 3 || typing.visibility != View.GONE) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20)
            }
        }

        val messages = dataManager.getGroupMessages(group.id)
        assertEquals(listOf(GroupMessageType.USER, GroupMessageType.AI, GroupMessageType.AI), messages.map { it.type })
        assertEquals(setOf("default_galrafen", "default_qiulan"), messages.drop(1).map { it.senderId }.toSet())
        messages.drop(1).forEach { assertTrue(it.content.startsWith("我是${it.senderName}")) }
        assertEquals("${messages[1].senderName} 正在输入...", firstTyping)
        assertEquals(2, server.requestCount)

        val reopened = Robolectric.buildActivity(GroupChatActivity::class.java, intent).setup().get()
        val list = reopened.findViewById<RecyclerView>(R.id.rvMessages)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(messages[2].content, row.findViewById<TextView>(R.id.tvAiMessage).text.toString())
        assertEquals("3 位成员", reopened.findViewById<TextView>(R.id.tvMemberCount).text.toString())
    }
}
