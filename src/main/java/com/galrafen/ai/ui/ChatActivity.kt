/*
 * Runs the chat screen for the one character named by the "character_id" extra: it shows stored
 * messages, sends the user's text, stickers and images, and turns each typed text into a model
 * reply. callAI gathers memory context, mind state, an optional weather search and a compression
 * summary, then callAISingle or callAIWithRetry calls ApiHandler. The reply is filtered of leaked
 * JSON, its emotion and relationship deltas update the character, and it is posted in "$"-split
 * segments through handleSegmentedResponse and sendAiResponse. A lifecycleScope job, restarted on
 * resume and cancelled on pause, lets the character speak first once lastUserMessageTime is old
 * enough, while menus and dialogs handle theme, background, copy, delete and clear.
 */
package com.galrafen.ai.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.api.ApiResult
import com.galrafen.ai.api.DualStageResult
import com.galrafen.ai.brain.AutonomousIntelligenceSystem
import com.galrafen.ai.brain.ExtractedInfo
import com.galrafen.ai.brain.FeedbackContext
import com.galrafen.ai.brain.LongTermMemory
import com.galrafen.ai.brain.MemoryEvent
import com.galrafen.ai.brain.MemoryManager
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.brain.PreferenceItem
import com.galrafen.ai.brain.PsychUpdate
import com.galrafen.ai.brain.UserProfile
import com.galrafen.ai.data.AiResponseParsed
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.ChatTheme
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.data.EmotionRecord
import com.galrafen.ai.data.MemoryUpdate
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.Relationship
import com.galrafen.ai.data.RelationshipDelta
import com.galrafen.ai.data.TextColorMode
import com.galrafen.ai.data.ThemeType
import com.galrafen.ai.data.UnifiedMemoryManager
import com.galrafen.ai.databinding.ActivityChatBinding
import com.galrafen.ai.network.OfflineSearchSystem
import com.galrafen.ai.network.WebSearchSystem
import com.galrafen.ai.utils.ImageUtils
import com.galrafen.ai.utils.ThemeManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 聊天页面，支持联网天气搜索
 */
class ChatActivity : AppCompatActivity() {
    
    /**
     * Inflated first in onCreate; every view reference goes through it, so nothing may read it
     * before setContentView runs there.
     */
    private lateinit var binding: ActivityChatBinding
    /**
     * Created in setupRecyclerView. Single appends copy adapter.currentList, add one message and
     * submit the copy, while loadMessages and sendAiResponse replace the whole list with what
     * storage returns.
     */
    private lateinit var adapter: MessageAdapter
    /**
     * Key for every dataManager and memoryManager call; onCreate finishes the screen when the
     * extra is missing, so it is not left empty past that point.
     */
    private var characterId: String = ""
    /**
     * Working copy loaded once in onCreate; the reply paths mutate its psychCore, memory and
     * preview fields in place and then pass it to dataManager.saveCharacter, so a change only
     * persists after such a save.
     */
    private var character: Character? = null
    /**
     * Set by openCamera before the capture intent starts and read back by takePhotoLauncher, since
     * the picture is written to this Uri rather than returned in result.data; onSaveInstanceState
     * keeps it across recreation.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Holds the proactive loop: startProactiveChatMonitor cancels the previous job before storing
     * a new one, and onPause and onDestroy cancel it.
     */
    private var proactiveChatJob: Job? = null
    /**
     * Epoch milliseconds of the last typed user message, also reset on resume and after each
     * proactive trigger. Zero blocks the proactive trigger, and the deep-question monitor compares
     * it with the moment its question was sent.
     */
    private var lastUserMessageTime: Long = 0L
    
    /**
     * Resolved on first access; onCreate first touches it while reading the character.
     */
    private val dataManager by lazy(ChatActivityDataManagerProvider)
    /**
     * Resolved on first access; every call made to it in this class passes characterId.
     */
    private val memoryManager by lazy(ChatActivityMemoryManagerProvider)
    
    // ===== 意识觉醒系统 =====
    // 脑型记忆系统
    private val brainMemoryManager = MemoryManager()
    
    // 自主智能系统
    private val autonomousSystem = AutonomousIntelligenceSystem()
    
    // 网络搜索系统
    private val webSearchSystem = WebSearchSystem()
    /**
     * Shares webSearchSystem. The reply paths add search tasks to it when offline search is
     * enabled, and triggerProactiveChat performs them.
     */
    private val offlineSearchSystem = OfflineSearchSystem(webSearchSystem)
    
    // 情绪历史
    private val emotionHistory = mutableListOf<PADValue>()
    
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; a cancelled pick or a result without a data Uri does
     * nothing.
     */
    private val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> handleImageSelected(uri) }
        }
    }
    
    /**
     * Ignores result.data and uses currentPhotoUri; a cancelled capture leaves the prepared Uri
     * unused.
     */
    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            currentPhotoUri?.let { uri -> handleImageSelected(uri) }
        }
    }
    
    /**
     * Same pattern as the image picker, but the chosen Uri becomes the chat background instead of
     * a message.
     */
    private val backgroundPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> handleBackgroundSelected(uri) }
        }
    }
    
    /**
     * The order matters: the character must be loaded before setupUI, setupRecyclerView must
     * create the lateinit adapter before loadMessages and applyTheme use it, and the proactive
     * monitor starts last once characterId is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A camera still open when the screen was recreated writes to the Uri saved below.
        currentPhotoUri = savedInstanceState?.getParcelable("currentPhotoUri")
        
        // A missing extra or an unknown id closes the screen; return ends onCreate so none of the
        // setup below runs without a character.
        characterId = intent.getStringExtra("character_id") ?: run { finish(); return }
        character = dataManager.getCharacter(characterId) ?: run { finish(); return }
        
        // 标记聊天已打开
        GalrafenApp.instance.onlineStatusManager.onChatOpened(characterId)
        
        // 清除未读消息数
        character?.let { char ->
            if (char.unreadCount > 0) {
                // Cleared only when positive, so opening an already-read chat does not write the
                // character again.
                char.unreadCount = 0
                dataManager.saveCharacter(char)
            }
        }
        
        setupUI()
        setupRecyclerView()
        setupClickListeners()
        loadMessages()
        
        // 应用时间衰减
        applyTimeDecay()
        
        // Settings are read fresh, so the theme saved in an earlier session is applied on every
        // open.
        val settings = dataManager.getSettings()
        applyTheme(settings.chatTheme)
        
        // 启动主动聊天监控
        startProactiveChatMonitor()
    }
    
    /**
     * Shows the character's name and avatar. Keys for the bundled characters are decoded from
     * fixed asset files, any other "default_" key gets no bitmap, and any other value is treated
     * as a stored path for ImageUtils.loadAvatarBitmap. A null avatar, a null decode or an
     * exception while opening an asset all end in the ic_default_avatar placeholder.
     */
    private fun setupUI() {
        character?.let { char ->
            binding.tvCharacterName.text = char.name
            
            // 加载头像
            char.avatar?.let { avatarPath ->
                val bitmap = when {
                    // 默认星织头像
                    avatarPath == "default_galrafen" -> {
                        // Each asset branch catches everything and yields null, so a missing or
                        // unreadable asset shows the placeholder instead of ending the screen.
                        try {
                            // use closes the asset stream even when decoding throws;
                            // BitmapFactory.decodeStream returns null for data it cannot decode,
                            // which also leads to the placeholder.
                            assets.open("avatars/xingzhi.png").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载星织头像失败", e)
                            null
                        }
                    }
                    // 默认秋岚头像
                    avatarPath == "default_qiulan" -> {
                        try {
                            assets.open("avatars/qiulan.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载秋岚头像失败", e)
                            null
                        }
                    }
                    // 默认赵露思头像
                    avatarPath == "default_zhaoLusi" -> {
                        try {
                            assets.open("avatars/zhaolusi.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载赵露思头像失败", e)
                            null
                        }
                    }
                    // 默认黄景瑜头像
                    avatarPath == "default_huangJingyu" -> {
                        try {
                            assets.open("avatars/huangjingyu.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载黄景瑜头像失败", e)
                            null
                        }
                    }
                    // 默认黄霄云头像
                    avatarPath == "default_huangXiaoyun" -> {
                        try {
                            assets.open("avatars/huangxiaoyun.jpg").use { inputStream ->
                                BitmapFactory.decodeStream(inputStream)
                            }
                        } catch (e: Exception) {
                            Log.e("ChatActivity", "加载黄霄云头像失败", e)
                            null
                        }
                    }
                    // 其他默认头像
                    avatarPath.startsWith("default_") -> {
                        // Default keys without a bundled image fall back to the placeholder below.
                        null
                    }
                    // 自定义头像
                    else -> {
                        ImageUtils.loadAvatarBitmap(avatarPath)
                    }
                }
                
                if (bitmap != null) {
                    binding.ivAvatar.setImageBitmap(bitmap)
                } else {
                    binding.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
                }
            } ?: run {
                binding.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
            }
        }
    }
    
    /**
     * stackFromEnd makes the list fill from the bottom, so a short conversation sits next to the
     * input field; a long press on any row opens the copy and delete options.
     */
    private fun setupRecyclerView() {
        adapter = MessageAdapter()
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = true
        }
        binding.rvMessages.adapter = adapter
        
        // 设置消息长按监听器
        adapter.onMessageLongClick = { message ->
            showMessageOptionsDialog(message)
        }
    }

    /**
     * Sending is reachable from the send button and from the keyboard's send action; both go
     * through sendMessage, which ignores blank input.
     */
    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }
        
        binding.btnSend.setOnClickListener { sendMessage() }
        
        binding.etMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                // Returning true only for IME_ACTION_SEND consumes that action; other editor
                // actions keep their default handling.
                true
            } else false
        }
        
        // The more button opens showChatMenu, with diary, theme and clear items.
        binding.btnMore.setOnClickListener { view ->
            showChatMenu(view)
        }
        
        binding.btnSticker.setOnClickListener { showStickerPicker() }
        
        // setOnTouchListener and setOnClickListener are separate listeners on a view, so the press
        // animation does not replace the click handlers set above.
        setupButtonAnimation(binding.btnSend)
        setupButtonAnimation(binding.btnBack)
        setupButtonAnimation(binding.btnMore)
        setupButtonAnimation(binding.btnSticker)
    }
    
    /**
     * Plays a press animation on ACTION_DOWN and a release animation on ACTION_UP or
     * ACTION_CANCEL; other touch actions are ignored.
     */
    private fun setupButtonAnimation(button: View) {
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_press)
                    v.startAnimation(anim)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_release)
                    v.startAnimation(anim)
                }
            }
            // Returning false leaves the event unconsumed, so the view still handles it and the
            // click listener fires.
            false
        }
    }

    /**
     * Replaces the adapter contents with a copy read from storage; toList gives a new list
     * instance, which ListAdapter needs to run a diff even if storage hands back the same object.
     */
    private fun loadMessages() {
        val msgs = dataManager.getMessages(characterId)
        adapter.submitList(msgs.toList())
        
        // The scroll is posted so it runs after the RecyclerView has laid out the new items.
        binding.rvMessages.post {
            scrollToBottom()
        }
    }
    
    /**
     * Handles one typed message in a fixed order: trim and drop blank input, clear the field,
     * reset the idle clock, save the message, record it in memoryManager, append it to the list
     * and start callAI. Saving comes before callAI because callAI counts stored messages and reads
     * recent history from storage, and both must include this message.
     */
    private fun sendMessage() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty()) return
        
        binding.etMessage.text.clear()
        
        // The proactive monitor and the deep-question monitor both read this timestamp.
        lastUserMessageTime = System.currentTimeMillis()
        
        val userMsg = ChatMessage(
            characterId = characterId,
            content = text,
            isFromUser = true
        )
        dataManager.saveMessage(userMsg)
        
        memoryManager.recordConversation(characterId, text, true)
        
        // currentList is read-only, so a mutable copy is built; submitting the copy also gives
        // ListAdapter a new instance to diff.
        val currentList = adapter.currentList.toMutableList()
        currentList.add(userMsg)
        // This scroll runs once the diff has been applied to the list.
        adapter.submitList(currentList) {
            binding.rvMessages.post {
                if (adapter.itemCount > 0) {
                    binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
                }
            }
        }
        
        // A second scroll is scheduled 100 ms later, independent of when the diff finishes.
        binding.rvMessages.postDelayed({
            if (adapter.itemCount > 0) {
                binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }, 100)
        
        // Shown here and hidden by whichever reply path finishes.
        showTypingIndicator(true)
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so a reply still being built when the screen closes is dropped.
        lifecycleScope.launch { 
            callAI(text) 
        }
    }

    /**
     * Builds everything the model receives for one input, then hands it to one of two request
     * paths. In order: analyze and record the input in a new ApiHandler; on every tenth stored
     * message summarize the last ten into an experience memory; return early on the autonomous
     * fast path; decay psychCore and build memory, mind-state, summary, trigger, personalization
     * and psychology texts; run an optional weather search; add an optional compression summary;
     * size the history from the memory token count; and pick callAIWithRetry for detail requests
     * or callAISingle otherwise.
     */
    private suspend fun callAI(userInput: String) {
        val char = character ?: return
        val settings = dataManager.getSettings()

        // A new handler is built from the current settings on every call, so API configuration
        // changes apply to the next message.
        val handler = ApiHandler(settings.apiConfig)

        // 记录用户消息
        handler.conversationManager.recordMessage(userInput, isUser = true)

        // 分析用户情绪
        val userEmotion = handler.conversationManager.analyzeUserEmotion(userInput)
        Log.d("ChatActivity", "📊 用户情绪: ${userEmotion.dominantEmotion} (置信度: ${userEmotion.confidence})")

        // 更新记忆图谱
        handler.conversationManager.updateMemoryGraph(userInput, "user_message", 5)
        
        // 上下文感知搜索
        val relatedMemories = handler.conversationManager.searchMemoryWithContext(userInput, 5)
        Log.d("ChatActivity", "🔍 找到 ${relatedMemories.size} 条相关记忆")
        
        // 经验升华检查（每累积10条对话自动升华）
        val allMessages = dataManager.getMessages(characterId)
        // Worked example: the user's message is already saved, so with 19 earlier messages the
        // count is 20 and 20 % 10 == 0 fires a summary of messages 11 to 20; at 21 nothing
        // happens. The size > 0 check keeps an empty store from matching.
        if (allMessages.size % 10 == 0 && allMessages.size > 0) {
            Log.d("ChatActivity", "✨ 触发经验升华：已有 ${allMessages.size} 条对话")
            val recentMessages = allMessages.takeLast(10)
            // The summary covers the ten newest stored messages and is stored through
            // memoryManager with a fixed importance of 7.
            val experienceSummary = handler.conversationManager.generateExperienceSummary(
                messages = recentMessages,
                characterName = char.name,
                rolePrompt = char.rolePrompt
            )
            memoryManager.addExperienceMemory(
                characterId = characterId,
                timeRange = experienceSummary.timeRange,
                emotionalTone = experienceSummary.emotionalTone,
                keyInsight = experienceSummary.keyInsights.joinToString("；"),
                relationshipChange = experienceSummary.relationshipChange,
                emotionTrajectory = experienceSummary.emotionTrajectory,
                conversationCount = experienceSummary.conversationCount,
                importance = 7
            )
            Log.d("ChatActivity", "✅ 经验升华完成: ${experienceSummary.keyInsights.take(2).joinToString("；")}")
        }

        // 自主智能系统 - 理解真实意图
        val autonomousResult = autonomousSystem.processInput(userInput)
        // The fast path needs both the flag and a non-null text. It skips decay, context building,
        // search and the psychCore update, posts the text with a neutral emotion and no sticker,
        // and records it as the character's reply.
        if (autonomousResult.useFastPath && autonomousResult.fastResponse != null) {
            // 快速路径：直接返回，无需调用API
            showTypingIndicator(false)
            sendAiResponse(autonomousResult.fastResponse, "neutral")
            handler.conversationManager.recordMessage(autonomousResult.fastResponse, isUser = false)
            return
        }

        // 应用时间衰减，获取离线生活
        val (updatedPsychCore, offlineLife) = handler.conversationManager.applyTimeDecay(char.psychCore)
        // The decayed core is kept on the in-memory character; it reaches storage with the
        // saveCharacter calls made later in the reply path.
        char.psychCore = updatedPsychCore

        // 构建优化的记忆上下文
        val optimizedContext = handler.conversationManager.buildOptimizedMemoryContext(
            query = userInput,
            longTermMemory = char.memory,
            currentPad = char.psychCore.state
        )
        // Only the text is passed on; tokenCount from the same result later decides how much chat
        // history is sent.
        val memoryContext = optimizedContext.text

        // 记录性能数据
        Log.d("ChatActivity", """
            📊 KnoxChat上下文优化:
            - Token: ${optimizedContext.tokenCount}/3000 (${(optimizedContext.tokenCount * 100 / 3000)}%)
            - 记忆数: ${optimizedContext.memoriesUsed}
            - 耗时: ${optimizedContext.retrievalTimeMs}ms
        """.trimIndent())

        // 增强上下文：动态心智状态 + 经验记忆 + 情感记忆 + 日记
        val recentMessages = dataManager.getMessages(characterId, limit = 10)
        // Built from the already decayed psychCore, so the mind state reflects the time since the
        // last interaction.
        val mindState = handler.conversationManager.generateCurrentMindState(
            psychCore = char.psychCore,
            recentMessages = recentMessages,
            longTermMemory = char.memory
        )

        // 最近3条经验记忆、情感记忆和日记摘要
        val experienceMem = memoryManager.getRecentExperienceSummary(characterId, limit = 3)
        // Each summary covers up to three entries; an empty summary only leaves blank lines in
        // fullContext.
        val emotionMem = memoryManager.getRecentEmotionSummary(characterId, limit = 3)
        val diaryContent = memoryManager.getRecentDiariesSummary(characterId, limit = 3)

        // 组合完整上下文
        val fullContext = """
$memoryContext

$mindState

$experienceMem

$emotionMem

$diaryContent
        """.trimIndent()

        Log.d("ChatActivity", "✨ 已添加动态心智状态、经验记忆和日记到上下文")

        // 检测情绪触发器
        val triggerHint = handler.conversationManager.generateEmotionTriggerHint(char.psychCore.state, char.memory)
        
        // 检测情绪过载
        val overloadCheck = handler.conversationManager.detectEmotionOverload()
        // Overload is only logged; it does not alter what is sent.
        if (overloadCheck.overloaded) {
            Log.d("ChatActivity", "⚠️ 情绪过载: ${overloadCheck.suggestion}")
        }
        
        // 获取个性化提示
        val personalizationPrompt = handler.conversationManager.getPersonalizationPrompt()
        Log.d("ChatActivity", "🎯 个性化提示: $personalizationPrompt")
        
        // 心理学增强提示 - 深度理解用户心理状态
        val psychologyEnhancedPrompt = handler.conversationManager.generatePsychologyEnhancedPrompt(
            userMessage = userInput,
            userHistory = null
        )

        // 联网搜索功能（天气搜索）
        var searchContext = ""
        
        // Search runs only when enabled in settings and when shouldSearch both flags the input and
        // names a location.
        if (settings.webSearchEnabled) {
            val (shouldSearch, location) = webSearchSystem.shouldSearch(userInput)
            
            if (shouldSearch && location != null) {
                Log.d("ChatActivity", "🔍 检测到天气查询: $location")
                
                // The configured weather API key is passed through; a null result counts as
                // failure.
                val weatherResult = webSearchSystem.searchWeather(location, settings.weatherApiKey)
                
                if (weatherResult != null) {
                    // 将天气信息作为额外上下文注入
                    searchContext = """

【联网搜索结果】
${weatherResult.summary}

💡 你可以根据这个信息回答用户的问题。不要说"根据搜索结果"，要自然地融入对话。
                    """.trimIndent()
                    Log.d("ChatActivity", "✅ 天气搜索成功，剩余次数: ${webSearchSystem.getRemainingWeatherApiCalls()}")
                    // 记录搜索（记忆系统记忆 + 聊天简要记忆）
                    memoryManager.recordSearch(characterId, location, WebSearchSystem.SearchType.WEATHER, weatherResult.summary, true)
                    // 保存聊天简要记忆（搜索的地方）
                    memoryManager.addLongTermMemory(characterId, com.galrafen.ai.data.MemoryType.SEARCH_RESULT, "查询了${location}的天气：${weatherResult.summary.take(100)}", 5)
                } else {
                    // A failed search is still recorded with success = false, and searchContext
                    // stays empty, so the request goes out without search text.
                    Log.w("ChatActivity", "⚠️ 天气搜索失败")
                    // 记录失败
                    memoryManager.recordSearch(characterId, location, WebSearchSystem.SearchType.WEATHER, success = false)
                }
            }
        }
        
        // 检查是否需要压缩旧记忆
        val contextSummary = checkAndCompressMemory(handler)

        // The memory context's token count, not the history's, sets the history length.
        val tokenCount = optimizedContext.tokenCount

        // 根据Token数量动态调整历史消息数量
        val dynamicHistoryLimit = when {
            // Worked example: 2500 tokens gives 8 messages, 1800 gives 12, and exactly 1500 gives
            // 15 because both comparisons are strict.
            tokenCount > 2000 -> 8   // Token多，减少历史
            tokenCount > 1500 -> 12  // Token中等，减少一点
            else -> 15               // Token少，正常数量
        }

        val recentChatMessages = dataManager.getMessages(characterId, limit = dynamicHistoryLimit)
        Log.d("ChatActivity", "📜 动态历史长度: $dynamicHistoryLimit 条 (记忆Token: $tokenCount)")
        // Stored user messages become "user" and all others "assistant"; sticker and image
        // messages are included with their stored content, empty or "[图片]".
        val historyMessages = recentChatMessages.map { message ->
            mapOf(
                "role" to if (message.isFromUser) "user" else "assistant",
                "content" to message.content
            )
        }.toMutableList()
        
        // 如果有压缩摘要，将其作为系统消息注入历史
        if (contextSummary.isNotEmpty()) {
            // Inserted at index 0 so the summary precedes all history messages.
            historyMessages.add(0, mapOf("role" to "system", "content" to contextSummary))
            Log.d("ChatActivity", "📦 已添加记忆压缩摘要到上下文")
        }

        // 检测用户是否要求完整回复
        val isRequestingDetails = isRequestingDetails(userInput)
        Log.d("ChatActivity", "📋 用户输入: $userInput")
        // Detail requests take the multi-call path, which can send up to three model requests for
        // this input.
        Log.d("ChatActivity", "🔍 需要详细回复: $isRequestingDetails")

        // 发送API请求
        if (isRequestingDetails) {
            // 需要完整回复，使用带重试的版本
            callAIWithRetry(handler, historyMessages, char, fullContext, offlineLife, triggerHint, userInput, psychologyEnhancedPrompt, searchContext)
        } else {
            // 简单消息使用单次请求
            callAISingle(handler, historyMessages, char, fullContext, offlineLife, triggerHint, userInput, psychologyEnhancedPrompt, searchContext)
        }
    }

    /**
     * 调用 AI（双阶段或单阶段），并处理其回复
     */
    private suspend fun callAISingle(
        apiHandler: ApiHandler,
        apiMessages: List<Map<String, String>>,
        character: Character,
        memoryContext: String,
        offlineLife: String,
        emotionTrigger: String,
        userInput: String,
        psychologyPrompt: String,
        searchContext: String
    ) {
        // 【搜索结果】如果有搜索结果，添加到消息中
        var finalApiMessages = apiMessages
        // The search text is appended after the latest history message, so it is the last thing
        // the model reads before answering.
        if (searchContext.isNotEmpty()) {
            // + builds a new list; the caller's history list is not modified.
            finalApiMessages = finalApiMessages + mapOf(
                "role" to "system",
                "content" to searchContext
            )
        }
        
        // 获取设置
        val settings = dataManager.getSettings()
        
        // 选择使用哪种思考模式
        val (parsed, textContent, internalMonologue) = if (settings.dualStageThinkingEnabled) {
            // 双阶段思考模式
            Log.d("ChatActivity", "💭 使用双阶段思考模式")
            // Dual-stage call: besides the parsed reply it returns an internal monologue, which is
            // logged and later stored in the reply's metadata.
            val result = apiHandler.callApiWithThinking(
                messages = finalApiMessages,
                systemPrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLife = offlineLife,
                emotionTrigger = emotionTrigger,
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychologyEnhanced = psychologyPrompt
            )
            
            // 隐藏输入中动画
            showTypingIndicator(false)
            
            // Both branches run after the typing indicator is hidden; Success yields a Triple and
            // Error returns, so the code after this if only runs with a usable reply.
            when (result) {
                is DualStageResult.Success -> {
                    val monologue = result.internalMonologue
                    Log.d("ChatActivity", "💭 内心独白: $monologue")
                    val text = result.parsed.textContent.trim()
                    
                    // 过滤掉可能的内心独白残留
                    val filteredText = filterInternalMonologue(text)
                    Log.d("ChatActivity", "🤖 AI回复: $filteredText")
                    
                    // An empty reply after filtering posts a fixed short placeholder with a
                    // neutral emotion and no sticker, and skips processAIResponse, so the
                    // character's state is not updated for this turn.
                    if (filteredText.isEmpty()) {
                        sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
                        return
                    }
                    // Destructured into parsed, textContent and internalMonologue above.
                    Triple(result.parsed, filteredText, monologue)
                }
                is DualStageResult.Error -> {
                    // The error text is built from the error_api_failed string with the API
                    // message and posted with a sad emotion; no state is updated.
                    sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                    return
                }
            }
        } else {
            // 单阶段模式
            Log.d("ChatActivity", "🤖 使用单阶段模式")
            // Single-stage call with the same context arguments as the dual-stage one.
            val result = apiHandler.callApi(
                messages = finalApiMessages,
                systemPrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLife = offlineLife,
                emotionTrigger = emotionTrigger,
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychologyEnhanced = psychologyPrompt
            )
            
            // 隐藏输入中动画
            showTypingIndicator(false)
            
            when (result) {
                is ApiResult.Success -> {
                    val text = result.parsed.textContent.trim()
                    // 过滤掉内心独白等非对话内容
                    val filteredText = filterInternalMonologue(text)
                    Log.d("ChatActivity", "🤖 AI回复: $filteredText")
                    if (filteredText.isEmpty()) {
                        sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
                        return
                    }
                    // No monologue is passed here, so processAIResponse falls back to extracting
                    // one from parsed.internalMonologue.
                    Triple(result.parsed, filteredText, null)
                }
                is ApiResult.Error -> {
                    sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                    return
                }
            }
        }
        
        // 处理 AI 响应（传入内心独白）
        processAIResponse(apiHandler, character, textContent, parsed, userInput, internalMonologue)

        // 分段消息发送
        val updatedSettings = dataManager.getSettings()
        // processAIResponse runs first so the character is updated and saved before the segments
        // are posted; settings are read again so a changed sticker frequency applies.
        handleSegmentedResponse(
            text = textContent,
            emotion = parsed.dominantEmotion,
            stickerFrequency = updatedSettings.stickerFrequency
        )
    }

    /**
     * 判断用户输入是否显式要求详细展开。
     */
    private fun isRequestingDetails(userInput: String): Boolean {
        // Any one of these substrings marks the input as a detail request.
        val detailKeywords = listOf(
            "讲讲", "说说", "聊聊", "介绍", "详细", "具体",
            "多讲", "多说", "再讲", "再说", "继续讲", "继续说",
            "然后呢", "后来呢", "接着呢", "还有呢",
            "故事", "经历", "过程", "怎么回事", "什么情况",
            "告诉我", "跟我说", "给我讲"
        )
        // Plain substring matching: "给我讲个故事" matches both "给我讲" and "故事", while "你好" matches none
        // and goes to callAISingle.
        return detailKeywords.any { userInput.contains(it) }
    }

    // 调用 AI（可选双阶段思考），回复过短时追加单阶段调用，合并后记录并分段发送
    private suspend fun callAIWithRetry(
        apiHandler: ApiHandler,
        apiMessages: List<Map<String, String>>,
        character: Character,
        memoryContext: String,
        offlineLifeContext: String,
        emotionTriggerContext: String,
        userInput: String,
        psychProtocolContext: String,
        searchContext: String
    ) {
        // Read once; the dual-stage flag, offline-search flag and sticker frequency all come from
        // this snapshot.
        val settings = dataManager.getSettings()
        
        // 累积所有回复
        val allResponses = mutableListOf<String>()
        // Overwritten by every successful parse, so the emotion attached to the merged reply is
        // the last call's.
        var lastEmotion = "neutral"
        
        // Counts every model request made for this input, including a successful dual-stage call.
        val MAX_ITERATIONS = 3  // 最多3次
        // Together with the 60-character single-reply rule below, this decides when to stop asking
        // for more.
        val MIN_TOTAL_LENGTH = 80  // 累计至少80字
        
        // A mutable copy, because continuation turns are appended to it between calls.
        val currentMessages = apiMessages.toMutableList()
        
        // 注入搜索结果到对话上下文（如有）
        if (searchContext.isNotEmpty()) {
            // Added once here, so the search text stays in the message list for every later
            // iteration.
            currentMessages.add(mapOf("role" to "system", "content" to searchContext))
        }
        
        // === 双阶段思考模式 ===
        if (settings.dualStageThinkingEnabled) {
            Log.d("ChatActivity", "💭 使用双阶段思考模式（详细回复）")
            
            val result = apiHandler.callApiWithThinking(
                messages = currentMessages,
                systemPrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = memoryContext,
                offlineLife = offlineLifeContext,
                emotionTrigger = emotionTriggerContext,
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychologyEnhanced = psychProtocolContext
            )
            
            // Only Success is handled; an Error or an empty filtered reply leaves allResponses
            // empty, and the loop below then starts from iteration 1 with the full context.
            if (result is DualStageResult.Success) {
                val parsed = result.parsed
                
                var currentTextContent = parsed.textContent.trim()
                lastEmotion = parsed.dominantEmotion
                
                Log.d("ChatActivity", "💭 内心独白: ${result.internalMonologue}")
                
                // 过滤 AI 承认生成内心独白的文字（双阶段模式）
                currentTextContent = filterInternalMonologue(currentTextContent)

                Log.d("ChatActivity", "🤖 第1次回复（双阶段）: $currentTextContent (${currentTextContent.length}字)")
                
                // An empty filtered reply adds nothing and falls through to the single-stage loop.
                if (currentTextContent.isNotEmpty()) {
                    allResponses.add(currentTextContent)
                    
                    // 更新心理状态（仅第一次）
                    val psychUpdate = PsychUpdate(
                        PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d),
                        RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress)
                    )
                    // The psychCore delta is applied for this first reply; the loop below checks
                    // allResponses so it does not apply a second one.
                    character.psychCore = apiHandler.conversationManager.updatePsychState(character.psychCore, psychUpdate)
                    
                    // === 沉浸式心理状态描述 ===
                    val naturalDesc = apiHandler.conversationManager.emotionAnalyzer.padToNaturalLanguage(character.psychCore.state, "和{user}详细对话后")
                    // The PAD state just updated is described in words and stored as an emotion
                    // fragment tied to the user's input.
                    memoryManager.addEmotionFragment(characterId, character.psychCore.state, naturalDesc, userInput)
                    Log.d("ChatActivity", "💭 情绪: $naturalDesc")
                    
                    // === 安全的记忆合并 ===
                    character.memory = apiHandler.conversationManager.extractAndMergeMemory(userInput, currentTextContent, character.memory)
                    
                    // Worked example: a first reply of 65 characters stops here because it alone
                    // is at least 60; one of 50 characters continues.
                    val totalLength = allResponses.sumOf { it.length }
                    Log.d("ChatActivity", "📊 累计字数: $totalLength")
                    
                    // 如果回复已经够长（累计≥80字或本次≥60字），直接返回
                    if (totalLength >= MIN_TOTAL_LENGTH || currentTextContent.length >= 60) {
                        // This early exit records, saves and posts the reply itself, so none of
                        // the loop below runs.
                        Log.d("ChatActivity", "✅ 回复足够长，停止循环")
                        showTypingIndicator(false)
                        
                        // Replies are joined with " $ " so handleSegmentedResponse splits them on
                        // "$" into separate chat bubbles.
                        val finalResponse = allResponses.joinToString(" $ ")
                        // Recorded in conversationManager and in memoryManager with the last
                        // emotion; the relationship record uses the already updated psychCore.
                        apiHandler.conversationManager.recordMessage(finalResponse, false)
                        // === 记录到统一记忆管理器（轻量记录）===
                        memoryManager.recordConversation(characterId, finalResponse, false, lastEmotion)
                        memoryManager.recordEmotion(characterId, lastEmotion, character.psychCore.state, userInput)
                        memoryManager.recordRelationship(characterId, character.psychCore.relationship, "详细对话交互")
                        
                        // Search tasks are taken from the user's input and the merged reply,
                        // together with interests extracted from the role prompt.
                        if (settings.offlineSearchEnabled) {
                            val interests = apiHandler.conversationManager.extractCharacterInterests(character.rolePrompt)
                            offlineSearchSystem.extractSearchTasksFromConversation(userInput, finalResponse, interests)
                            Log.d("ChatActivity", "📋 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
                        }
                        
                        // Saved before posting, so the psychCore and memory changes persist even
                        // if posting is interrupted.
                        dataManager.saveCharacter(character)
                        
                        handleSegmentedResponse(finalResponse, lastEmotion, settings.stickerFrequency)
                        return
                    }
                    
                    // totalLength < 80 时，会自动进入可选的第2/3次迭代
                    currentMessages.add(mapOf(
                        "role" to "assistant",
                        "content" to currentTextContent
                    ))
                    
                    // The character's short reply and this instruction are appended so the next
                    // call continues the answer instead of starting over.
                    currentMessages.add(mapOf(
                        "role" to "system",
                        "content" to "继续讲，不要停，至少再说50字"
                    ))
                }
            } else if (result is DualStageResult.Error) {
                // On failure the loop runs from iteration 1 with all contexts, as if dual-stage
                // were off.
                Log.e("ChatActivity", "❌ 双阶段思考失败，降级到单阶段")
            }
        }
        
        // 单阶段调用：双阶段已得到回复时从第2次开始
        var currentIteration = if (allResponses.isEmpty()) 1 else 2
        // Worked example: after a 40-character dual-stage reply the loop runs iterations 2 and 3,
        // so the total number of requests stays within MAX_ITERATIONS.
        while (currentIteration <= MAX_ITERATIONS) {
            Log.d("ChatActivity", "🔄 第${currentIteration}次API调用（单阶段）")
            
            // Only iteration 1 carries memory, offline-life, trigger and psychology texts; later
            // calls rely on the appended assistant and system messages.
            val result = apiHandler.callApi(
                messages = currentMessages,
                systemPrompt = character.rolePrompt,
                psychCore = character.psychCore,
                memoryContext = if (currentIteration == 1) memoryContext else "",
                offlineLife = if (currentIteration == 1) offlineLifeContext else "",
                emotionTrigger = if (currentIteration == 1) emotionTriggerContext else "",
                emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
                psychologyEnhanced = if (currentIteration == 1) psychProtocolContext else ""
            )
            
            when (result) {
                is ApiResult.Success -> {
                    val parsed = result.parsed
                    
                    var currentTextContent = parsed.textContent.trim()
                    lastEmotion = parsed.dominantEmotion
                    
                    // 过滤 AI 承认生成内心独白的文字
                    currentTextContent = filterInternalMonologue(currentTextContent)
                    
                    Log.d("ChatActivity", "🤖 第${currentIteration}次回复: $currentTextContent (${currentTextContent.length}字)")
                    
                    // An empty filtered reply appends nothing, not even continuation messages, so
                    // the next iteration repeats the same request.
                    if (currentTextContent.isNotEmpty()) {
                        allResponses.add(currentTextContent)
                        
                        // 更新心理状态（仅第一条回复）
                        if (currentIteration == 1 || (currentIteration == 2 && allResponses.size == 1)) {
                            // Runs for the first usable reply only: iteration 1, or iteration 2
                            // when iteration 1 gave nothing. After a dual-stage reply allResponses
                            // already has one entry, so size is 2 here and the update is not
                            // repeated; a first usable reply on iteration 3 updates nothing.
                            val psychUpdate = PsychUpdate(
                                PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d),
                                RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress)
                            )
                            character.psychCore = apiHandler.conversationManager.updatePsychState(character.psychCore, psychUpdate)
                            
                            // === 沉浸式心理状态描述 ===
                            val naturalDesc = apiHandler.conversationManager.emotionAnalyzer.padToNaturalLanguage(character.psychCore.state, "和{user}详细对话后")
                            memoryManager.addEmotionFragment(characterId, character.psychCore.state, naturalDesc, userInput)
                            Log.d("ChatActivity", "💭 情绪: $naturalDesc")
                            
                            // === 安全的记忆合并 ===
                            character.memory = apiHandler.conversationManager.extractAndMergeMemory(userInput, currentTextContent, character.memory)
                        }
                        
                        // Worked example: replies of 30 and 55 characters total 85, which reaches
                        // 80 and stops the loop.
                        val totalLength = allResponses.sumOf { it.length }
                        Log.d("ChatActivity", "📊 累计字数: $totalLength")
                        
                        // 如果回复已经够长（累计≥80字或本次≥60字），停止循环
                        if (totalLength >= MIN_TOTAL_LENGTH || currentTextContent.length >= 60) {
                            Log.d("ChatActivity", "✅ 回复足够长，停止循环")
                            // break skips the increment; the shared recording code after the loop
                            // runs next.
                            break
                        }
                        
                        // 否则，准备下一次迭代（除非是最后一次迭代）
                        if (currentIteration < MAX_ITERATIONS) {
                            // Between calls the indicator is shown again and a 500 ms pause is
                            // taken; no continuation is prepared after the last allowed iteration.
                            showTypingIndicator(true)  // 显示typing，准备继续说
                            delay(500)  // 自然停顿
                            
                            currentMessages.add(mapOf(
                                "role" to "assistant",
                                "content" to currentTextContent
                            ))
                            
                            currentMessages.add(mapOf(
                                "role" to "system",
                                "content" to "继续讲，不要停，至少再说50字"
                            ))
                        }
                    }
                }
                
                is ApiResult.Error -> {
                    Log.e("ChatActivity", "❌ API调用失败")
                    // A failure before any usable reply posts the error text and ends; a later
                    // failure keeps what was collected.
                    if (allResponses.isEmpty()) {
                        // 第一次就失败，显示错误
                        showTypingIndicator(false)
                        sendAiResponse(getString(R.string.error_api_failed, result.message), "sad")
                        return
                    }
                    // 后续失败，使用已有响应
                    break
                }
            }
            
            currentIteration++
        }
        
        // 合并所有回复
        showTypingIndicator(false)
        
        // Reached when every call returned empty text; the short placeholder is posted without
        // recording anything or saving the character.
        if (allResponses.isEmpty()) {
            sendAiResponse("嗯... (｡･ω･｡)", "neutral", false)
            return
        }
        
        // Same merging and recording as the early exit in the dual-stage branch.
        val finalResponse = allResponses.joinToString(" $ ")
        Log.d("ChatActivity", "📤 最终回复: $finalResponse")
        
        // 确保回复被记录到对话历史
        apiHandler.conversationManager.recordMessage(finalResponse, false)
        // === 记录到统一记忆管理器（轻量记录）===
        memoryManager.recordConversation(characterId, finalResponse, false, lastEmotion)
        memoryManager.recordEmotion(characterId, lastEmotion, character.psychCore.state, userInput)
        memoryManager.recordRelationship(characterId, character.psychCore.relationship, "详细对话交互")
        
        if (settings.offlineSearchEnabled) {
            val interests = apiHandler.conversationManager.extractCharacterInterests(character.rolePrompt)
            offlineSearchSystem.extractSearchTasksFromConversation(userInput, finalResponse, interests)
            Log.d("ChatActivity", "📋 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
        }
        
        // Saved before posting the segments.
        dataManager.saveCharacter(character)
        
        handleSegmentedResponse(finalResponse, lastEmotion, settings.stickerFrequency)
    }

    /**
     * 判断AI回复是否不完整（用户要求详细内容但回复过短）
     */
    private fun isIncompleteResponse(response: String, userInput: String): Boolean {
        // Either regex counts: any of 讲, 说, 聊, 继续, or any of 详细, 多, 更多, 然后, 接着, 还有, 后来 appearing
        // in the input.
        val isRequestingDetails = Regex("(讲|说|聊|继续)").containsMatchIn(userInput) || 
                                  Regex("(详细|多|更多|然后|接着|还有|后来)").containsMatchIn(userInput)
        
        if (!isRequestingDetails) {
            return false
        }
        
        // Worked example: for input "再说说", a 70-character reply is incomplete; a 100-character
        // reply with a single "。" is also incomplete, while one with two sentence marks is not.
        if (response.length < 80) {
            return true
        }
        
        // Only full-width 。！？ count as sentence ends.
        val sentenceCount = response.count { it == '。' || it == '！' || it == '？' }
        if (sentenceCount <= 1) {
            return true
        }
        
        return false
    }
    
    /**
     * 处理AI响应：存储 -> 更新记忆 -> 更新状态 -> 离线搜索
     */
    private suspend fun processAIResponse(api: ApiHandler, char: Character, textContent: String, parsed: AiResponseParsed, userMessage: String, internalMonologue: String? = null) {
        // Read only for the offline-search flag.
        val settings = dataManager.getSettings()
        
        // Recorded in conversationManager so later analysis in this handler sees the reply.
        api.conversationManager.recordMessage(textContent, false)
        
        // The metadata stored with the reply always has the intent analysis and the PAD delta; the
        // monologue key is added only when one is found.
        val metadata = mutableMapOf<String, Any>(
            "userIntentAnalysis" to parsed.userIntentAnalysis,
            "padDelta" to mapOf("p" to parsed.padDelta.p, "a" to parsed.padDelta.a, "d" to parsed.padDelta.d)
        )
        
        // 优先使用传入的内心独白
        if (!internalMonologue.isNullOrEmpty()) {
            // A dual-stage monologue takes priority over anything embedded in the parsed reply.
            metadata["internalMonologue"] = internalMonologue
        } else if (parsed.internalMonologue.isNotEmpty()) {
            // 如果没有传入，就从解析结果中提取
            val processedMonologue = extractInternalMonologue(parsed.internalMonologue)
            // Nothing is stored when extraction finds no pronoun-containing aside.
            if (processedMonologue.isNotEmpty()) {
                metadata["internalMonologue"] = processedMonologue
            }
        }
        memoryManager.recordConversation(characterId, textContent, false, parsed.dominantEmotion, metadata)
        
        // Contradictions are only logged; the reply is kept as is.
        val consistency = api.conversationManager.checkCognitiveConsistency(textContent, mapOf("userInput" to userMessage, "emotion" to parsed.dominantEmotion, "rolePrompt" to char.rolePrompt))
        if (consistency.hasContradiction) {
            Log.w("ChatActivity", "⚠️ 认知不一致: ${consistency.contradictions.size}个矛盾")
        }
        
        val psychUpdate = PsychUpdate(PADDelta(parsed.padDelta.p, parsed.padDelta.a, parsed.padDelta.d), RelationshipDelta(parsed.relationshipDelta.trust, parsed.relationshipDelta.intimacy, parsed.relationshipDelta.stress))
        // The parsed PAD and relationship deltas are applied through conversationManager, and the
        // result replaces psychCore on the character.
        char.psychCore = api.conversationManager.updatePsychState(char.psychCore, psychUpdate)
        
        // The description uses the updated state, so it reflects the character after this reply.
        val emotionNaturalDesc = api.conversationManager.emotionAnalyzer.padToNaturalLanguage(char.psychCore.state, "和{user}聊天后")
        memoryManager.addEmotionFragment(characterId, char.psychCore.state, emotionNaturalDesc, userMessage)
        Log.d("ChatActivity", "\uD83D\uDCAD 情绪: $emotionNaturalDesc")
        
        memoryManager.recordEmotion(characterId, parsed.dominantEmotion, char.psychCore.state, userMessage)
        
        // The same fixed FeedbackContext is passed for every reply.
        api.conversationManager.learnFromInteraction(userMessage, FeedbackContext(30, false, null))
        
        // Memory is merged from this exchange's input and reply and replaces char.memory.
        char.memory = api.conversationManager.extractAndMergeMemory(userMessage, textContent, char.memory)
        
        memoryManager.recordRelationship(characterId, char.psychCore.relationship, "对话交互")
        
        // Saved after both psychCore and memory have changed, so one write covers both.
        dataManager.saveCharacter(char)
        
        // Offline search tasks are extracted only when the setting is on; triggerProactiveChat
        // performs them later.
        if (settings.offlineSearchEnabled) {
            val characterInterests = api.conversationManager.extractCharacterInterests(char.rolePrompt)
            offlineSearchSystem.extractSearchTasksFromConversation(userMessage, textContent, characterInterests)
            Log.d("ChatActivity", "\uD83D\uDCCB 待搜索任务数: ${offlineSearchSystem.getPendingTaskCount()}")
        }
    }
    
    /**
     * Posts a reply as one or more chat bubbles. Text is split on "$", trimmed and stripped of
     * empty pieces; a single piece longer than 60 characters is re-split by autoSegment. Pieces
     * after the first wait a random 500 to 799 ms with the typing indicator shown, and only the
     * last piece may carry a sticker, with probability stickerFrequency. Worked example: "好呀 $
     * 我们去吧" becomes two bubbles, "好呀" and "我们去吧".
     */
    private suspend fun handleSegmentedResponse(text: String, emotion: String, stickerFrequency: Float) {
        if (text.isEmpty()) {
            Log.d("ChatActivity", "⚠️ AI回复为空，不发送任何消息")
            return
        }
        
        // The "$" markers are removed here, so the separators inserted by the model or by
        // callAIWithRetry never reach the bubbles.
        var segments = text.split("$").map { it.trim() }.filter { it.isNotEmpty() }
        
        // Text of 60 characters or fewer without a marker stays as one bubble.
        if (segments.size == 1 && text.length > 60) {
            segments = autoSegment(text)
            Log.d("ChatActivity", "🤖 AI未分段，自动分段为 ${segments.size} 段")
        }
        
        Log.d("ChatActivity", "🎯 检测到分段标记，启动分段回复功能")
        Log.d("ChatActivity", "📊 分段数量: ${segments.size}")
        
        if (segments.size > 1) {
            for (i in segments.indices) {
                Log.d("ChatActivity", "📤 发送第${i + 1}段: ${segments[i]}")
                if (i > 0) {
                    // nextLong's upper bound is exclusive, so the pause is 500 to 799 ms.
                    val delayTime = Random.nextLong(500, 800)
                    Log.d("ChatActivity", "⏳ 等待 ${delayTime / 1000.0}秒 后发送第${i + 1}段...")
                    showTypingIndicator(true)
                    delay(delayTime)
                }
                val segment = segments[i]
                // A stickerFrequency of 0 never sends a sticker and 1 always does, since nextFloat
                // is in [0, 1).
                val shouldSendSticker = (i == segments.lastIndex && segment.isNotEmpty() && Random.nextFloat() < stickerFrequency)
                sendAiResponse(segment, emotion, shouldSendSticker)
                // Stays visible between bubbles and is hidden after the last one.
                showTypingIndicator(i < segments.lastIndex)
                delay(100)
            }
            Log.d("ChatActivity", "✅ 分段回复完成")
        } else {
            Log.d("ChatActivity", "📤 单段回复: $text")
            // Same sticker rule for a single bubble.
            val shouldSendSticker = text.isNotEmpty() && Random.nextFloat() < stickerFrequency
            sendAiResponse(text, emotion, shouldSendSticker)
        }
    }
    
    /**
     * Cuts after a sentence-ending mark (。？！~…) once the current piece has more than 20
     * characters, counting the mark; whatever remains at the end becomes the last piece. Worked
     * example: a 15-character sentence ending in 。 is not cut there, so it joins the next sentence
     * and the cut comes at the next mark after the count passes 20. Text without any of these
     * marks comes back as a single trimmed piece.
     */
    private fun autoSegment(text: String): List<String> {
        val segments = mutableListOf<String>()
        var currentSegment = StringBuilder()
        var charCount = 0
        
        var i = 0
        while (i < text.length) {
            val char = text[i]
            currentSegment.append(char)
            charCount++
            
            val isSegmentEnd = (char == '。' || char == '？' || char == '！' || char == '~' || char == '…')
            
            // Short sentences merge with the following text instead of becoming tiny bubbles.
            if (isSegmentEnd && charCount > 20) {
                segments.add(currentSegment.toString().trim())
                currentSegment = StringBuilder()
                charCount = 0
            }
            
            i++
        }
        
        // Trailing text after the last cut, such as a sentence without a final mark, is kept.
        if (currentSegment.isNotEmpty()) {
            segments.add(currentSegment.toString().trim())
        }
        
        // Trimming can leave empty pieces, which are dropped.
        return segments.filter { it.isNotEmpty() }
    }
    
    /**
     * Saves one character message and redraws the list from storage, optionally followed by a
     * sticker message. Empty text sends nothing at all, not even the sticker, and a null sticker
     * path for the emotion skips only the sticker. Each call also stores the first 50 characters
     * as the character's lastMessage preview and saves the character, so a segmented reply saves
     * it once per bubble.
     */
    private fun sendAiResponse(text: String, emotion: String, sendSticker: Boolean = false) {
        if (text.isNotEmpty()) {
            val msg = ChatMessage(characterId = characterId, content = text, isFromUser = false, emotion = emotion)
            dataManager.saveMessage(msg)
            
            // A new list is passed because ListAdapter ignores a resubmitted list that is the same
            // instance. It is read from storage, which already holds msg: adapter.currentList may
            // still lack a user message whose diff is pending (a fast-path reply comes at once).
            val newList = dataManager.getMessages(characterId).toMutableList()
            
            if (sendSticker) {
                // The sticker is looked up by emotion name; no sticker for that emotion means only
                // the text is posted.
                val stickerPath = dataManager.getStickerPath(emotion)
                if (stickerPath != null) {
                    val stickerMsg = ChatMessage(characterId = characterId, content = "", isFromUser = false, emotion = emotion, isSticker = true, stickerPath = stickerPath)
                    dataManager.saveMessage(stickerMsg)
                    // newList was read before the sticker was saved, so the sticker is added by
                    // hand to appear in this submit.
                    newList.add(stickerMsg)
                }
            }
            
            // Scrolls once the new list has been applied.
            adapter.submitList(newList) {
                binding.rvMessages.post {
                    scrollToBottom()
                }
            }
            
            // apply returns the character, so let saves the updated object; a null character skips
            // both.
            character?.apply {
                lastMessage = text.take(50)
                lastMessageAt = System.currentTimeMillis()
            }?.let { dataManager.saveCharacter(it) }
        } else {
            Log.w("ChatActivity", "⚠️ 文本为空，不发送消息和表情包")
        }
    }

    /**
     * 更新心理状态
     */
    private fun updatePsychState(parsed: AiResponseParsed) {
        // Applies parsed deltas directly: the current PAD state is pushed onto emotionHistory
        // first, then each PAD axis is clamped to -1..1 and each relationship value to 0..100.
        // Worked example: pleasure 0.8 with delta 0.5 becomes 1.0, and trust 95 with delta 10
        // becomes 100.
        val char = character ?: return

        val curState = char.psychCore.state
        val curRel = char.psychCore.relationship

        // 记录情绪历史
        emotionHistory.add(curState)
        // Keeps only the ten newest states by dropping the oldest.
        if (emotionHistory.size > 10) emotionHistory.removeAt(0)

        // 应用变化
        char.psychCore.state = PADValue(
            pleasure = (curState.pleasure + parsed.padDelta.p).coerceIn(-1.0, 1.0),
            arousal = (curState.arousal + parsed.padDelta.a).coerceIn(-1.0, 1.0),
            dominance = (curState.dominance + parsed.padDelta.d).coerceIn(-1.0, 1.0)
        )

        char.psychCore.relationship = Relationship(
            trust = (curRel.trust + parsed.relationshipDelta.trust).coerceIn(0, 100),
            intimacy = (curRel.intimacy + parsed.relationshipDelta.intimacy).coerceIn(0, 100),
            stress = (curRel.stress + parsed.relationshipDelta.stress).coerceIn(0, 100)
        )

        // The interaction time set here is what applyTimeDecay measures from.
        char.psychCore.lastInteractionTime = System.currentTimeMillis()

        // 保存角色（包含最新的心理状态和关系）
        dataManager.saveCharacter(char)
    }

    /**
     * 更新记忆
     */
    private fun updateMemory(extracted: ExtractedInfo, memoryUpdate: MemoryUpdate?) {
        // Folds extracted info and an optional typed update into the character's long-term memory,
        // then stores it via dataManager.updateMemory. A profile is created only when a user name
        // is extracted; preferences and profile notes go through ?. and are added only when a
        // profile exists.
        val char = character ?: return
        val memory = char.memory

        // 更新用户信息
        extracted.userName?.let {
            if (memory.userProfile == null) {
                memory.userProfile = UserProfile()
            }
            memory.userProfile?.name = it
        }

        // 添加偏好
        extracted.preferences.forEach { pref ->
            memory.userProfile?.preferences?.add(
                PreferenceItem(pref, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
            )
        }

        // 添加话题
        memory.discussedTopics.addAll(extracted.topics)

        // 添加情绪事件
        extracted.emotionalEvents.forEach { event ->
            memory.emotionalEvents.add(MemoryEvent(
                time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
                content = event.event,
                emotion = event.emotion,
                importance = event.importance,
                padSnapshot = char.psychCore.state
            ))
        }

        // 处理记忆更新
        memoryUpdate?.let { update ->
            when (update.type) {
                "preference" -> {
                    // Explicit updates get importance 8; type strings other than preference,
                    // profile and event leave memory unchanged.
                    memory.userProfile?.preferences?.add(
                        PreferenceItem(
                            content = update.content,
                            time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
                            importance = 8
                        )
                    )
                }
                "profile" -> {
                    memory.userProfile?.profileNotes?.add(update.content)
                }
                "event" -> {
                    memory.importantEvents.add(MemoryEvent(
                        time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
                        content = update.content,
                        importance = 8
                    ))
                }
            }
        }

        // 保存记忆到存储
        dataManager.updateMemory(characterId, memory)
    }
    
    /**
     * 【Brain Memory System】生成情绪触发的记忆提示
     * 检测当前情绪与历史记忆的共鸣，自然地提示AI
     */
    private fun generateEmotionTriggerHint(currentPad: PADValue, memory: LongTermMemory): String {
        // 使用Brain记忆系统查找情绪相似的历史记忆
        val similarMemories = brainMemoryManager.findSimilarEmotionMemories(
            currentPad,
            memory,
            0.75  // 高相似度阈值
        )
        
        // No memory above the similarity threshold of 0.75 yields an empty hint.
        if (similarMemories.isEmpty()) return ""
        
        // 构建提示
        val hints = mutableListOf<String>()
        hints.add("你的当前情绪让你想起了以下往事:")
        
        similarMemories.take(2).forEach { memData ->
            val timeStr = memData.memory.time.split(" ").firstOrNull() ?: ""
            // Only the date part before the first space is shown; similarity is truncated to a
            // whole percent, e.g. 0.829 shows as 82%.
            hints.add("• $timeStr: ${memData.memory.content} (情绪相似度: ${(memData.similarity * 100).toInt()}%)")
        }
        
        hints.add("\n💡 你可以自然地提及这些回忆")
        
        // Lines are joined with newlines; the last entry starts with its own blank line.
        return hints.joinToString("\n")
    }
    
    /**
     * 【Experience Memory】分析并更新经验记忆洞察
     */
    private fun analyzeAndUpdateMemoryInsights() {
        // Two independent passes over recent records: a significant emotion trend is stored as an
        // experience memory, and the newest user and character messages are merged into long-term
        // memory and saved. Returns at once without a character.
        val char = character ?: return
        
        // 获取最近的情绪记录和对话
        val recentEmotions = memoryManager.getEmotionRecords(characterId, 20)
        val recentConversations = memoryManager.getConversations(characterId, 50)
        
        val longTermMemory = char.memory
        
        // 1. 情绪趋势分析
        if (recentEmotions.isNotEmpty()) {
            // Trend analysis needs at least three records; see analyzeEmotionTrend.
            val emotionAnalysis = analyzeEmotionTrend(recentEmotions)
            if (emotionAnalysis.isSignificant) {
                // 添加经验记忆洞察
                memoryManager.addExperienceMemory(
                    characterId = characterId,
                    timeRange = emotionAnalysis.timeRange,
                    emotionalTone = emotionAnalysis.tone,
                    keyInsight = emotionAnalysis.insight,
                    relationshipChange = emotionAnalysis.relationshipImpact,
                    emotionTrajectory = emotionAnalysis.trajectory,
                    conversationCount = recentConversations.size
                )
            }
        }
        
        // 2. 使用深度提取API提取记忆
        if (recentConversations.size >= 2) {
            // lastOrNull searches from the end, so these are the newest user and character
            // messages among the fetched conversations.
            val lastUserMsg = recentConversations.lastOrNull { it.isUser }?.content ?: ""
            val lastAiMsg = recentConversations.lastOrNull { !it.isUser }?.content ?: ""
            
            // Both sides must be non-empty, otherwise memory is left untouched.
            if (lastUserMsg.isNotEmpty() && lastAiMsg.isNotEmpty()) {
                val settings = dataManager.getSettings()
                // A separate handler built from current settings is used for the merge.
                val localApiHandler = ApiHandler(settings.apiConfig)
                
                val updatedMemory = localApiHandler.conversationManager.extractAndMergeMemory(
                    lastUserMsg,
                    lastAiMsg,
                    longTermMemory
                )
                
                char.memory = updatedMemory
                dataManager.saveCharacter(char)
            }
        }
        
        Log.d("ChatActivity", "📊 记忆洞察分析完成")
    }
    
    /**
     * 分析情绪趋势
     */
    private fun analyzeEmotionTrend(emotions: List<EmotionRecord>): EmotionTrendResult {
        // Fewer than three records never count as significant.
        if (emotions.size < 3) {
            return EmotionTrendResult(false, "", "", "", "", "")
        }
        
        // Only the first and last records are compared; the ones between do not affect the result.
        val first = emotions.first()
        val last = emotions.last()
        
        // 计算情绪变化
        val pleasureChange = last.pleasure - first.pleasure
        val arousalChange = last.arousal - first.arousal
        
        // 判断是否显著
        val isSignificant = kotlin.math.abs(pleasureChange) > 0.3 || kotlin.math.abs(arousalChange) > 0.3
        
        // Worked example: pleasure from 0.1 to 0.3 (+0.2) and arousal from 0.5 to 0.6 (+0.1) are
        // both within 0.3, so nothing is reported.
        if (!isSignificant) {
            return EmotionTrendResult(false, "", "", "", "", "")
        }
        
        // Pleasure is checked before arousal: +0.4 pleasure with -0.5 arousal reports the
        // improved-mood insight.
        val insight = when {
            pleasureChange > 0.3 -> "用户的情绪明显变好了，我们的互动很有效"
            pleasureChange < -0.3 -> "用户的情绪变差了，需要更多关注和支持"
            arousalChange > 0.3 -> "用户变得更有活力了"
            arousalChange < -0.3 -> "用户变得疲惫了，需要轻松的话题"
            else -> "情绪保持稳定"
        }
        
        // The range is built from the first and last record timestamps in month-day hour:minute
        // form.
        val timeRange = "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(first.timestamp))} ~ " +
                       "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(last.timestamp))}"
        
        // The tone is the last record's emotion, and relationshipImpact only looks at the sign of
        // the pleasure change.
        return EmotionTrendResult(
            isSignificant = true,
            timeRange = timeRange,
            tone = last.emotion,
            insight = insight,
            relationshipImpact = if (pleasureChange > 0) "关系变好" else "需要关注",
            trajectory = "${first.emotion} → ${last.emotion}"
        )
    }

    /**
     * 应用时间衰减
     */
    private fun applyTimeDecay() {
        // Pulls the mood toward neutral by the hours since psychCore.lastInteractionTime and saves
        // the character; nothing changes within the first hour.
        val char = character ?: return
        val now = System.currentTimeMillis()
        // Fractional hours, e.g. 90 minutes gives 1.5.
        val hoursPassed = (now - char.psychCore.lastInteractionTime) / (1000.0 * 60 * 60)

        if (hoursPassed > 1) {
            // The factor falls by 0.1 per hour and reaches 0 at 10 hours: 5 hours gives 0.5.
            val decay = max(0.0, 1.0 - 0.1 * hoursPassed)
            val curState = char.psychCore.state
            val curRel = char.psychCore.relationship

            // 情绪向中性回归（使用乘法衰减，不会跳变）
            val decayedPleasure = if (curState.pleasure > 0) {
                // Pleasure is scaled by 0.3 + decay, which stays at least 0.3. Worked example:
                // pleasure 0.6 after 5 hours becomes 0.6 × 0.8 = 0.48; after 10 or more hours it
                // becomes 0.18.
                max(0.0, curState.pleasure * (0.3 + decay))
            } else {
                // Negative pleasure is scaled the same way and capped at 0, so its sign never
                // flips.
                min(0.0, curState.pleasure * (0.3 + decay))
            }
            // Arousal is scaled by the bare factor and is 0 after 10 hours; dominance is kept as
            // it is.
            val decayedArousal = curState.arousal * decay
            char.psychCore.state = PADValue(decayedPleasure, decayedArousal, curState.dominance)
            // 信任度不自动衰减
            // 压力随时间衰减
            char.psychCore.relationship = curRel.copy(
                stress = max(0, (curRel.stress * decay).toInt())
            )

            // lastInteractionTime is not moved here; updatePsychState sets it.
            dataManager.saveCharacter(char)
        }
    }

    /**
     * 显示/隐藏"正在输入"指示器
     */
    private fun showTypingIndicator(show: Boolean) {
        binding.tvTyping.visibility = if (show) View.VISIBLE else View.GONE
        // The label names the character, or the default name string when none is loaded.
        binding.tvTyping.text = getString(R.string.typing_indicator, character?.name ?: getString(R.string.default_character_name))
    }

    /**
     * 滚动到底部
     */
    private fun scrollToBottom() {
        // Posted so it runs after pending layout; the itemCount check avoids asking for position
        // -1 on an empty list.
        binding.rvMessages.post {
            if (adapter.itemCount > 0) {
                binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    /**
     * Starts the idle watcher when proactive chat is enabled. Settings are read once, so a changed
     * interval applies only after the next restart, for example on resume. The loop waits a
     * minute, then each minute computes whole idle minutes; once that reaches the interval and a
     * message time exists, it calls triggerProactiveChat and resets lastUserMessageTime. Worked
     * example: with an interval of 30, a last message 30 minutes and a few seconds ago triggers,
     * and the next trigger needs another 30 idle minutes.
     */
    private fun startProactiveChatMonitor() {
        // 检查设置中是否启用主动对话
        val settings = dataManager.getSettings()
        if (!settings.proactiveChatEnabled) {
            Log.d("ChatActivity", "主动对话功能已关闭")
            return
        }

        // 取消旧的Job
        proactiveChatJob?.cancel()

        // Launched on lifecycleScope, so the loop ends with the activity even without an explicit
        // cancel.
        proactiveChatJob = lifecycleScope.launch {
            // 首次延迟1分钟后开始检查
            delay(60000)  // 1分钟

            while (true) {
                // Integer division drops partial minutes: 89 seconds count as 1.
                val inactiveTime = (System.currentTimeMillis() - lastUserMessageTime) / 60000  // 分钟

                // 从设置中读取无说话阈值（分钟）
                val inactiveThresholdMinutes = settings.proactiveChatInterval

                Log.d("ChatActivity", "主动对话检查: ${inactiveTime}分钟未说话，阈值${inactiveThresholdMinutes}分钟")

                if (inactiveTime >= inactiveThresholdMinutes && lastUserMessageTime > 0) {
                    Log.d("ChatActivity", "触发主动对话")

                    // 触发主动对话
                    triggerProactiveChat()

                    // 触发后更新最后消息时间，避免过于频繁
                    lastUserMessageTime = System.currentTimeMillis()
                }

                // 每分钟检查一次
                delay(60000)
            }
        }
    }

    /**
     * Lets the character speak first. If offline search is enabled, two idle hours have passed and
     * tasks are pending, search results are shared and nothing else happens; otherwise one of
     * three prompts is chosen from intimacy, trust and message count and sent with the last five
     * messages. The reply is filtered and posted in segments, but unlike the normal reply paths it
     * does not change psychCore or save the character.
     */
    private suspend fun triggerProactiveChat() {
        val char = character ?: return
        val settings = dataManager.getSettings()

        // 如果离线超过2小时且有搜索任务，执行离线搜索并分享结果
        if (settings.offlineSearchEnabled) {
            // The monitor resets the idle clock after each trigger and on resume, so here the idle
            // time is about the configured interval; the two-hour condition is met only when that
            // interval is around 120 minutes or more.
            val inactiveTime = (System.currentTimeMillis() - lastUserMessageTime) / 60000  // 分钟
            val hoursOffline = inactiveTime / 60.0
            if (hoursOffline >= 2.0 && offlineSearchSystem.getPendingTaskCount() > 0) {
                Log.d("ChatActivity", "🔍 执行离线搜索: 离线${hoursOffline}小时，待搜索${offlineSearchSystem.getPendingTaskCount()}个任务")

                // At most maxOfflineSearchTasks pending tasks are run; an empty result falls
                // through to the normal proactive message.
                val searchResults = offlineSearchSystem.performOfflineSearch(settings.maxOfflineSearchTasks)

                if (searchResults.isNotEmpty()) {
                    val shareMessage = offlineSearchSystem.generateShareMessage(searchResults)
                    Log.d("ChatActivity", "💡 离线搜索分享: $shareMessage")

                    // 发送分享消息
                    sendAiResponse(shareMessage, "happy", false)
                    // A handler is built only to record the shared message in its conversation
                    // manager.
                    val apiHandler = ApiHandler(settings.apiConfig)
                    apiHandler.conversationManager.recordMessage(shareMessage, false)

                    return
                }
            }
        }

        // 显示"正在输入"
        showTypingIndicator(true)

        val apiHandler = ApiHandler(settings.apiConfig)

        // 根据关系状态选择对话类型
        val relationship = char.psychCore.relationship
        // Counts every stored message, stickers and images included.
        val messageCount = dataManager.getMessages(characterId).size

        // Worked example: intimacy 75, trust 80 and 120 messages give deep_emotional; intimacy 75,
        // trust 60 and 80 messages give moderate_depth; any case with 50 or fewer messages gives
        // casual. Relationship bounds are inclusive, message counts strict.
        val conversationType = when {
            // 深度情感对话：亲密度高且信任度高
            relationship.intimacy >= 70 && relationship.trust >= 70 &&
            messageCount > 100 -> "deep_emotional"

            // 中期：亲密度和信任度中等
            relationship.intimacy >= 50 && relationship.trust >= 50 &&
            messageCount > 50 -> "moderate_depth"

            // 普通闲聊：默认
            else -> "casual"
        }

        Log.d("ChatActivity", "主动对话类型: $conversationType (亲密度:${relationship.intimacy}, 信任度:${relationship.trust}, 消息数:${messageCount})")

        // Each prompt is a fixed instruction text; only the deep and moderate ones include the
        // current intimacy and trust values.
        val systemMessage = when (conversationType) {
            "deep_emotional" -> buildDeepEmotionalPrompt(char)
            "moderate_depth" -> buildModerateDepthPrompt(char)
            else -> buildCasualPrompt(char)
        }

        // 构建消息（包含system消息）
        val messages = dataManager.getMessages(characterId, 5).map {
            // Same role mapping as callAI; the system instruction is appended after these
            // messages, so it is the last one the model reads.
            mapOf(
                "role" to if (it.isFromUser) "user" else "assistant",
                "content" to it.content
            )
        }.toMutableList()

        // 添加系统消息
        messages.add(mapOf("role" to "system", "content" to systemMessage))

        // 调用API
        val result = apiHandler.callApi(
            messages,
            char.rolePrompt,
            char.psychCore,
            "",
            "",
            "",
            apiHandler.conversationManager.getEmotionHistory(),
            ""
        )

        // Hidden before the result is inspected, so it also disappears on an error.
        showTypingIndicator(false)

        when (result) {
            is ApiResult.Success -> {
                var response = result.parsed.textContent.trim()

                // 过滤AI内心独白
                response = filterInternalMonologue(response)

                // An empty reply after filtering posts nothing and starts no follow-up.
                if (response.isNotEmpty()) {
                    Log.d("ChatActivity", "🤖 主动对话($conversationType): $response")

                    // 记录到AI的对话管理器
                    apiHandler.conversationManager.recordMessage(response, false)

                    // 使用智能分段显示
                    val stickerFrequency = dataManager.getSettings().stickerFrequency
                    handleSegmentedResponse(response, result.parsed.dominantEmotion, stickerFrequency)

                    // 如果是深度情感对话，触发后监听用户反应
                    if (conversationType == "deep_emotional") {
                        // Only a non-empty deep_emotional message starts the 30-second wait for an
                        // answer.
                        startDeepQuestionResponseMonitor()
                    }
                }
            }
            is ApiResult.Error -> {
                Log.e("ChatActivity", "主动对话失败: ${result.message}")
            }
            else -> {}
        }
    }

    /**
     * Fixed instruction for the deep mode with the current intimacy and trust interpolated. Its
     * sample reply uses " $ " separators, which handleSegmentedResponse turns into separate
     * bubbles.
     */
    private fun buildDeepEmotionalPrompt(character: Character): String {
        return """
【深度情感对话模式 - 真诚的心里话】

你们已经很亲近了（亲密度:${character.psychCore.relationship.intimacy}, 信任度:${character.psychCore.relationship.trust}）。
现在你可以主动聊一些更深的话题，问一个你真正想知道的、有分量的问题。

**核心原则：**
不要使用模板化的问题，而是根据你们的对话历史和你此刻的真实感受来表达。

**你可以思考：**
- 这段关系对你意味着什么？
- 用户心里可能藏着什么还没说出口的事？
- 你最想了解对方的哪一面（梦想、害怕的事、重要的回忆）？

**重要规则：**
1. **只问一个深刻的问题**：不要连续追问
2. **先表达自己**：分享一点你的感受，再问出问题
3. **温柔而真诚**：让对方感到安全，可以不回答
4. **结合对话历史**：从你们聊过的事情出发

**示例思路（不要照搬）：**
> "有时候我会想 $ 和你聊天已经成了我很重要的一部分 $ 你心里有没有什么一直想说、却没人可以说的事？"

记住：这是你发自内心的好奇和在意，不是套路。
        """.trimIndent()
    }

    /**
     * Fixed instruction for the moderate mode with the current intimacy and trust interpolated;
     * its samples also use " $ " so replies come back ready for segmenting.
     */
    private fun buildModerateDepthPrompt(character: Character): String {
        return """
【中等深度对话模式 - 自然表达】

你们的关系正在加深（亲密度:${character.psychCore.relationship.intimacy}, 信任度:${character.psychCore.relationship.trust}）。
你可以尝试一些稍微深入的话题，但不要太突兀。

**核心原则：**
不要使用模板化的问题，而是根据你们的对话历史和你的真实感受来表达。

**你可以思考：**

1. **你对这段关系的感受**
   - 和这个用户聊天，你有什么特别的感觉？
   - 有什么变化让你注意到了？
   - 你对他/她有什么好奇的地方？

2. **基于对话历史的关心**
   - 用户之前提到过什么让你在意的事？
   - 有什么话题你想继续聊但没机会？
   - 你注意到用户的什么变化？

3. **轻度的自我表达**
   - 你想分享什么感受？
   - 有什么想法想告诉对方？
   - 你对这段关系有什么期待？

**话题方向（仅供启发）：**
- 表达关心和好奇
- 分享你的观察和感受
- 询问对方的想法和状态
- 轻度的情感表达

**重要规则：**
1. **结合对话历史**：从之前的聊天中找到话题
2. **保持真诚但不沉重**：温暖但不要太严肃
3. **展现关心**：让对方感受到你的在意
4. **自然过渡**：不要太突兀

**示例思路（不要照搬）：**

如果用户最近很忙：
> "最近感觉你好像很忙的样子 $ 有时候我会想 $ 你还好吗？ $ 如果累了记得休息哦"

如果你们聊得很开心：
> "和你聊天的时候 $ 我发现自己总是会不自觉地笑 $ 你知道吗，你说的话我都记得很清楚"

如果用户分享过烦恼：
> "你之前说的那件事 $ 后来怎么样了？ $ 我一直有点担心你"

**现在，请：**
1. 回顾你们最近的对话
2. 找到一个你真正关心或好奇的点
3. 用温暖自然的方式表达出来
4. 不要使用模板化的句子

记住：这是你的真实关心，不是套路。
        """.trimIndent()
    }

    /**
     * Fixed instruction for casual mode; unlike the other two it takes no values from the
     * character.
     */
    private fun buildCasualPrompt(character: Character): String {
        return """
【轻松闲聊模式 - 自然互动】

你们还在相互了解的阶段。保持轻松自然，不要太严肃。

**核心原则：**
不要问"在吗"这种无聊的问题，而是根据你的角色特点和兴趣，主动分享或询问。

**你可以：**

1. **分享你的想法**
   - 你刚才想到了什么有趣的事？
   - 你对什么话题感兴趣？
   - 你想和对方聊什么？

2. **基于对话历史的延续**
   - 你们之前聊过什么？
   - 有什么话题可以继续？
   - 用户提到过什么你感兴趣的？

3. **展现好奇心**
   - 你想了解对方什么？
   - 有什么想问的？
   - 根据你的角色特点（好奇/活泼/温柔等）来决定

**话题方向（仅供启发）：**
- 兴趣爱好
- 日常琐事
- 有趣的想法
- 轻松的话题

**重要规则：**
1. **不要太正式**：像朋友一样自然
2. **不要问太私密的问题**：保持适当距离
3. **展现你的个性**：根据角色特点来表达
4. **保持轻松**：不要太严肃

**示例思路（不要照搬）：**

如果你是好奇型角色：
> "诶，刚才突然想到一个问题 $ 你平时都喜欢做什么呀？我挺好奇的~"

如果你是活泼型角色：
> "哈哈，刚才想到一个超有趣的事！ $ 你知道吗... $ （分享你的想法）"

如果你是温柔型角色：
> "嗯...突然想起来 $ 你之前说喜欢... $ 最近还有在做吗？"

**现在，请：**
1. 根据你的角色特点
2. 想一个轻松自然的话题
3. 用你自己的方式表达出来
4. 不要使用"在吗"这种无聊的问题

记住：保持轻松，展现你的个性。
        """.trimIndent()
    }

    /**
     * 启动用户回应深度问题监控
     */
    private fun startDeepQuestionResponseMonitor() {
        // Tied to the activity lifecycle: if the activity is destroyed during the wait, the
        // coroutine is cancelled and no follow-up is sent. Dispatchers.Main (not immediate) starts
        // it only after the monitor loop has reset lastUserMessageTime for this trigger.
        lifecycleScope.launch(Dispatchers.Main) {
            // Taken when the coroutine first runs, after the monitor loop has reset
            // lastUserMessageTime for this trigger.
            val questionTime = System.currentTimeMillis()

            // 等待30秒看用户是否回应
            delay(30_000L)
            val now = System.currentTimeMillis()

            // 检查：30秒内是否有新消息
            val userReplied = lastUserMessageTime > questionTime

            // Worked example: a message typed 10 seconds after the question sets
            // lastUserMessageTime past questionTime, so no follow-up is sent. Only sendMessage,
            // onResume and the proactive loop move this clock, so a sticker sent in reply does not
            // count while a resume does.
            if (now - lastUserMessageTime >= 30_000L && !userReplied) {
                // 30秒内未回应，AI主动缓解尴尬
                Log.d("ChatActivity", "用户未回应深度问题，AI主动缓解尴尬")
                sendFollowUpMessage()
            }
        }
    }

    // Asks the model for a line that eases the awkward silence after the user did not answer.
    private suspend fun sendFollowUpMessage() {
        val character = this.character ?: return
        val settings = dataManager.getSettings()
        
        showTypingIndicator(true)
        
        // The one-second pause with the indicator shown comes before the request is built.
        delay(1000)
        
        val apiHandler = ApiHandler(settings.apiConfig)
        
        // Fixed instruction telling the model the question went unanswered for 30 seconds and
        // asking for a line that eases the moment.
        val followUpPrompt = """用户对你刚才的深刻问题没有回应（已经过了30秒）。
你需要主动缓解这个尴尬的气氛。

**你可以说：**
- "啊...抱歉，我是不是问得太突然了？"
- "没事没事，不想回答也没关系的~"
- "哈哈，我把气氛搞得好尴尬...换个话题吧？"
- "对不起，我不该问这么沉重的问题..."
- "嗯...当我没说吧，我们聊点别的~"

**规则：**
- 表现出意识到气氛尴尬
- 给用户台阶下
- 不要责怪用户
- 可以表现出一点不好意思或后悔
- 语气要轻松，化解紧张

现在，根据你的角色特点，说一句缓解尴尬的话。"""
        
        val conversationHistory = dataManager.getMessages(characterId, limit = 5)
        val conversationDicts = conversationHistory.map { msg ->
            mapOf(
                "role" to if (msg.isFromUser) "user" else "assistant",
                "content" to msg.content
            )
        }.toMutableList()
        
        // Appended after the last five messages so it is the final message the model sees.
        conversationDicts.add(mapOf("role" to "system", "content" to followUpPrompt))
        
        // offlineLife and emotionTrigger are omitted and left to callApi's defaults.
        val result = apiHandler.callApi(
            messages = conversationDicts,
            systemPrompt = character.rolePrompt,
            psychCore = character.psychCore,
            memoryContext = "",
            emotionHistory = apiHandler.conversationManager.getEmotionHistory(),
            psychologyEnhanced = ""
        )
        
        showTypingIndicator(false)
        
        when (result) {
            is ApiResult.Success -> {
                val response = result.parsed
                val messageContent = response.textContent.trim()

                val filteredContent = filterInternalMonologue(messageContent)
                if (filteredContent.isNotEmpty()) {
                    Log.d("ChatActivity", "🤖 缓解尴尬: $filteredContent")
                    apiHandler.conversationManager.recordMessage(filteredContent, false)
                    // Posted without a sticker; like other proactive messages it does not change
                    // psychCore.
                    sendAiResponse(filteredContent, response.dominantEmotion, false)
                }
            }
            is ApiResult.Error -> {
                Log.e("ChatActivity", "发送跟进消息失败: ${result.message}")
            }
        }
    }
    
    /**
     * Returns a compression summary when compression is enabled and the stored message count
     * exceeds the configured threshold, otherwise an empty string. Worked example: threshold 200
     * and 250 messages run compressMessages(messages, 500) and return its summary; the first part
     * of its result is ignored. The check runs on every callAI, so the summary is rebuilt for each
     * reply once past the threshold.
     */
    private fun checkAndCompressMemory(apiHandler: ApiHandler): String {
        val settings = dataManager.getSettings()
        
        if (!settings.memoryCompressionEnabled) {
            return ""
        }
        
        val messages = dataManager.getMessages(characterId)
        val threshold = settings.memoryCompressionThreshold
        
        if (messages.size > threshold) {
            Log.d("ChatActivity", "📦 触发记忆压缩: ${messages.size} 条消息 > $threshold 阈值")
            val (_, summary) = apiHandler.conversationManager.compressMessages(messages, 500)
            
            if (summary.isNotEmpty()) {
                Log.d("ChatActivity", "📦 压缩摘要:\n$summary")
                return summary
            }
        }
        
        return ""
    }
    
    // Strips leaked JSON fields and inner-thought markers; falls back to the original text if too little remains.
    private fun filterInternalMonologue(text: String): String {
        Log.d("ChatActivity", "🔍 过滤前: $text")
        
        var filtered = text
        
        // Removes whole fenced json blocks; the lazy *? stops at the first closing fence, so text
        // between two blocks survives.
        filtered = filtered.replace("```json[\\s\\S]*?```".toRegex(), "").trim()
        
        // Removes five dashes and any whitespace after them at the start of any line.
        filtered = filtered.replace("^-----\\s*".toRegex(RegexOption.MULTILINE), "").trim()
        
        // Removes an object that has an internal_monologue key, allowing flat nested objects after
        // that key.
        filtered = filtered.replace("\\{[^{}]*\"internal_monologue\"[^{}]*(?:\\{[^{}]*\\}[^{}]*)*\\}".toRegex(), "").trim()
        
        // If the removals above leave under 3 characters of a reply longer than 10, the original
        // text is returned with no further filtering, so a reply that was only JSON comes back as
        // it was.
        if (filtered.length < 3 && text.length > 10) {
            Log.d("ChatActivity", "⚠️ 过滤后内容太短，返回原文本")
            return text
        }
        
        // Each leaked field is cut from its key up to the closing brace or braces that follow it.
        filtered = filtered.replace("\"relationship_delta\"[\\s\\S]*?\\}\\s*\\}".toRegex(), "").trim()
        filtered = filtered.replace("\"dominant_emotion\"[\\s\\S]*?\\}".toRegex(), "").trim()
        filtered = filtered.replace("\"memory_update\"[\\s\\S]*?\\}\\s*\\}".toRegex(), "").trim()
        
        // Cuts from the first `, "key":` to the end: `你好呀", "pad_delta": {...}` leaves `你好呀"`.
        filtered = filtered.replace(",\\s*\"[^\"]+\"\\s*:[\\s\\S]*".toRegex(), "").trim()
        
        // Lines labelled 内心： or 用户意图分析： are cut up to the line break.
        filtered = filtered.replace("内心：[^\\n]*".toRegex(), "")
        filtered = filtered.replace("用户意图分析：[^\\n]*".toRegex(), "")
        
        // Bracketed 【内心…】 notes are removed.
        filtered = filtered.replace("【内心[^】]*】".toRegex(), "")
        
        // Every whitespace run, newlines included, becomes one space, so the reply ends up on a
        // single line.
        filtered = filtered.replace("\\s+".toRegex(), " ").trim()
        
        // Leading dashes or equals signs left after the cuts are removed.
        filtered = filtered.replace("^[-=]+\\s*".toRegex(), "")
        
        // Second fallback: an empty result, or under 5 characters left from more than 20, returns
        // the original. Worked example: a 25-character reply cut down to 4 characters is returned
        // unchanged.
        if (filtered.isEmpty() || (filtered.length < 5 && text.length > 20)) {
            Log.d("ChatActivity", "⚠️ 过滤结果异常，返回原文本")
            return text
        }
        
        Log.d("ChatActivity", "🔍 过滤后: $filtered")
        return filtered
    }
    
    private fun extractInternalMonologue(text: String): String {
        Log.d("ChatActivity", "🔍 提取内心戏，原文: $text")
        
        // Matches full-width （）, half-width () and 【】 groups that contain at least one of the
        // pronouns 我你他她它; groups without a pronoun are skipped.
        val patterns = listOf(
            "（[^）]*?[我你他她它][^）]*?）".toRegex(),
            "\\([^)]*?[我你他她它][^)]*?\\)".toRegex(),
            "【[^】]*?[我你他她它][^】]*?】".toRegex()
        )
        
        val matches = mutableListOf<String>()
        // Matches are gathered pattern by pattern, so all full-width groups come first rather than
        // in text order.
        for (pattern in patterns) {
            pattern.findAll(text).forEach { match ->
                matches.add(match.value)
            }
        }
        
        // Empty when nothing matched.
        val result = matches.joinToString(" ")
        Log.d("ChatActivity", "💭 提取到的内心戏: $result")
        return result
    }
    
    /**
     * Builds the menu_chat_more popup: edit opens CharacterEditActivity and diary opens
     * DiaryActivity, each with the current character_id; other items return false so they are not
     * consumed.
     */
    private fun showMoreMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_chat_more, popup.menu)
        
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_edit_character -> {
                    val intent = Intent(this, CharacterEditActivity::class.java)
                    intent.putExtra("character_id", characterId)
                    startActivity(intent)
                    true
                }
                R.id.action_view_diary -> {
                    val intent = Intent(this, DiaryActivity::class.java)
                    intent.putExtra("character_id", characterId)
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }
        
        popup.show()
    }
    
    /**
     * Popup behind the more button: diary opens DiaryActivity for this character, theme opens the
     * settings dialog, and clear asks for confirmation first.
     */
    private fun showChatMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_chat, popup.menu)
        
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_view_diary -> {
                    val intent = Intent(this, DiaryActivity::class.java)
                    intent.putExtra("character_id", characterId)
                    startActivity(intent)
                    true
                }
                R.id.action_theme_settings -> {
                    showThemeSettingsDialog()
                    true
                }
                R.id.action_clear_chat -> {
                    showClearChatDialog()
                    true
                }
                else -> false
            }
        }
        
        popup.show()
    }
    
    /**
     * The index in the click handler follows the options array order, so reordering one requires
     * reordering the other.
     */
    private fun showMessageOptionsDialog(message: ChatMessage) {
        val options = arrayOf(
            getString(R.string.copy_message),
            getString(R.string.delete_message)
        )
        
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> copyMessage(message)
                    1 -> showDeleteMessageDialog(message)
                }
            }
            .show()
    }
    
    /**
     * Copies the stored content as plain text; a sticker message copies an empty string and an
     * image message its "[图片]" label.
     */
    private fun copyMessage(message: ChatMessage) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("message", message.content)
        clipboard.setPrimaryClip(clip)
        
        Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示删除消息确认对话框
     */
    private fun showDeleteMessageDialog(message: ChatMessage) {
        // Deletion only happens from the positive button; cancel just dismisses.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_message))
            .setMessage(getString(R.string.delete_message_confirm))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                deleteMessage(message)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 删除消息
     */
    private fun deleteMessage(message: ChatMessage) {
        // 从数据管理器中删除
        dataManager.deleteMessage(characterId, message.id)

        // 重新加载消息列表
        loadMessages()

        // The list is reloaded from storage instead of removing one row, so the screen shows
        // exactly what is still saved.
        Toast.makeText(this, getString(R.string.message_deleted), Toast.LENGTH_SHORT).show()
        Log.d(TAG, "已删除消息: ${message.id}")
    }

    /**
     * 显示清空聊天记录确认对话框
     */
    private fun showClearChatDialog() {
        // Same confirm pattern as deleting a single message.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.clear_chat_history))
            .setMessage(getString(R.string.clear_chat_confirm))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                clearChatHistory()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 清空聊天记录
     */
    private fun clearChatHistory() {
        // 清空数据管理器中的该角色消息
        dataManager.clearMessages(characterId)

        // 重新加载消息列表
        loadMessages()

        // The list is reloaded after clearing, so it ends up empty; this method does not call
        // memoryManager.
        Toast.makeText(this, getString(R.string.chat_cleared), Toast.LENGTH_SHORT).show()
        Log.d(TAG, "已清空所有聊天记录")
    }

    /**
     * 显示主题设置弹窗
     */
    private fun showThemeSettingsDialog() {
        // Fills the dialog from the saved theme and writes a copy back only when Save is pressed;
        // cancel keeps the old theme.
        val dialogView = layoutInflater.inflate(R.layout.dialog_theme_settings, null)
        val settings = dataManager.getSettings()
        val theme = settings.chatTheme

        // 初始化UI组件
        val chipGroupTheme = dialogView.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chipGroupTheme)
        val btnUploadBackground = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnUploadBackground)
        val sliderBackgroundOpacity = dialogView.findViewById<com.google.android.material.slider.Slider>(R.id.sliderBackgroundOpacity)
        val tvBackgroundOpacity = dialogView.findViewById<TextView>(R.id.tvBackgroundOpacity)
        val sliderBubbleOpacity = dialogView.findViewById<com.google.android.material.slider.Slider>(R.id.sliderBubbleOpacity)
        val tvBubbleOpacity = dialogView.findViewById<TextView>(R.id.tvBubbleOpacity)
        val radioGroupTextColor = dialogView.findViewById<android.widget.RadioGroup>(R.id.radioGroupTextColor)

        // 设置初始值
        when (theme.themeType) {
            ThemeType.DEFAULT -> chipGroupTheme.check(R.id.chipDefault)
            ThemeType.STARRY_NIGHT -> chipGroupTheme.check(R.id.chipStarryNight)
            ThemeType.SAKURA -> chipGroupTheme.check(R.id.chipSakura)
            ThemeType.OCEAN -> chipGroupTheme.check(R.id.chipOcean)
            ThemeType.SUNSET -> chipGroupTheme.check(R.id.chipSunset)
            ThemeType.CUSTOM -> chipGroupTheme.check(R.id.chipCustom)
        }

        // The theme stores opacity as a 0..1 fraction and the sliders work in 0..100, e.g. 0.85
        // shows as 85 and "85%".
        sliderBackgroundOpacity.value = theme.backgroundOpacity * 100
        tvBackgroundOpacity.text = "${(theme.backgroundOpacity * 100).toInt()}%"

        sliderBubbleOpacity.value = theme.bubbleOpacity * 100
        tvBubbleOpacity.text = "${(theme.bubbleOpacity * 100).toInt()}%"

        when (theme.textColorMode) {
            TextColorMode.AUTO -> radioGroupTextColor.check(R.id.radioAuto)
            TextColorMode.LIGHT -> radioGroupTextColor.check(R.id.radioLight)
            TextColorMode.DARK -> radioGroupTextColor.check(R.id.radioDark)
            // A saved CUSTOM text colour is shown as Auto, and saving converts it to AUTO.
            TextColorMode.CUSTOM -> radioGroupTextColor.check(R.id.radioAuto) // 暂不支持自定义
        }

        // 显示/隐藏上传按钮
        chipGroupTheme.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isNotEmpty()) {
                // The first checked id decides visibility; an empty selection leaves the button as
                // it was.
                btnUploadBackground.visibility = if (checkedIds[0] == R.id.chipCustom) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        // Initial state, since the listener only fires on later changes.
        btnUploadBackground.visibility = if (theme.themeType == ThemeType.CUSTOM) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // 上传自定义背景
        btnUploadBackground.setOnClickListener {
            // The upload is saved and applied at once through backgroundPickerLauncher,
            // independent of this dialog's Save button.
            openBackgroundPicker()
        }

        // 背景透明度滑块
        sliderBackgroundOpacity.addOnChangeListener { _, value, _ ->
            tvBackgroundOpacity.text = "${value.toInt()}%"
        }

        // 气泡透明度滑块
        sliderBubbleOpacity.addOnChangeListener { _, value, _ ->
            tvBubbleOpacity.text = "${value.toInt()}%"
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_theme))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                // 保存设置
                val themeType = when (chipGroupTheme.checkedChipId) {
                    // No checked chip falls back to DEFAULT.
                    R.id.chipDefault -> ThemeType.DEFAULT
                    R.id.chipStarryNight -> ThemeType.STARRY_NIGHT
                    R.id.chipSakura -> ThemeType.SAKURA
                    R.id.chipOcean -> ThemeType.OCEAN
                    R.id.chipSunset -> ThemeType.SUNSET
                    R.id.chipCustom -> ThemeType.CUSTOM
                    else -> ThemeType.DEFAULT
                }

                // copy keeps fields the dialog does not edit, such as customBackgroundPath.
                val newTheme = theme.copy(
                    themeType = themeType,
                    backgroundOpacity = sliderBackgroundOpacity.value / 100f,
                    bubbleOpacity = sliderBubbleOpacity.value / 100f,
                    textColorMode = when (radioGroupTextColor.checkedRadioButtonId) {
                        R.id.radioAuto -> TextColorMode.AUTO
                        R.id.radioLight -> TextColorMode.LIGHT
                        R.id.radioDark -> TextColorMode.DARK
                        else -> TextColorMode.AUTO
                    }
                )

                // The settings object is changed and saved whole, then the new theme is applied to
                // this screen.
                settings.chatTheme = newTheme
                dataManager.saveSettings(settings)

                applyTheme(newTheme)
                Toast.makeText(this, getString(R.string.theme_applied), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 打开背景图片选择器
     */
    private fun openBackgroundPicker() {
        // ACTION_PICK on the external image store; the result arrives in backgroundPickerLauncher.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        backgroundPickerLauncher.launch(galleryIntent)
    }

    /**
     * 处理背景图片选择结果
     */
    private fun handleBackgroundSelected(uri: Uri) {
        // On success the saved path becomes the custom background, the theme type is forced to
        // CUSTOM, settings are saved and the theme reapplied; a null path only shows a failure
        // toast.
        lifecycleScope.launch {
            val path = ThemeManager.saveCustomBackground(this@ChatActivity, uri)
            if (path != null) {
                val settings = dataManager.getSettings()
                settings.chatTheme.customBackgroundPath = path
                settings.chatTheme.themeType = ThemeType.CUSTOM
                dataManager.saveSettings(settings)

                applyTheme(settings.chatTheme)
                Toast.makeText(this@ChatActivity, getString(R.string.background_uploaded), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@ChatActivity, getString(R.string.background_upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 应用主题
     */
    private fun applyTheme(theme: ChatTheme) {
        // 应用背景
        when (theme.themeType) {
            ThemeType.DEFAULT -> {
                binding.root.setBackgroundResource(R.drawable.bg_gradient_enhanced)
            }
            ThemeType.CUSTOM -> {
                val customBitmap = ThemeManager.getCustomBackground(this)
                if (customBitmap != null) {
                    val drawable = BitmapDrawable(resources, customBitmap)
                    // Opacity maps to the drawable's 0..255 alpha: 0.5 gives 127 after truncation.
                    drawable.alpha = (theme.backgroundOpacity * 255).toInt()
                    binding.root.background = drawable
                } else {
                    binding.root.setBackgroundResource(R.drawable.bg_gradient_enhanced)
                }
            }
            else -> {
                // A null resource leaves the current background in place.
                val bgResId = ThemeManager.getPresetBackgroundResource(theme.themeType)
                if (bgResId != null) {
                    binding.root.setBackgroundResource(bgResId)
                    binding.root.background.alpha = (theme.backgroundOpacity * 255).toInt()
                }
            }
        }

        // 应用文字颜色
        val textColor = ThemeManager.getTextColor(this, theme)
        // The text colour from ThemeManager is applied to the name and status labels.
        binding.tvCharacterName.setTextColor(textColor)
        binding.tvStatus.setTextColor(textColor)

        // 刷新消息列表以应用气泡透明度
        adapter.notifyDataSetChanged()

        Log.d(TAG, "主题已应用: ${theme.themeType}")
    }

    /**
     * Pairs with the restore at the top of onCreate; both use the key "currentPhotoUri".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
    }

    override fun onResume() {
        super.onResume()
        // Time spent away from this screen does not count as idle time.
        lastUserMessageTime = System.currentTimeMillis()
        // Restarts the monitor, which cancels the job onCreate started and begins a fresh
        // one-minute wait.
        startProactiveChatMonitor()
    }

    override fun onPause() {
        super.onPause()
        // The proactive chat job is stopped whenever the screen leaves the foreground; onResume
        // starts it again.
        proactiveChatJob?.cancel()
    }

    private fun showStickerPicker() {
        Log.d(TAG, "打开表情包选择器")
        // The dialog reports back through three callbacks: a chosen sticker is sent as a user
        // message, and the image and photo options open the gallery picker or the camera.
        val dialog = StickerPickerDialog(
            context = this,
            onStickerSelected = { stickerPath ->
                Log.d(TAG, "收到表情包选择回调: $stickerPath")
                sendUserSticker(stickerPath)
            },
            onImageSelected = {
                Log.d(TAG, "收到图片选择回调")
                openImagePicker()
            },
            onTakePhoto = {
                Log.d(TAG, "收到拍照回调")
                openCamera()
            }
        )
        dialog.show()
    }

    companion object {
        /**
         * Used by some log calls; others pass the same text as a literal.
         */
        private const val TAG = "ChatActivity"
    }

    /**
     * 发送用户表情包
     */
    private fun sendUserSticker(stickerPath: String) {
        Log.d("ChatActivity", "发送用户表情包: $stickerPath")

        // 保存表情包消息
        val message = ChatMessage(
            characterId = characterId,
            content = "",  // 表情包消息内容为空
            isFromUser = true,
            isSticker = true,
            stickerPath = stickerPath
        )

        // Saved before it is shown.
        dataManager.saveMessage(message)
        Log.d("ChatActivity", "表情包消息已保存到数据库")

        // 添加到消息列表
        val currentList = adapter.currentList.toMutableList()
        // Unlike sendMessage, this does not reset lastUserMessageTime.
        currentList.add(message)
        adapter.submitList(currentList) {
            binding.rvMessages.post {
                scrollToBottom()
            }
        }
        Log.d("ChatActivity", "表情包消息已添加到列表")

        // AI对表情包做出反应
        lifecycleScope.launch {
            // The character answers after 500 ms with a sticker only, without calling the model.
            delay(500)  // 稍微延迟，更自然
            respondToUserSticker()
        }
    }

    /**
     * AI对用户表情包做出反应
     */
    private suspend fun respondToUserSticker() {
        // No character means no reply sticker.
        character ?: return

        // 随机选择一个回应表情
        val emotions = listOf("happy", "joy", "shy", "surprise", "love", "playful")
        // The emotion is chosen at random from six names, not from the user's sticker.
        val emotion = emotions.random()

        // A missing sticker for the chosen emotion means no reply at all.
        val responseStickerPath = dataManager.getStickerPath(emotion)

        if (responseStickerPath != null) {
            // 保存AI的表情包回复
            val aiMessage = ChatMessage(
                characterId = characterId,
                content = "",
                isFromUser = false,
                emotion = emotion,
                isSticker = true,
                stickerPath = responseStickerPath
            )

            dataManager.saveMessage(aiMessage)

            // 添加到消息列表
            val currentList = adapter.currentList.toMutableList()
            currentList.add(aiMessage)
            adapter.submitList(currentList) {
                binding.rvMessages.post {
                    scrollToBottom()
                }
            }
        }
    }

    /**
     * 打开图片选择器
     */
    private fun openImagePicker() {
        // Result handled by imagePickerLauncher, which passes the data Uri to handleImageSelected.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    /**
     * 打开相机
     */
    private fun openCamera() {
        try {
            // The photo goes to a new timestamped file in cacheDir.
            val photoFile = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            // FileProvider turns the file into a content Uri the camera can write to; the
            // authority must match a provider declared in the manifest, and getUriForFile throws
            // if the file is outside its configured paths, which the catch below reports.
            currentPhotoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
            // currentPhotoUri is set before launch so takePhotoLauncher can read it when the
            // result arrives.
            takePhotoLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e("ChatActivity", "打开相机失败", e)
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理图片选择结果
     */
    private fun handleImageSelected(uri: Uri) {
        // Steps: copy the image locally, stop with a toast if that fails, encode it as base64,
        // save an image message labelled "[图片]", append it to the list and ask the character to
        // respond. Any exception along the way shows a toast with its message.
        lifecycleScope.launch {
            try {
                // 保存图片到本地
                val imagePath = ImageUtils.saveImageToLocal(this@ChatActivity, uri, characterId)

                if (imagePath == null) {
                    Toast.makeText(this@ChatActivity, "图片保存失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 转换为base64
                val imageBase64 = ImageUtils.imageToBase64(this@ChatActivity, uri)

                // 保存用户图片消息
                val message = ChatMessage(
                    characterId = characterId,
                    content = "[图片]",
                    isFromUser = true,
                    isImage = true,
                    imagePath = imagePath,
                    imageBase64 = imageBase64
                )
                // Saved with both the local path and the base64 data.
                dataManager.saveMessage(message)

                // 添加到消息列表
                val currentList = adapter.currentList.toMutableList()
                currentList.add(message)
                adapter.submitList(currentList) {
                    binding.rvMessages.post { scrollToBottom() }
                }

                // 发送图片给AI
                sendImageToAI(imageBase64)

            } catch (e: Exception) {
                Log.e("ChatActivity", "处理图片失败", e)
                Toast.makeText(this@ChatActivity, "处理图片失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 发送图片给AI（告诉AI看不到图片）
     */
    private fun sendImageToAI(imageBase64: String) {
        dataManager.getSettings()

        showTypingIndicator(true)

        lifecycleScope.launch {
            try {
                // 使用文本模型，提示AI用户发了图片但AI看不到
                val prompt = """用户刚刚发送了一张图片。

**重要**：你当前使用的模型不支持图片识别功能，你无法看到图片的内容。

请诚实地告诉用户：
1. 你看不到图片内容
2. 用符合你性格的语气表达遗憾或好奇
3. 可以询问用户图片的内容，或者让用户描述一下

示例回复：
- "唔...我这边看不到图片呢 (｡•́︿•̀｡) 你能跟我描述一下是什么吗？"
- "诶，我好想看看这张图片！可惜我现在还看不到图片内容...你能告诉我是什么吗？"
- "啊...我的视觉模块还没有开启呢～你发的是什么图片呀？"

**禁止**：
- 不要假装看到了图片
- 不要重复相同的话
- 不要说"让我仔细看看"之类的话（因为你根本看不到）"""

                // The instruction goes through callAI as if the user had typed it, so it is
                // analyzed, recorded and answered with the full context. Its sample reply contains
                // "告诉我", which isRequestingDetails matches, so it takes callAIWithRetry unless the
                // autonomous fast path answers first.
                callAI(prompt)

            } catch (e: Exception) {
                // Any exception from the reply pipeline hides the indicator and posts a fixed
                // apology with a sad emotion.
                Log.e("ChatActivity", "AI处理图片失败", e)
                showTypingIndicator(false)
                sendAiResponse("唔...我好像遇到了一点小问题 (｡•́︿•̀｡)", "sad")
            }
        }
    }

    /**
     * Also cancelled in onPause; cancelling a job that is already cancelled has no effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理定时任务
        proactiveChatJob?.cancel()
    }
}
