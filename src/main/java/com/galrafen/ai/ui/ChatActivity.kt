package com.galrafen.ai.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.brain.AutonomousIntelligenceSystem
import com.galrafen.ai.brain.MemoryManager
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.data.UnifiedMemoryManager
import com.galrafen.ai.databinding.ActivityChatBinding
import com.galrafen.ai.network.OfflineSearchSystem
import com.galrafen.ai.network.WebSearchSystem
import com.galrafen.ai.utils.ImageUtils
import kotlinx.coroutines.Job

class ChatActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private var characterId: String = ""
    private var character: Character? = null
    private var currentPhotoUri: Uri? = null
    private var proactiveChatJob: Job? = null
    private var lastUserMessageTime: Long = 0L
    
    /**
     * Built on first access, after the application instance exists.
     */
    private val dataManager by lazy { DataManager(GalrafenApp.getInstance()) }
    private val memoryManager by lazy { UnifiedMemoryManager(GalrafenApp.getInstance()) }
    
    // ===== 意识觉醒系统 =====
    // 脑型记忆系统
    private val brainMemoryManager = MemoryManager()
    
    // 自主智能系统
    private val autonomousSystem = AutonomousIntelligenceSystem()
    
    // 网络搜索系统
    private val webSearchSystem = WebSearchSystem()
    /**
     * The offline search shares this same web search instance.
     */
    private val offlineSearchSystem = OfflineSearchSystem(webSearchSystem)
    
    // 情绪历史
    private val emotionHistory = mutableListOf<PADValue>()
    
    /**
     * Result launchers must be registered before the activity is started; registering later throws
     * IllegalStateException, so they stay as field initializers.
     */
    private val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A canceled pick or a result with no URI is ignored.
            result.data?.data?.let { uri -> handleImageSelected(uri) }
        }
    }
    
    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The camera result carries no URI, so the photo is found through currentPhotoUri,
            // which must be set before the launch. If it is null, the result is dropped.
            currentPhotoUri?.let { uri -> handleImageSelected(uri) }
        }
    }
    
    private val backgroundPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> handleBackgroundSelected(uri) }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // finish() alone does not leave onCreate, so the return is needed; without it the code
        // below would run with no character. A missing extra or an unknown id closes the screen.
        characterId = intent.getStringExtra("character_id") ?: run { finish(); return }
        character = dataManager.getCharacter(characterId) ?: run { finish(); return }
        
        // 标记聊天已打开
        GalrafenApp.getInstance().onlineStatusManager.onChatOpened(characterId)
        
        // 清除未读消息数
        character?.let { char ->
            if (char.unreadCount > 0) {
                // Saved only when the count changes, so opening a read chat does not write.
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
        
        val settings = dataManager.getSettings()
        applyTheme(settings.chatTheme)
        
        // 启动主动聊天监控
        startProactiveChatMonitor()
    }
    
    private fun setupUI() {
        character?.let { char ->
            binding.tvCharacterName.text = char.name
            
            // 加载头像
            char.avatar?.let { avatarPath ->
                val bitmap = when {
                    // 默认星织头像
                    avatarPath == "default_galrafen" -> {
                        try {
                            // use closes the asset stream even when decoding throws.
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
                        // Any other default_ id has no bundled asset and gets the placeholder, so
                        // it is never passed to ImageUtils as a file path.
                        null
                    }
                    // 自定义头像
                    else -> {
                        ImageUtils.loadAvatarBitmap(avatarPath)
                    }
                }
                
                // Null here covers a failed asset open, an undecodable image (decodeStream returns
                // null) and an unknown default id.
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
    
    private fun setupRecyclerView() {
        adapter = MessageAdapter()
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply {
            // Anchors the list to the bottom, so a short conversation sits just above the input
            // and the newest message is visible.
            stackFromEnd = true
        }
        binding.rvMessages.adapter = adapter
        
        // 设置消息长按监听器
        adapter.setOnMessageLongClick { message ->
            showMessageOptionsDialog(message)
        }
    }
}
