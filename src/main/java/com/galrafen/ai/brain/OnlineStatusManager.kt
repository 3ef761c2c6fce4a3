/*
 * Tracks each character's online flag, stored through DataManager. updateAllOnlineStatus is the
 * periodic sweep: it marks characters offline after more than 24 hours without a message, then
 * enforces a cap. The cap allows at most three online characters among those with
 * autoOfflineEnabled, and it sends away the excess with the oldest lastMessageAt. Manual toggles
 * and chat opening both go through setCharacterOnline, which saves the change and rebalances only
 * when a character comes online. Every change is written back with saveCharacter, and each query
 * fetches characters from dataManager again.
 */
package com.galrafen.ai.brain

import android.util.Log
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.DataManager
import java.util.concurrent.TimeUnit

class OnlineStatusManager(private val dataManager: DataManager) {
    companion object {
        private const val TAG = "OnlineStatusManager"
        /**
         * Compared with now minus lastMessageAt using a strict greater-than, so a character whose
         * last message was 25 hours ago goes offline on the next sweep.
         */
        private val AUTO_OFFLINE_THRESHOLD = TimeUnit.HOURS.toMillis(24)
        /**
         * Only characters with autoOfflineEnabled count toward this cap, so the total number
         * online can be higher than three.
         */
        private const val MAX_ONLINE_CHARACTERS = 3
        private const val AUTO_ONLINE_ON_CHAT = true
    }
    fun updateAllOnlineStatus() {
        Log.d(TAG, "=== 开始更新所有角色在线状态 ===")
        val characters = dataManager.getAllCharacters()
        val now = System.currentTimeMillis()
        var updatedCount = 0
        for (character in characters) {
            // Characters with auto-offline disabled are skipped here and in balancing, so they
            // stay online until changed by hand.
            if (!character.autoOfflineEnabled) continue
            if (character.isOnline) {
                val inactiveDuration = now - character.lastMessageAt
                if (inactiveDuration > AUTO_OFFLINE_THRESHOLD) {
                    character.isOnline = false
                    // lastOnlineAt marks the moment of going offline; getOnlineStatusText measures
                    // the elapsed offline time from it.
                    character.lastOnlineAt = now
                    dataManager.saveCharacter(character)
                    updatedCount++
                    Log.d(TAG, "角色 ${character.name} 因长时间无互动自动离线")
                }
            }
        }
        balanceOnlineCharacters()
        Log.d(TAG, "=== 在线状态更新完成，共更新 $updatedCount 个角色 ===")
    }
    private fun balanceOnlineCharacters(keepOnlineId: String? = null) {
        // Characters are fetched again here, so the sweep's saved changes are seen before
        // counting.
        val onlineCharacters = dataManager.getAllCharacters().filter { it.isOnline && it.autoOfflineEnabled }
        if (onlineCharacters.size > MAX_ONLINE_CHARACTERS) {
            Log.d(TAG, "在线角色过多(${onlineCharacters.size})，开始平衡...")
            // The excess is counted including keepOnlineId, but that character is removed from the
            // candidates. For example, with 5 online and one kept, the two oldest of the other
            // four go, leaving 3 including the kept one.
            val sorted = onlineCharacters.filter { it.id != keepOnlineId }.sortedBy { it.lastMessageAt }
            val toOffline = sorted.take(onlineCharacters.size - MAX_ONLINE_CHARACTERS)
            for (character in toOffline) {
                character.isOnline = false
                character.lastOnlineAt = System.currentTimeMillis()
                dataManager.saveCharacter(character)
                Log.d(TAG, "角色 ${character.name} 因在线数量过多被设为离线")
            }
        }
    }
    fun setCharacterOnline(characterId: String, isOnline: Boolean) {
        val character = dataManager.getCharacter(characterId) ?: return
        // An unchanged status is a no-op: lastOnlineAt is not touched, nothing is saved and no
        // balancing runs.
        if (character.isOnline == isOnline) return
        character.isOnline = isOnline
        character.lastOnlineAt = System.currentTimeMillis()
        if (isOnline) {
            Log.d(TAG, "角色 ${character.name} 上线了")
        } else {
            Log.d(TAG, "角色 ${character.name} 离线了")
        }
        dataManager.saveCharacter(character)
        // Only going online can exceed the limit. The character just set online stays; the
        // others with the oldest lastMessageAt go.
        if (isOnline) {
            balanceOnlineCharacters(characterId)
        }
    }
    fun toggleCharacterOnline(characterId: String): Boolean {
        val character = dataManager.getCharacter(characterId) ?: return false
        // The new status always differs from the current one, so setCharacterOnline always applies
        // it. A missing character returns false, the same as going offline.
        val newStatus = !character.isOnline
        setCharacterOnline(characterId, newStatus)
        return newStatus
    }
    fun onChatOpened(characterId: String) {
        val character = dataManager.getCharacter(characterId) ?: return
        // Only an offline character is brought online; opening a chat with an online character
        // changes nothing.
        if (!character.isOnline && AUTO_ONLINE_ON_CHAT) {
            Log.d(TAG, "用户打开聊天，角色 ${character.name} 自动上线")
            setCharacterOnline(characterId, true)
        }
    }
    fun getOnlineCharacters(): List<Character> {
        // Unlike balancing, this includes characters with auto-offline disabled.
        return dataManager.getAllCharacters().filter { it.isOnline }
    }
    fun getOfflineCharacters(): List<Character> {
        return dataManager.getAllCharacters().filter { !it.isOnline }
    }
    fun getOnlineCount(): Int {
        return getOnlineCharacters().size
    }
    fun isCharacterOnline(characterId: String): Boolean {
        val character = dataManager.getCharacter(characterId)
        // A character id that is not found reads as offline.
        return character?.isOnline ?: false
    }
    fun getOnlineStatusText(character: Character): String {
        return if (character.isOnline) {
            "在线"
        } else {
            // Example: 3.5 hours offline truncates to 3 with toHours and gives "3小时前在线". Under 1
            // hour gives "刚刚离线". 50 hours gives 2 days.
            val offlineDuration = System.currentTimeMillis() - character.lastOnlineAt
            if (offlineDuration < TimeUnit.HOURS.toMillis(1)) {
                "刚刚离线"
            } else if (offlineDuration < TimeUnit.HOURS.toMillis(24)) {
                val hours = TimeUnit.MILLISECONDS.toHours(offlineDuration)
                "${hours}小时前在线"
            } else {
                val days = TimeUnit.MILLISECONDS.toDays(offlineDuration)
                "${days}天前在线"
            }
        }
    }
    fun setAutoOfflineEnabled(characterId: String, enabled: Boolean) {
        val character = dataManager.getCharacter(characterId) ?: return
        // This does not change isOnline right away; it takes effect at the next sweep or balance.
        character.autoOfflineEnabled = enabled
        dataManager.saveCharacter(character)
        Log.d(TAG, "角色 ${character.name} 自动离线功能: ${if (enabled) "启用" else "禁用"}")
    }
}
