package com.galrafen.ai.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.databinding.ActivityChatBinding
import com.galrafen.ai.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private var characterId: String = ""
    private var character: com.galrafen.ai.data.Character? = null
    private var proactiveChatJob: Job? = null

    // 图片选择相关
    private val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A picker result without a URI is dropped silently.
                result.data?.data?.let { handleImageSelected(it) }
            }
        }
    private val takePhotoLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // When EXTRA_OUTPUT is set, the camera writes to that URI and the result Intent
                // has no data, so the URI stored in openCamera is used instead.
                currentPhotoUri?.let { handleImageSelected(it) }
            }
        }
    private var currentPhotoUri: Uri? = null

    /**
     * 发送用户表情包
     */
    private fun sendUserSticker(stickerPath: String) {
        Log.d("ChatActivity", "发送用户表情包: $stickerPath")

        // 保存表情包消息
        val message = ChatMessage(
            characterId = characterId,
            content = "",  // 表情包消息内容为空
            isUser = true,
            isSticker = true,
            stickerPath = stickerPath
        )

        dataManager.saveMessage(message)
        Log.d("ChatActivity", "表情包消息已保存到数据库")

        // 添加到消息列表
        val currentList = adapter.currentList.toMutableList()
        currentList.add(message)
        adapter.submitList(currentList) {
            // Scrolling waits for the commit callback and a post, so the new item is laid out
            // before scrollToBottom runs.
            binding.rvMessages.post {
                scrollToBottom()
            }
        }
        Log.d("ChatActivity", "表情包消息已添加到列表")

        // 🔥 AI对表情包做出反应
        lifecycleScope.launch {
            // This runs in lifecycleScope, so the delayed reply is cancelled if the activity is
            // destroyed during the wait.
            delay(500)  // 稍微延迟，更自然
            respondToUserSticker()
        }
    }

    /**
     * AI对用户表情包做出反应
     */
    private suspend fun respondToUserSticker() {
        // Without a loaded character there is no reply at all.
        character ?: return

        // 随机选择一个回应表情
        val emotions = listOf("happy", "joy", "shy", "surprise", "love", "playful")
        val emotion = emotions.random()

        val responseStickerPath = dataManager.getStickerPath(emotion)

        // If no sticker exists for the randomly picked emotion, nothing is saved or shown.
        if (responseStickerPath != null) {
            // 保存AI的表情包回复
            val aiMessage = ChatMessage(
                characterId = characterId,
                content = "",
                isUser = false,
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
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    /**
     * 打开相机
     */
    private fun openCamera() {
        try {
            // The millisecond timestamp gives each capture its own file, so a new photo never
            // overwrites one still being saved.
            val photoFile = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            // getUriForFile throws if cacheDir is not covered by the FileProvider paths for this
            // authority, and the catch below turns that into a toast. The authority string must
            // match the provider's declared authority.
            currentPhotoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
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
        lifecycleScope.launch {
            try {
                // 保存图片到本地
                val imagePath = ImageUtils.saveImageToLocal(this@ChatActivity, uri, characterId)

                // When saving fails, the code returns before any message is stored, so no image
                // message exists without a local file.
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
                    isUser = true,
                    isImage = true,
                    imagePath = imagePath,
                    imageBase64 = imageBase64
                )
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

        // The indicator is shown before the launch. The catch hides it again on failure.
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

                callAI(prompt)

            } catch (e: Exception) {
                Log.e("ChatActivity", "AI处理图片失败", e)
                showTypingIndicator(false)
                sendAiResponse("唔...我好像遇到了一点小问题 (｡•́︿•̀｡)", "sad")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理定时任务
        proactiveChatJob?.cancel()
    }
}
