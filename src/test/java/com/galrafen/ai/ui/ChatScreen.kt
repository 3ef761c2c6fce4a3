package com.galrafen.ai.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.data.AppSettings
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Points the app at [server] as its chat-completions service; the proactive chat stays off. */
internal fun useChatService(server: MockWebServer, change: AppSettings.() -> Unit = {}) {
    val settings = AppSettings(
        apiConfig = ApiConfig(ApiProvider.SPIKEY, "key", server.url("/v1/chat/completions").toString(), "model"),
        proactiveChatEnabled = false
    )
    GalrafenApp.instance.dataManager.saveSettings(settings.apply(change))
}

/** A chat-completions answer whose message content is [content]. */
internal fun chatReply(content: String): MockResponse = MockResponse().setBody(
    Gson().toJson(mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop"))))
)

/** The chat with [characterId], started as MainActivity starts it. */
internal fun openChat(characterId: String): ChatActivity = Robolectric.buildActivity(
    ChatActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("character_id", characterId)
).setup().get()

internal fun ChatActivity.send(text: String) {
    findViewById<EditText>(R.id.etMessage).setText(text)
    findViewById<View>(R.id.btnSend).performClick()
}

internal val ChatActivity.messageList: RecyclerView get() = findViewById(R.id.rvMessages)

internal val ChatActivity.typing: TextView get() = findViewById(R.id.tvTyping)

/**
 * Runs the main looper and its delays, 100 ms at a time, while the network and list-diff threads
 * work, until [done].
 */
internal fun waitUntil(done: () -> Boolean) {
    repeat(1000) {
        if (!done()) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
    check(done()) { "timed out" }
}

/** Waits for the AI's turn to end: the typing line hidden and [count] messages stored and listed. */
internal fun ChatActivity.waitForMessages(characterId: String, count: Int) = waitUntil {
    val stored = GalrafenApp.instance.dataManager.getMessages(characterId).size
    typing.visibility == View.GONE && stored >= count && messageList.adapter!!.itemCount == stored
}

/**
 * FileProvider keeps the cache folder it met first for the whole JVM, while every test has a folder
 * of its own; a test that takes a photo makes it look again.
 */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Picks the item titled [title] in the popup menu that is showing. */
internal fun choosePopupItem(title: String) {
    idleMain()
    val global = WindowManagerGlobal.getInstance()
    val menu = global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { it.all<ListView>() }.last()
    val position = (0 until menu.childCount).single { i -> menu.getChildAt(i).all<TextView>().any { it.text.toString() == title } }
    menu.performItemClick(menu.getChildAt(position), position, menu.adapter.getItemId(position))
    idleMain()
}

private inline fun <reified T : View> View.all(): List<T> = descendants().filterIsInstance<T>()

private fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()
