/*
 * Launches MainActivity under Robolectric and checks what app startup leaves behind. It checks
 * that a default character is shown in the list, that the bundled avatar of one default character
 * was copied to a file the character now points at, and that each of the two background jobs is
 * enqueued exactly once as unique work.
 */
package com.galrafen.ai

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.galrafen.ai.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherListsTheDefaultCharactersAfterTheAppStarted() {
        val app = GalrafenApp.instance
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks queued on the main looper, so startup work posted there and the list
        // update have finished before the views are read.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.rvCharacters)
        // Lays the list out at 1080×1920 so RecyclerView creates child views. Only the rows that
        // fit in that height are collected into names.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val names = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString()
        }
        assertTrue(names.toString(), "秋岚" in names)
        // The start copied the bundled avatar and pointed the default character at it.
        assertTrue(app.dataManager.getCharacter("default_qiulan")!!.avatar!!.endsWith("avatar_default_qiulan.jpg"))
        // Both background jobs were scheduled.
        val workManager = WorkManager.getInstance(app)
        for (work in listOf("daily_diary_work", "proactive_message_work")) {
            // The work name is also the assertion message, so a failure shows which job had the
            // wrong number of entries.
            assertEquals(work, 1, workManager.getWorkInfosForUniqueWork(work).get().size)
        }
    }
}
