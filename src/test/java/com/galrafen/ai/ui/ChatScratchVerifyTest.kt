package com.galrafen.ai.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ChatScratchVerifyTest {
    private val server = MockWebServer()
    private val app get() = GalrafenApp.instance
    private val id = "default_galrafen"
    private val bodies = mutableListOf<String>()

    @After
    fun stop() = server.shutdown()

    private fun serve(content: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val b = request.body.readUtf8(); synchronized(bodies) { bodies.add(b) }
                val c = if (b.contains("内心独白") || b.contains("thinking") ) content else content
                return chatReply(c)
            }
        }
        server.start()
    }

    @Test
    fun longPressMenuThinkingDiaryClear() {
        serve("```json\n{\"internal_monologue\": \"x\", \"dominant_emotion\": \"happy\"}\n```\n-----\n好呀(｡･ω･｡)")
        useChatService(server) { dualStageThinkingEnabled = true }
        val chat = openChat(id)
        chat.send("我们周末去爬山吧")
        chat.waitForMessages(id, 2)
        println("SCRATCH msgs=" + app.dataManager.getMessages(id).map { it.content })
        println("SCRATCH bodies=" + bodies.size)
        val aiRow = chat.messageList.row(1)
        val btn = aiRow.findViewById<View>(R.id.btnViewThinking)
        println("SCRATCH thinking visible=" + (btn.visibility == View.VISIBLE))
        if (btn.visibility == View.VISIBLE) {
            btn.performClick(); idleMain()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            println("SCRATCH thinking text=" + d.findViewById<TextView>(android.R.id.message)!!.text)
            d.dismiss()
        }
        aiRow.findViewById<View>(R.id.tvMessage).performLongClick()
        println("SCRATCH aiCopy toast=" + ShadowToast.getTextOfLatestToast() + " clip=" + (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text)
        // long press user row
        val userRow = chat.messageList.row(0)
        userRow.performLongClick(); idleMain()
        val opts = ShadowDialog.getLatestDialog() as AlertDialog
        opts.listView.performItemClick(null, 0, 0); idleMain()
        println("SCRATCH copy toast=" + ShadowToast.getTextOfLatestToast() + " clip=" + (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text)
        chat.messageList.row(0).performLongClick(); idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1); idleMain()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        println("SCRATCH confirm title=" + shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        waitUntil { chat.messageList.adapter!!.itemCount == 1 }
        println("SCRATCH after delete=" + app.dataManager.getMessages(id).map { it.content } + " toast=" + ShadowToast.getTextOfLatestToast())
        // menu diary
        chat.findViewById<View>(R.id.btnMore).performClick()
        choosePopupItem(chat.getString(R.string.view_diary))
        val started = shadowOf(chat).nextStartedActivity
        println("SCRATCH diary=" + started.component?.className + " id=" + started.getStringExtra("character_id"))
        chat.findViewById<View>(R.id.btnMore).performClick()
        choosePopupItem(chat.getString(R.string.clear_chat_history))
        latestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { chat.messageList.adapter!!.itemCount == 0 }
        println("SCRATCH cleared=" + app.dataManager.getMessages(id).size + " toast=" + ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proactiveAndFollowUp() {
        serve("```json\n{\"dominant_emotion\": \"happy\"}\n```\n-----\n在想你呀(｡･ω･｡)")
        useChatService(server) { proactiveChatEnabled = true; proactiveChatInterval = 2 }
        val c = app.dataManager.getCharacter(id)!!
        c.psychCore.relationship.intimacy = 80; c.psychCore.relationship.trust = 80
        app.dataManager.saveCharacter(c)
        repeat(101) { app.dataManager.saveMessage(ChatMessage(characterId = id, content = "m$it", isFromUser = it % 2 == 0)) }
        val chat = openChat(id)
        waitUntil { synchronized(bodies) { bodies.size >= 2 } }
        println("SCRATCH proactive bodies=" + bodies.size)
        println("SCRATCH first has deep=" + bodies[0].contains("深度情感对话模式"))
        println("SCRATCH second has followup=" + bodies[1].contains("没有回应"))
        println("SCRATCH msgs tail=" + app.dataManager.getMessages(id).takeLast(3).map { it.content })
    }

    @Test
    fun compressionCameraCustomBackground() {
        ShadowLog.stream = null
        serve("```json\n{\"dominant_emotion\": \"happy\"}\n```\n-----\n好呀(｡･ω･｡)")
        useChatService(server) { memoryCompressionThreshold = 5 }
        repeat(6) { app.dataManager.saveMessage(ChatMessage(characterId = id, content = "我喜欢吃火锅和爬山$it", isFromUser = it % 2 == 0)) }
        val chat = openChat(id)
        chat.send("明天干嘛")
        chat.waitForMessages(id, 8)
        val b = bodies.last()
        println("SCRATCH compression in prompt=" + Regex("\\{\"role\":\"system\",\"content\":\"[^\"]{0,80}").findAll(b).map { it.value }.toList())
        // camera
        chat.findViewById<View>(R.id.btnSticker).performClick(); idleMain()
        (ShadowDialog.getLatestDialog() as StickerPickerDialog).findViewById<View>(R.id.btnTakePhoto).performClick()
        val cam = shadowOf(chat).nextStartedActivityForResult
        println("SCRATCH camera action=" + cam?.intent?.action + " out=" + cam?.intent?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) + " toast=" + ShadowToast.getTextOfLatestToast())
        // custom background
        val picked = Uri.parse("content://media/external/images/media/9")
        val bytes = app.assets.open("avatars/qiulan.jpg").readBytes()
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        chat.findViewById<View>(R.id.btnMore).performClick()
        choosePopupItem(chat.getString(R.string.theme_settings))
        val dialog = latestAlertDialog()
        dialog.findViewById<View>(R.id.chipCustom)!!.performClick(); idleMain()
        val up = dialog.findViewById<View>(R.id.btnUploadBackground)!!
        println("SCRATCH upload visible=" + (up.visibility == View.VISIBLE))
        up.performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        idleMain()
        println("SCRATCH bg toast=" + ShadowToast.getTextOfLatestToast() + " theme=" + app.dataManager.getSettings().chatTheme)
        val root = chat.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        println("SCRATCH root bg=" + root.background)
    }
}
