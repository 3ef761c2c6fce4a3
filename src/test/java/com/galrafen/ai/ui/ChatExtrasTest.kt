/*
 * Drives the chat screen through Robolectric for its extras: stickers, gallery and camera photos,
 * and the theme dialog. Each test that needs the AI points the app at a local MockWebServer, opens
 * the chat for one character and acts through its views. It then waits with waitForMessages until
 * the AI's turn ends, and only then reads both the stored messages and the listed rows. Tests that
 * expect no network call assert that the server's request count stays at zero.
 */
package com.galrafen.ai.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.TextColorMode
import com.galrafen.ai.data.ThemeType
import com.google.android.material.slider.Slider
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {

    /**
     * Started only inside the tests that call the AI or must prove that no call is made.
     */
    private val server = MockWebServer()
    private val app get() = GalrafenApp.instance
    private val id = "default_qiulan"

    @After
    fun stopServer() = server.shutdown()

    /**
     * Clicks the sticker button and runs the main looper so the dialog shows, then casts the
     * latest dialog; the cast fails if any other dialog showed last.
     */
    private fun ChatActivity.openStickerPicker(): StickerPickerDialog {
        findViewById<View>(R.id.btnSticker).performClick()
        idleMain()
        return ShadowDialog.getLatestDialog() as StickerPickerDialog
    }

    /**
     * No reply is enqueued and the request count must stay 0, so both the sent sticker and the
     * answering sticker are produced without the AI service.
     */
    @Test
    fun aChosenStickerIsSentAndAnsweredWithTheStickerOfAnEmotion() {
        server.start()
        useChatService(server)
        val chat = openChat(id)
        val grid = chat.openStickerPicker().findViewById<RecyclerView>(R.id.rvStickers)
        // The grid offers one cell per file in the stickers asset folder; row(0) is the first
        // listed file, and its stored path is that name prefixed with "stickers/".
        assertEquals(app.assets.list("stickers")!!.size, grid.adapter!!.itemCount)

        grid.row(0).performClick()
        chat.waitForMessages(id, 2)

        val (sent, answer) = app.dataManager.getMessages(id)
        assertTrue(sent.isFromUser && sent.isSticker)
        assertEquals("stickers/" + app.assets.list("stickers")!!.first(), sent.stickerPath)
        assertTrue(!answer.isFromUser && answer.isSticker)
        // The answer's sticker is whatever the data manager maps its emotion to, so the check
        // holds whichever emotion is chosen.
        assertEquals(app.dataManager.getStickerPath(answer.emotion), answer.stickerPath)
        assertEquals(View.VISIBLE, chat.messageList.row(1).findViewById<View>(R.id.ivSticker).visibility)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aPhotoFromTheGalleryIsSavedShownAndSentToTheAi() {
        // The shadow content resolver returns an avatar asset's bytes for the picked URI, so the
        // app has real image data to copy.
        val picked = Uri.parse("content://media/external/images/media/7")
        val bytes = app.assets.open("avatars/xingzhi.png").readBytes()
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        // The image prompt asks the AI to tell what it can't see, so the chat takes its detailed-reply
        // path, which stops calling once a reply reaches 60 characters.
        val segments = listOf("唔……我这边看不到图片呢(｡•́︿•̀｡)", "我的眼睛好像还没有打开", "你能跟我描述一下图片里是什么吗？是风景还是你自己呀，我真的好好奇，快点告诉我吧")
        // The reply is a fenced JSON block naming the emotion, a "-----" line, and then the three
        // segments joined by " $ ". The chat stores each segment as its own message, so together
        // with the photo that makes four.
        server.enqueue(chatReply("```json\n{\"dominant_emotion\": \"curious\"}\n```\n-----\n" + segments.joinToString(" $ ")))
        server.start()
        useChatService(server)
        val chat = openChat(id)

        chat.openStickerPicker().findViewById<View>(R.id.btnSelectImage).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Returns the picked URI as the result of the ACTION_PICK intent, as the gallery would.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        chat.waitForMessages(id, 4)

        val photo = app.dataManager.getMessages(id).first()
        assertTrue(photo.isFromUser && photo.isImage)
        // The photo is copied to a file whose bytes match the source, and it is also kept as
        // Base64 with no line breaks.
        assertArrayEquals(bytes, File(photo.imagePath!!).readBytes())
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), photo.imageBase64)
        val row = chat.messageList.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivImage).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvMessage).visibility)
        // In the history sent to the AI, the photo appears as a user message whose content is the
        // placeholder text [图片].
        assertTrue(server.takeRequest().body.readUtf8().contains("{\"role\":\"user\",\"content\":\"[图片]\"}"))
        assertEquals(segments, app.dataManager.getMessages(id).drop(1).map { it.content })
        // Only one request is made, even though the detailed-reply path is allowed to call again.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aPhotoTakenWhileTheChatWasRecreatedIsSaved() {
        // Runs before the camera button builds its FileProvider URI, so that URI comes from this
        // test's own cache folder.
        forgetFileProviderRoots()
        // A single long segment with no " $ ", so the turn ends with two messages.
        server.enqueue(chatReply("```json\n{\"dominant_emotion\": \"curious\"}\n```\n-----\n唔，我这边看不到图片呢，你能跟我描述一下图片里是什么吗？是风景还是你自己呀？我真的好好奇，快点告诉我吧，我会认真听你说的哦"))
        server.start()
        useChatService(server)
        val controller = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("character_id", id)).setup()
        controller.get().openStickerPicker().findViewById<View>(R.id.btnTakePhoto).performClick()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        // The capture intent's EXTRA_OUTPUT URI is where the camera writes; registering bytes for
        // it gives the app a photo to read once the result arrives.
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val bytes = app.assets.open("avatars/xingzhi.png").readBytes()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }

        // Recreation replaces the activity between launching the camera and receiving its result,
        // so the new instance must still know the output URI.
        controller.recreate()
        // Dispatches through the new instance's registry with the first instance's request code;
        // the result data is null, so the photo can only be read from EXTRA_OUTPUT.
        controller.get().activityResultRegistry.dispatchResult(capture.requestCode, Activity.RESULT_OK, null)
        controller.get().waitForMessages(id, 2)

        val sent = app.dataManager.getMessages(id).first()
        assertTrue(sent.isFromUser && sent.isImage)
        assertArrayEquals(bytes, File(sent.imagePath!!).readBytes())
    }

    @Test
    fun aThemeChosenInTheMenuIsAppliedAndKeptAfterRestart() {
        // A stored message gives the list a row whose bubble alpha can be checked.
        app.dataManager.saveMessage(ChatMessage(characterId = id, content = "早呀", isFromUser = true))
        val chat = openChat(id)

        chat.findViewById<View>(R.id.btnMore).performClick()
        choosePopupItem(chat.getString(R.string.theme_settings))
        val dialog = latestAlertDialog()
        dialog.findViewById<View>(R.id.chipStarryNight)!!.performClick()
        // Slider values are percentages and are stored as fractions: 60 becomes 0.6 and 50 becomes
        // 0.5.
        dialog.findViewById<Slider>(R.id.sliderBackgroundOpacity)!!.value = 60f
        dialog.findViewById<Slider>(R.id.sliderBubbleOpacity)!!.value = 50f
        dialog.findViewById<RadioGroup>(R.id.radioGroupTextColor)!!.check(R.id.radioDark)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()

        assertEquals(chat.getString(R.string.theme_applied), ShadowToast.getTextOfLatestToast())
        val theme = app.dataManager.getSettings().chatTheme
        assertEquals(listOf(ThemeType.STARRY_NIGHT, 0.6f, 0.5f, TextColorMode.DARK),
            listOf(theme.themeType, theme.backgroundOpacity, theme.bubbleOpacity, theme.textColorMode))
        // Checks both the live screen and a newly opened one, so the theme must come back from the
        // saved settings.
        for (screen in listOf(chat, openChat(id))) {
            val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // The background alpha is 0.6 of 255, which is 153.
            assertEquals(153, root.background.alpha)
            assertEquals(Color.BLACK, screen.findViewById<TextView>(R.id.tvCharacterName).currentTextColor)
            // The bubble alpha is 0.5 of 255, which is 127.5, shown as the integer 127.
            assertEquals(127, screen.messageList.row(0).findViewById<View>(R.id.tvMessage).background.alpha)
        }
    }
}
