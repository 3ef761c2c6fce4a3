/*
 * Sets up app-wide state when the process starts. It builds the data, memory and online-status
 * managers in order, refreshes every character's online status, then copies the bundled default
 * avatar, registers the notification channel and schedules the background workers.
 * OnlineStatusManager is built from DataManager, so their order matters. Avatar copying and
 * proactive scheduling also read through dataManager. All of this sits in one try: a failure skips
 * the remaining steps, and any lateinit field not yet assigned throws when accessed. Each helper
 * catches its own exceptions, so a failure inside a helper does not stop the steps after it.
 */
package com.galrafen.ai

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.galrafen.ai.brain.OnlineStatusManager
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.data.UnifiedMemoryManager
import com.galrafen.ai.service.DailyDiaryWorker
import com.galrafen.ai.service.ProactiveMessageWorker
import java.io.File
import java.io.FileOutputStream

class GalrafenApp : Application() {
    
    lateinit var dataManager: DataManager
        private set
    
    lateinit var unifiedMemoryManager: UnifiedMemoryManager
        private set
    
    lateinit var onlineStatusManager: OnlineStatusManager
        private set
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "=== Application onCreate started ===")
        try {
            // Assigned first so GalrafenApp.instance is already usable while the rest of setup
            // runs.
            instance = this
            Log.d(TAG, "Instance set successfully")
            dataManager = DataManager(this)
            Log.d(TAG, "DataManager initialized successfully")
            unifiedMemoryManager = UnifiedMemoryManager(this)
            Log.d(TAG, "UnifiedMemoryManager initialized successfully")
            onlineStatusManager = OnlineStatusManager(dataManager)
            Log.d(TAG, "OnlineStatusManager initialized successfully")
            onlineStatusManager.updateAllOnlineStatus()
            Log.d(TAG, "All characters online status updated")
            copyDefaultAvatars()
            Log.d(TAG, "Default avatars copied")
            createNotificationChannel()
            Log.d(TAG, "Notification channel created successfully")
            scheduleProactiveMessages()
            Log.d(TAG, "Proactive message service scheduled")
            scheduleDailyDiary()
            Log.d(TAG, "Daily diary task scheduled")
            Log.d(TAG, "=== Application onCreate completed successfully ===")
        } catch (e: Exception) {
            Log.e(TAG, "!!! FATAL ERROR in Application onCreate !!!", e)
            e.printStackTrace()

        }
    }
    
    /**
     * Copies the bundled asset only when the target file is missing, so an existing file is never
     * overwritten. It then points the default_qiulan character at that copy.
     */
    private fun copyDefaultAvatars() {
        val qiulanAvatarFile: File
        try {
            val avatarDir = File(filesDir, "avatars")
            if (!avatarDir.exists()) {
                avatarDir.mkdirs()
            }
            qiulanAvatarFile = File(avatarDir, "avatar_default_qiulan.jpg")
            if (!qiulanAvatarFile.exists()) {
                assets.open("avatars/qiulan.jpg").use { input ->
                    FileOutputStream(qiulanAvatarFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "Qiulan avatar copied to: ${qiulanAvatarFile.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error copying default avatars", e)
            // Returning here skips the character update, which relies on qiulanAvatarFile having
            // been assigned above.
            return
        }
        try {
            val qiulan = dataManager.getCharacter("default_qiulan")
            if (qiulan != null) {
                // Keep a custom avatar that already points to an absolute file path
                val currentAvatar = qiulan.avatar
                // For example, null, "default_qiulan" or a relative "avatars/x.jpg" are all
                // replaced with the copied file's path, while "/data/.../custom.jpg" is left
                // unchanged.
                if (currentAvatar == "default_qiulan" || currentAvatar == null || !currentAvatar.startsWith("/")) {
                    qiulan.avatar = qiulanAvatarFile.absolutePath
                    // Saving is needed because only the in-memory character object was changed.
                    dataManager.saveCharacter(qiulan)
                    Log.d(TAG, "Qiulan avatar path updated to: ${qiulanAvatarFile.absolutePath}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error copying default avatars", e)
        }
    }
    
    /**
     * Schedules nothing when proactive messages are disabled. The interval from settings is passed
     * as is, and the log labels it in minutes.
     */
    private fun scheduleProactiveMessages() {
        try {
            val settings = dataManager.getSettings()
            if (settings.proactiveMessageEnabled) {
                ProactiveMessageWorker.schedule(this, settings.proactiveMessageInterval)
                Log.d(TAG, "Proactive messages enabled and scheduled with ${settings.proactiveMessageInterval}分钟 interval")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling proactive messages", e)
        }
    }
    
    private fun scheduleDailyDiary() {
        try {
            DailyDiaryWorker.schedule(this)
            Log.d(TAG, "Daily diary task scheduled")
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling daily diary", e)
        }
    }
    
    private fun createNotificationChannel() {
        try {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "星织消息",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "来自星织的消息通知"
            }
            val manager = getSystemService(NotificationManager::class.java)
            // If the system service is unavailable, the channel is silently not created.
            manager?.createNotificationChannel(channel)
            Log.d(TAG, "Notification channel created")
        } catch (e: Exception) {
            Log.e(TAG, "Error creating notification channel", e)
        }
    }

    
    companion object {
        private const val TAG = "GalrafenApp"
        /**
         * Public so notifications posted elsewhere can name this channel; the ID must match
         * exactly.
         */
        const val CHANNEL_ID = "galrafen_messages"
        /**
         * Accessing this before onCreate has run throws, because it is lateinit.
         */
        lateinit var instance: GalrafenApp
            private set
    }
}
