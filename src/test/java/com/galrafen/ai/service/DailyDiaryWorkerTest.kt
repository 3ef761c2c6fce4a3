/*
 * Runs DailyDiaryWorker through WorkManager against a MockWebServer chat API, then checks what it
 * saves and how DiaryActivity shows it. A character gets a diary only with messages dated today
 * and no diary for today yet. The model's JSON reply fills the diary's fields, and a failed call
 * or a non-JSON reply still saves a fallback diary. server.requestCount tells how many model calls
 * the worker made.
 */
package com.galrafen.ai.service

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.ui.DiaryActivity
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DailyDiaryWorkerTest {

    private val server = MockWebServer()
    private val app get() = GalrafenApp.instance
    /**
     * Same pattern the diary dates use, so it can be compared with tvDate and used as the
     * getDiaryByDate key.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    private val xingzhi = "default_galrafen"
    private val qiulan = "default_qiulan"

    @Before
    fun pointApiAtServer() {
        server.start()
        val settings = app.dataManager.getSettings()
        // Every test's model calls go to this server. A test enqueues responses only for the calls
        // it expects.
        settings.apiConfig = ApiConfig(ApiProvider.SPIKEY, "test-key", server.url("/v1/chat/completions").toString(), "test-model")
        app.dataManager.saveSettings(settings)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * One user message and one character message stamped with the current time. Both count as
     * today's, and they make the 2 that conversation counts are checked against.
     */
    private fun chatToday(characterId: String) {
        app.dataManager.saveMessage(ChatMessage(characterId = characterId, content = "今天去看了流星雨", isFromUser = true))
        app.dataManager.saveMessage(ChatMessage(characterId = characterId, content = "哇，好浪漫呀", isFromUser = false))
    }

    /**
     * Builds a chat-completions body: one choice whose assistant message carries the given content
     * and finishes with "stop".
     */
    private fun reply(content: String) = MockResponse().setBody(
        Gson().toJson(mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop"))))
    )

    @Test
    fun chatTodayThenWorkerRunGivesDiaryShownInDiaryActivity() {
        chatToday(xingzhi)
        val diary = mapOf(
            "emotionalHighlight" to "和{user}一起聊流星雨，心里暖暖的",
            "keyInsights" to listOf("{user}喜欢看星星", "我们更亲近了"),
            "growthReflection" to "我学会了认真倾听",
            "relationshipChange" to "信任加深了",
            "lookingForward" to "明天想听{user}讲更多"
        )
        // The diary JSON is wrapped in a json code fence, which the worker has to get past before
        // parsing.
        server.enqueue(reply("```json\n${Gson().toJson(diary)}\n```"))

        assertEquals(WorkInfo.State.SUCCEEDED, runThroughWorkManager<DailyDiaryWorker>().state)
        // Only 星织 is asked, because 秋岚 has no messages today.
        assertEquals(1, server.requestCount)

        val intent = Intent(RuntimeEnvironment.getApplication(), DiaryActivity::class.java).putExtra("character_id", xingzhi)
        val activity = Robolectric.buildActivity(DiaryActivity::class.java, intent).setup().get()
        // Lets pending main-thread work run so the list is bound before its children are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.rvDiaries)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutEmpty).visibility)
        assertEquals(1, list.adapter!!.itemCount)
        val card = list.getChildAt(0)
        fun text(id: Int) = card.findViewById<TextView>(id).text.toString()
        assertEquals(today, text(R.id.tvDate))
        // The two messages of chatToday show up as the conversation count.
        assertTrue(text(R.id.tvConversationCount).contains("2"))
        // The {user} placeholders are shown exactly as the reply gave them.
        assertEquals("和{user}一起聊流星雨，心里暖暖的", text(R.id.tvEmotionalHighlight))
        assertTrue(text(R.id.tvInsights).contains("我们更亲近了"))
        assertEquals("信任加深了", text(R.id.tvRelationshipChange))
        assertEquals("我学会了认真倾听", text(R.id.tvGrowthReflection))
        assertEquals("明天想听{user}讲更多", text(R.id.tvLookingForward))

        // 秋岚 had no chat today, so her diary page stays empty; btnBack closes the page.
        val empty = Robolectric.buildActivity(DiaryActivity::class.java, Intent(intent).putExtra("character_id", qiulan)).setup().get()
        // Without a diary the empty layout is shown instead of the list.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layoutEmpty).visibility)
        empty.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun noDiaryWithoutMessagesTodayNorASecondOneForTheDay() {
        // 26 hours back always falls on an earlier calendar day, so 秋岚's only message is not
        // today's.
        val yesterday = System.currentTimeMillis() - 26 * 60 * 60 * 1000L
        app.dataManager.saveMessage(ChatMessage(characterId = qiulan, content = "晚安", isFromUser = true, timestamp = yesterday))
        chatToday(xingzhi)
        // A diary already stored for today makes the worker pass over 星织.
        app.unifiedMemoryManager.addDailyDiary(xingzhi, today, 1, "早就写好了", emptyList(), "", "", "")

        assertEquals(WorkInfo.State.SUCCEEDED, runThroughWorkManager<DailyDiaryWorker>().state)

        // No model call at all: one character had nothing today, and the other already had a
        // diary.
        assertEquals(0, server.requestCount)
        assertNull(app.unifiedMemoryManager.getDiaryByDate(qiulan, today))
        // The earlier diary is neither replaced nor joined by a second one for the day.
        assertEquals(listOf("早就写好了"), app.unifiedMemoryManager.getRecentDiaries(xingzhi, 30).map { it.emotionalHighlight })
    }

    @Test
    fun failedCallOrUnreadableReplySavesTheFallbackDiary() {
        chatToday(xingzhi)
        chatToday(qiulan)
        // 星织 is asked first: three failed attempts; then 秋岚's reply is no JSON.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
        server.enqueue(reply("今天过得很开心，和你聊了好多有趣的事情"))

        assertEquals(WorkInfo.State.SUCCEEDED, runThroughWorkManager<DailyDiaryWorker>().state)

        assertEquals(4, server.requestCount)
        val failed = app.unifiedMemoryManager.getDiaryByDate(xingzhi, today)!!
        // The fallback highlight writes in the conversation count, 2 here.
        assertEquals("今天和{user}聊了2轮", failed.emotionalHighlight)
        // The fallback's only insight notes that there was a conversation.
        assertEquals(listOf("今天有对话"), failed.keyInsights)
        assertEquals(2, failed.conversationCount)
        val unreadable = app.unifiedMemoryManager.getDiaryByDate(qiulan, today)!!
        // A reply that can't be parsed is kept whole as the growth reflection, while the insights
        // are still filled.
        assertEquals("今天过得很开心，和你聊了好多有趣的事情", unreadable.growthReflection)
        assertFalse(unreadable.keyInsights.isEmpty())
    }
}
