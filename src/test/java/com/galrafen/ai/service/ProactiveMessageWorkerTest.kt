/*
 * Follows a proactive message through the app. ProactiveMessageWorker, run through WorkManager,
 * picks an online character that has been idle long enough and saves a message from it. It updates
 * that character's last message and unread count and posts a notification that opens ChatActivity
 * for it. MainActivity's list then shows the count and text. An offline character is passed over
 * even when it has been idle just as long.
 */
package com.galrafen.ai.service

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.ui.ChatActivity
import com.galrafen.ai.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProactiveMessageWorkerTest {

    @Test
    fun idleOnlineCharacterGetsMessageUnreadCountAndNotification() {
        val dataManager = GalrafenApp.instance.dataManager
        val hours = 60 * 60 * 1000L
        // 星织 is online and idle past the 2-hour default; 秋岚 is idle too but offline.
        dataManager.saveCharacter(dataManager.getCharacter("default_galrafen")!!.apply { lastMessageAt = System.currentTimeMillis() - 3 * hours })
        // isOnline is cleared directly, so the idle time alone can't be what keeps her out.
        dataManager.saveCharacter(dataManager.getCharacter("default_qiulan")!!.apply { isOnline = false; lastMessageAt = System.currentTimeMillis() - 3 * hours })

        // The worker reaches out on 30% of its runs, so it runs until it has.
        var runs = 0
        // The loop stops on the first unread message. If each run reaches out 30% of the time,
        // missing every one of the first 59 runs has a chance of about 0.7^59, roughly 7e-10.
        while (dataManager.getCharacter("default_galrafen")!!.unreadCount == 0) {
            assertEquals(WorkInfo.State.SUCCEEDED, runThroughWorkManager<ProactiveMessageWorker>().state)
            assertTrue("no message after $runs runs", ++runs < 60)
        }

        val xingzhi = dataManager.getCharacter("default_galrafen")!!
        // single() also checks that exactly one message was saved across all the runs.
        val message = dataManager.getMessages("default_galrafen").single()
        assertEquals(false, message.isFromUser)
        // The character's lastMessage is set to the text of the message the worker saved.
        assertEquals(message.content, xingzhi.lastMessage)
        assertEquals(1, xingzhi.unreadCount)
        assertTrue(dataManager.getMessages("default_qiulan").isEmpty())

        val app = RuntimeEnvironment.getApplication()
        // Robolectric's shadow records posted notifications. single() also shows that none was
        // posted for 秋岚.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(GalrafenApp.CHANNEL_ID, notification.channelId)
        assertEquals("星织", shadowOf(notification).contentTitle)
        assertEquals(message.content, shadowOf(notification).contentText)
        // The saved Intent behind the PendingIntent shows which screen a tap opens and for which
        // character.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertEquals("default_galrafen", opened.getStringExtra("character_id"))

        // The main list shows the unread count and the message.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles the main looper so the adapter has laid out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.rvCharacters)
        // The row is found by name, so the test doesn't depend on the list's order.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvName).text == "星织" }
        assertEquals("1", row.findViewById<TextView>(R.id.tvUnread).text.toString())
        assertEquals(message.content, row.findViewById<TextView>(R.id.tvLastMessage).text.toString())
    }
}
