/*
 * Drives OnlineStatusManager on characters saved through the app's DataManager, each with a
 * last-message time set some hours back. updateAllOnlineStatus decides who is online from that
 * idle time and the autoOfflineEnabled flag. onChatOpened brings one character online and moves
 * another off. Robolectric builds a new application for each test, so no state carries over.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.data.Character
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineStatusManagerTest {

    /**
     * Getters rather than stored values, so each read reaches the current application instance.
     */
    private val dataManager get() = GalrafenApp.instance.dataManager
    private val manager get() = GalrafenApp.instance.onlineStatusManager
    private val hour = 60 * 60 * 1000L

    /**
     * The idle time is subtracted from the current clock, so 25.0 hours becomes a lastMessageAt
     * 90,000,000 ms in the past.
     */
    private fun idle(id: String, hours: Double, autoOffline: Boolean = true) = dataManager.saveCharacter(
        Character(id = id, name = id, rolePrompt = "", lastMessageAt = System.currentTimeMillis() - (hours * hour).toLong(), autoOfflineEnabled = autoOffline)
    )

    private fun onlineIds() = manager.getOnlineCharacters().map { it.id }.toSet()

    @Test
    fun charactersIdleBeyond24HoursGoOfflineUnlessAutoOfflineIsOff() {
        // 25 hours is past the 24-hour limit and 23 is not. keeper's 48 hours don't matter because
        // auto-offline is off for it.
        idle("default_galrafen", 25.0)
        idle("default_qiulan", 23.0)
        idle("keeper", 48.0, autoOffline = false)

        manager.updateAllOnlineStatus()

        assertEquals(setOf("default_qiulan", "keeper"), onlineIds())
        // The character that updateAllOnlineStatus has just taken offline reads as having just
        // gone offline.
        assertEquals("刚刚离线", manager.getOnlineStatusText(dataManager.getCharacter("default_galrafen")!!))
    }

    @Test
    fun atMostThreeAutoOfflineCharactersStayOnlineTheLeastRecentGoFirst() {
        // Every idle time here is under 24 hours, so only the cap of three can take anyone
        // offline. Ranked by last message, c4 and c5 go. keeper does not count toward the cap.
        idle("default_galrafen", 1.0)
        idle("default_qiulan", 2.0)
        idle("c3", 3.0)
        idle("c4", 4.0)
        idle("c5", 5.0)
        idle("keeper", 6.0, autoOffline = false)

        manager.updateAllOnlineStatus()
        assertEquals(setOf("default_galrafen", "default_qiulan", "c3", "keeper"), onlineIds())

        // Opening a chat brings that character online, even the one idle longest, and the least
        // recent of the others goes: c3 for c5, then c5 for c4.
        manager.onChatOpened("c5")
        assertEquals(setOf("default_galrafen", "default_qiulan", "c5", "keeper"), onlineIds())
        manager.onChatOpened("c4")
        assertEquals(setOf("default_galrafen", "default_qiulan", "c4", "keeper"), onlineIds())
    }
}
