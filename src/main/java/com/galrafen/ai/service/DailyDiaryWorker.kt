/*
 * Schedules and runs a WorkManager job that writes one diary entry per stored character from that
 * day's chat messages, either daily around 23:00 local time or on demand. schedule and triggerNow
 * enqueue this worker with a network constraint, and doWork walks every character through
 * generateDiaryForCharacter. That method skips a character who already has a diary for today or
 * has no messages today. Otherwise it gets a prompt from the conversation manager and calls the
 * API up to three times. Content comes from the parsed JSON reply, then a fallback built from the
 * raw reply, then fixed emergency text, and the result is saved through the memory manager.
 */
package com.galrafen.ai.service

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.api.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DailyDiaryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    
    /**
     * Both managers are lazy, so GalrafenApp.instance is read only when doWork first needs them,
     * not when WorkManager constructs the worker.
     */
    private val dataManager by lazy { GalrafenApp.instance.dataManager }
    private val memoryManager by lazy { GalrafenApp.instance.unifiedMemoryManager }

    private val gson = Gson()
    
    companion object {
        private const val TAG = "DailyDiaryWorker"
        // schedule and cancel share this unique name; cancel removes only the periodic job, not
        // one-off runs from triggerNow.
        private const val WORK_NAME = "daily_diary_work"
        
        /**
         * 调度每日日记生成任务
         */
        fun schedule(context: Context) {
            // now is captured before targetTime is built, so a call at exactly 23:00:00.000 gives
            // a delay of 0 rather than a negative one.
            val now = Calendar.getInstance()
            val targetTime = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                
                // Example: called at 22:30, the target is 23:00 today and the delay is 30 minutes;
                // called at 23:15, the target moves to 23:00 tomorrow and the delay is 23 h 45
                // min.
                if (before(now)) {
                    add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            
            val initialDelay = targetTime.timeInMillis - now.timeInMillis
            
            // The initial delay only places the first run; later runs follow the one-day period,
            // and the network constraint can hold a run back until a connection exists.
            val workRequest = PeriodicWorkRequestBuilder<DailyDiaryWorker>(1, java.util.concurrent.TimeUnit.DAYS)
                .setInitialDelay(initialDelay, java.util.concurrent.TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            
            // KEEP leaves an already enqueued job under this name untouched, so calling schedule
            // again neither duplicates nor retimes it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
            
            Log.d(TAG, "📔 每日日记任务已调度，首次执行时间: ${targetTime.time}")
        }
        
        /**
         * 取消每日日记任务
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "📔 每日日记任务已取消")
        }
        
        /**
         * 手动触发日记生成
         */
        fun triggerNow(context: Context) {
            // This one-off request is not unique, so it can run alongside the periodic job;
            // characters whose diary for today already exists are skipped.
            val workRequest = androidx.work.OneTimeWorkRequestBuilder<DailyDiaryWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            
            WorkManager.getInstance(context).enqueue(workRequest)
            Log.d(TAG, "📔 手动触发日记生成")
        }
    }
    
    /**
     * One exception from any character aborts the whole loop with failure, though diaries saved
     * for earlier characters stay saved; having no characters counts as success.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "📔 开始生成每日日记")
            
            // 获取所有角色
            val characters = dataManager.getAllCharacters()
            if (characters.isEmpty()) {
                Log.d(TAG, "📔 没有角色，跳过日记生成")
                return@withContext Result.success()
            }
            
            var successCount = 0
            // skipCount counts every false return: a missing character, an existing diary, no
            // messages today, or a null diary prompt.
            var skipCount = 0
            
            // 为每个角色生成日记
            for (character in characters) {
                if (generateDiaryForCharacter(character.id)) {
                    successCount++
                } else {
                    skipCount++
                }
            }
            
            Log.d(TAG, "✅ 每日日记生成完成: 成功${successCount}, 跳过${skipCount}")
            Result.success()
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 生成日记失败", e)
            Result.failure()
        }
    }
    
    /**
     * 为单个角色生成日记
     */
    private suspend fun generateDiaryForCharacter(characterId: String): Boolean {
        val character = dataManager.getCharacter(characterId) ?: return false
        // This date string in yyyy-MM-dd form is the key for both the existing-diary check and the
        // save.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // 检查今天是否已经写过日记
        if (memoryManager.hasDiaryForDate(characterId, today)) {
            Log.d(TAG, "📔 ${character.name}今天已经写过日记，跳过")
            return false
        }
        
        // 获取今天的对话
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = calendar.timeInMillis
        // Both ends are inclusive: a run at 23:00 covers messages stamped from local midnight to
        // 23:00, and messages after that time fall outside every daily window.
        val endOfDay = System.currentTimeMillis()
        
        val todayMessages = dataManager.getMessages(characterId).filter {
            it.timestamp in startOfDay..endOfDay
        }
        
        if (todayMessages.isEmpty()) {
            Log.d(TAG, "📔 ${character.name}今天没有对话，跳过")
            return false
        }
        
        Log.d(TAG, "📔 为${character.name}生成日记（${todayMessages.size}条对话）")
        
        // 生成日记
        val settings = dataManager.getSettings()
        // A fresh ApiHandler is built per character from the settings current at that moment.
        val apiHandler = ApiHandler(settings.apiConfig)
        val diaryResult = apiHandler.conversationManager.generateDailyDiary(
            characterId, today, todayMessages, character.name, character.rolePrompt
        )
        
        // A null result means no prompt could be built, so nothing is saved and the character
        // counts as skipped.
        if (diaryResult == null) {
            Log.w(TAG, "⚠️ ${character.name}的日记生成失败（无对话）")
            return false
        }
        
        // 调用 API 生成日记内容
        var diaryContent: DiaryContent? = null
        var retryCount = 0
        val maxRetries = 3
        
        // A Success always leaves content non-null, because a parse failure switches to
        // createFallbackDiary, so the loop stops after the first Success. Example: Error, Error,
        // Success stores content from the third reply; three Errors leave content null for the
        // emergency text.
        while (retryCount < maxRetries && diaryContent == null) {
            if (retryCount > 0) {
                Log.d(TAG, "🔄 第${retryCount + 1}次尝试生成日记...")
                // The 2-second pause comes only before the second and third attempts.
                delay(2000L) // 重试前等待2秒
            }
            
            val messages = listOf(
                mapOf("role" to "system", "content" to character.rolePrompt),
                mapOf("role" to "user", "content" to diaryResult.prompt)
            )
            
            val apiResult = apiHandler.callApi(
                messages = messages,
                systemPrompt = character.rolePrompt,
                psychCore = character.psychCore
            )
            
            when (apiResult) {
                is com.galrafen.ai.api.ApiResult.Success -> {
                    // 解析 JSON 响应
                    diaryContent = parseDiaryJson(apiResult.rawResponse)
                    if (diaryContent != null) {
                        Log.d(TAG, "✅ ${character.name}的日记解析成功")
                    } else {
                        Log.w(TAG, "⚠️ ${character.name}的日记解析失败，尝试降级策略")
                        // JSON 解析失败，使用降级策略：创建基本日记
                        diaryContent = createFallbackDiary(apiResult.rawResponse, todayMessages.size)
                    }
                }
                is com.galrafen.ai.api.ApiResult.Error -> {
                    Log.e(TAG, "❌ ${character.name}的日记生成失败: ${apiResult.message}")
                }
            }
            
            // An Error result leaves the content null and uses up one attempt.
            if (diaryContent == null) {
                retryCount++
            }
        }
        
        // 如果所有重试都失败，使用降级策略
        if (diaryContent == null) {
            Log.w(TAG, "⚠️ ${character.name}的日记生成失败，使用最终降级策略")
            // The count in this text comes from todayMessages.size, while the saved
            // conversationCount comes from diaryResult.
            diaryContent = createEmergencyFallbackDiary(todayMessages.size)
        }
        
        // 保存日记到记忆系统
        memoryManager.addDailyDiary(
            characterId = characterId,
            date = today,
            conversationCount = diaryResult.conversationCount,
            emotionalHighlight = diaryContent.emotionalHighlight,
            keyInsights = diaryContent.keyInsights,
            growthReflection = diaryContent.growthReflection,
            relationshipChange = diaryContent.relationshipChange,
            lookingForward = diaryContent.lookingForward
        )
        
        Log.d(TAG, "✅ ${character.name}的日记已保存")
        return true
    }
    
    /**
     * 解析日记 JSON 响应
     */
    private fun parseDiaryJson(response: String): DiaryContent? {
        // Example: "Here:\n```json\n{...}\n```" yields "{...}". A bare fence takes the text
        // between the first two fences, and an unclosed fence keeps everything after it.
        return try {
            // 尝试提取 JSON 部分
            val jsonStr = when {
                response.contains("```json") -> {
                    response.substringAfter("```json").substringBefore("```").trim()
                }
                response.contains("```") -> {
                    response.substringAfter("```").substringBefore("```").trim()
                }
                else -> response.trim()
            }
            
            val json = gson.fromJson(jsonStr, com.google.gson.JsonObject::class.java)
            
            // Missing fields become an empty string or an empty list. Malformed JSON, a
            // non-object, or a wrong field type throws, which the catch turns into null.
            DiaryContent(
                emotionalHighlight = json.get("emotionalHighlight")?.asString ?: "",
                keyInsights = json.get("keyInsights")?.asJsonArray?.map { it.asString } ?: emptyList(),
                growthReflection = json.get("growthReflection")?.asString ?: "",
                relationshipChange = json.get("relationshipChange")?.asString ?: "",
                lookingForward = json.get("lookingForward")?.asString ?: ""
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析日记JSON失败", e)
            null
        }
    }
    
    /**
     * 创建降级日记（当 JSON 解析失败时使用）
     */
    private fun createFallbackDiary(response: String, conversationCount: Int): DiaryContent {
        Log.d(TAG, "📝 使用降级策略创建日记")
        
        // 从响应中提取有用的信息
        val lines = response.lines().filter { it.isNotBlank() }
        
        // Only growthReflection comes from the reply; the rest is fixed text, and "{user}" stays
        // in the string as written.
        return DiaryContent(
            emotionalHighlight = "今天和{user}聊了${conversationCount}轮，感觉还不错",
            keyInsights = listOf("今天的对话很有意思", "我们的关系在稳步发展"),
            growthReflection = lines.firstOrNull { it.length > 10 } ?: "今天学到了一些新东西",
            relationshipChange = "关系稳步发展",
            lookingForward = "期待明天继续聊天"
        )
    }
    
    /**
     * 创建紧急降级日记（当所有 API 调用都失败时使用）
     */
    private fun createEmergencyFallbackDiary(conversationCount: Int): DiaryContent {
        Log.d(TAG, "🚨 使用紧急降级策略创建日记")
        
        // Nothing from any API reply is used, so this content depends only on the message count.
        return DiaryContent(
            emotionalHighlight = "今天和{user}聊了${conversationCount}轮",
            keyInsights = listOf("今天有对话"),
            growthReflection = "今天的对话让我有所收获",
            relationshipChange = "关系保持稳定",
            lookingForward = "期待明天"
        )
    }
}
