/*
 * Runs as a WorkManager periodic job that looks at each online character and, once the user-set
 * interval has passed since that character's last message, sometimes posts a canned message from
 * it. It then updates the character's preview and unread count and can show a notification.
 * schedule registers the single unique job and cancel removes it. Each run reads settings, picks
 * characters, builds the text, saves it and notifies, in that order.
 */
package com.galrafen.ai.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.ui.ChatActivity
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class ProactiveMessageWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    /**
     * This is resolved on first use inside doWork, so the app singleton only needs to exist when
     * the worker actually runs.
     */
    private val dataManager by lazy { GalrafenApp.instance.dataManager }
    
    override suspend fun doWork(): Result {
        Log.d(TAG, "ProactiveMessageWorker started")
        
        val settings = dataManager.getSettings()
        // Returning success rather than failure keeps the periodic schedule alive, so the check
        // repeats next period.
        if (!settings.proactiveMessageEnabled) {
            Log.d(TAG, "Proactive messages disabled")
            return Result.success()
        }
        
        val onlineStatusManager = GalrafenApp.instance.onlineStatusManager
        val onlineCharacters = onlineStatusManager.getOnlineCharacters()
        
        Log.d(TAG, "Checking ${onlineCharacters.size} online characters for proactive messages")
        
        for (character in onlineCharacters) {
            val timeSinceLastMessage = System.currentTimeMillis() - character.lastMessageAt
            // This converts milliseconds to fractional hours; for example, 9,000,000 ms gives 2.5.
            val hoursPassed = timeSinceLastMessage / (1000.0 * 60 * 60)
            
            Log.d(TAG, "Character ${character.name}: ${hoursPassed}h since last message")
            
            // The interval setting is in minutes, so 120 becomes 2.0 hours and 2.5 hours passed
            // qualifies. A character that loses the 30% roll stays eligible and rolls again on
            // later runs.
            if (hoursPassed >= settings.proactiveMessageInterval / 60.0) {
                // 30% chance to reach out once the interval has passed
                val shouldSend = Random.nextFloat() < 0.3
                
                if (shouldSend) {
                    val message = generateProactiveMessage(character.name, hoursPassed)
                    
                    Log.d(TAG, "Sending proactive message to ${character.name}: $message")
                    
                    val chatMessage = ChatMessage(
                        characterId = character.id,
                        content = message,
                        isFromUser = false,
                        emotion = "anticipation"
                    )
                    dataManager.saveMessage(chatMessage)
                    
                    character.unreadCount++
                    character.lastMessage = message
                    // Resetting the timestamp restarts hoursPassed from zero, so this character
                    // can't be picked again until a full interval passes.
                    character.lastMessageAt = System.currentTimeMillis()
                    dataManager.saveCharacter(character)
                    
                    if (settings.notificationEnabled) {
                        sendNotification(character.id, character.name, message)
                    }
                }
            }
        }
        
        return Result.success()
    }
    
    private fun generateProactiveMessage(characterName: String, hoursPassed: Double): String {
        // The buckets are checked top-down, so 5 hours falls into the second list and 48 hours or
        // more uses the last one.
        val messages = when {
            hoursPassed < 2 -> listOf("在吗？", "嘿~", "刚才想到一件事想跟你说")
            hoursPassed < 6 -> listOf("有空聊聊吗？", "突然想起你了", "在忙吗？")
            hoursPassed < 12 -> listOf("好久没聊天了，想你了~", "有点想你了呢")
            hoursPassed < 24 -> listOf("一整天没见到你了，还好吗？", "今天过得怎么样？")
            hoursPassed < 48 -> listOf("好久不见！最近还好吗？", "这么久没联系，有点想你了")
            else -> listOf("好久不见呀~", "最近过得怎么样？")
        }
        
        return messages.random()
    }
    
    private fun sendNotification(characterId: String, characterName: String, message: String) {
        // NEW_TASK is needed because the activity is started from a non-activity context.
        // CLEAR_TOP reuses an existing chat screen instead of stacking another one.
        val intent = Intent(applicationContext, ChatActivity::class.java).apply {
            putExtra("character_id", characterId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // Using the character id hash as the request code gives one PendingIntent per character,
        // and FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is required on recent
        // Android versions.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            characterId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(applicationContext, GalrafenApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_chat_empty)
            .setContentTitle(characterName)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        
        val notificationManager = applicationContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same hash serves as the notification id, so a newer message from a character
        // replaces that character's earlier notification.
        notificationManager.notify(characterId.hashCode(), notification)
        
        Log.d(TAG, "Notification sent for $characterName")
    }
    
    companion object {
        private const val TAG = "ProactiveMessageWorker"
        private const val WORK_NAME = "proactive_message_work"
        
        fun schedule(context: Context, intervalMinutes: Int? = null) {
            val dataManager = GalrafenApp.instance.dataManager
            val settings = dataManager.getSettings()
            // An explicit argument overrides the stored setting. Values below WorkManager's
            // 15-minute minimum period are raised to 15, so 10 becomes 15.
            val actualInterval = (intervalMinutes ?: settings.proactiveMessageInterval).toLong().coerceAtLeast(15)
            
            Log.d(TAG, "Scheduling proactive message worker with interval: ${actualInterval}分钟")
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()
            
            val workRequest = PeriodicWorkRequestBuilder<ProactiveMessageWorker>(
                actualInterval, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .build()
            
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest
            )
            
            Log.d(TAG, "Proactive message worker scheduled with ${actualInterval}分钟 interval")
        }
        
        fun cancel(context: Context) {
            // This matches the unique name used in schedule, so it stops the job whatever interval
            // it had.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Proactive message worker cancelled")
        }
    }
}
