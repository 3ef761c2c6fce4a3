package com.galrafen.ai.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.ChatTheme
import com.galrafen.ai.data.TextColorMode
import com.galrafen.ai.data.ThemeType
import com.galrafen.ai.databinding.ActivityChatBinding
import com.galrafen.ai.utils.ThemeManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter

    private var characterId: String = ""

    // 主动聊天相关
    private var lastUserMessageTime = 0L
    private var proactiveChatJob: Job? = null

    // 自定义背景图片选择结果
    private val backgroundPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // No returned data means no image was chosen, so nothing changes.
                result.data?.data?.let { uri -> handleBackgroundSelected(uri) }
            }
        }

    /**
     * 显示删除消息确认对话框
     */
    private fun showDeleteMessageDialog(message: ChatMessage) {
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

        Toast.makeText(this, getString(R.string.message_deleted), Toast.LENGTH_SHORT).show()
        Log.d(TAG, "已删除消息: ${message.id}")
    }

    /**
     * 显示清空聊天记录确认对话框
     */
    private fun showClearChatDialog() {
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

        Toast.makeText(this, getString(R.string.chat_cleared), Toast.LENGTH_SHORT).show()
        Log.d(TAG, "已清空所有聊天记录")
    }

    /**
     * 显示主题设置弹窗
     */
    private fun showThemeSettingsDialog() {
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

        // The slider works in percent while the theme stores a fraction, so 0.8 shows as 80. A
        // value outside the slider's range makes the Material slider throw.
        sliderBackgroundOpacity.value = theme.backgroundOpacity * 100
        tvBackgroundOpacity.text = "${(theme.backgroundOpacity * 100).toInt()}%"

        sliderBubbleOpacity.value = theme.bubbleOpacity * 100
        tvBubbleOpacity.text = "${(theme.bubbleOpacity * 100).toInt()}%"

        when (theme.textColorMode) {
            TextColorMode.AUTO -> radioGroupTextColor.check(R.id.radioAuto)
            TextColorMode.LIGHT -> radioGroupTextColor.check(R.id.radioLight)
            TextColorMode.DARK -> radioGroupTextColor.check(R.id.radioDark)
            // CUSTOM has no radio button, so it shows as Auto. Saving the dialog then stores AUTO
            // in its place.
            TextColorMode.CUSTOM -> radioGroupTextColor.check(R.id.radioAuto) // 暂不支持自定义
        }

        // 显示/隐藏上传按钮
        chipGroupTheme.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isNotEmpty()) {
                // Only the first checked id is read, which assumes the group allows a single
                // selection.
                btnUploadBackground.visibility = if (checkedIds[0] == R.id.chipCustom) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
            }
        }

        // Matches the button to the stored theme when the dialog opens, because the listener only
        // reacts to later changes.
        btnUploadBackground.visibility = if (theme.themeType == ThemeType.CUSTOM) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        // 上传自定义背景
        btnUploadBackground.setOnClickListener {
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
                    // If no chip is checked, the else branch falls back to DEFAULT.
                    R.id.chipDefault -> ThemeType.DEFAULT
                    R.id.chipStarryNight -> ThemeType.STARRY_NIGHT
                    R.id.chipSakura -> ThemeType.SAKURA
                    R.id.chipOcean -> ThemeType.OCEAN
                    R.id.chipSunset -> ThemeType.SUNSET
                    R.id.chipCustom -> ThemeType.CUSTOM
                    else -> ThemeType.DEFAULT
                }

                // copy() keeps the fields this dialog does not edit, such as customBackgroundPath.
                // Choosing Custom without uploading therefore reuses the earlier image.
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

                // The settings object from getSettings() is changed in place, then written back as
                // a whole.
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
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        backgroundPickerLauncher.launch(galleryIntent)
    }

    /**
     * 处理背景图片选择结果
     */
    private fun handleBackgroundSelected(uri: Uri) {
        // The save runs in the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed before it finishes.
        lifecycleScope.launch {
            val path = ThemeManager.saveCustomBackground(this@ChatActivity, uri)
            if (path != null) {
                val settings = dataManager.getSettings()
                // Uploading switches the theme to CUSTOM at once, even if the theme dialog is
                // still open with another chip checked.
                settings.chatTheme.customBackgroundPath = path
                settings.chatTheme.themeType = ThemeType.CUSTOM
                dataManager.saveSettings(settings)

                applyTheme(settings.chatTheme)
                Toast.makeText(this@ChatActivity, getString(R.string.background_uploaded), Toast.LENGTH_SHORT).show()
            } else {
                // A null path means the image was not stored, and the existing theme stays as it
                // was.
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
                    // Drawable alpha runs from 0 to 255, so an opacity of 0.8 gives 204.
                    drawable.alpha = (theme.backgroundOpacity * 255).toInt()
                    binding.root.background = drawable
                } else {
                    // Without a stored bitmap this falls back to the default gradient, and no
                    // opacity is applied.
                    binding.root.setBackgroundResource(R.drawable.bg_gradient_enhanced)
                }
            }
            else -> {
                // A null resource id leaves the current background as it is.
                val bgResId = ThemeManager.getPresetBackgroundResource(theme.themeType)
                if (bgResId != null) {
                    binding.root.setBackgroundResource(bgResId)
                    // The opacity is set on the drawable after it is attached, using the same
                    // 0–255 scale as the custom image.
                    binding.root.background.alpha = (theme.backgroundOpacity * 255).toInt()
                }
            }
        }

        // 应用文字颜色
        val textColor = ThemeManager.getTextColor(this, theme)
        binding.tvCharacterName.setTextColor(textColor)
        binding.tvStatus.setTextColor(textColor)

        // 刷新消息列表以应用气泡透明度
        adapter.notifyDataSetChanged()

        Log.d(TAG, "主题已应用: ${theme.themeType}")
    }

    override fun onResume() {
        super.onResume()
        // Restarts the idle clock on each resume, so time spent away from the screen is not
        // counted.
        lastUserMessageTime = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        // The proactive chat job is stopped whenever the screen leaves the foreground. Nothing in
        // onResume restarts it.
        proactiveChatJob?.cancel()
    }

    private fun showStickerPicker() {
        Log.d(TAG, "打开表情包选择器")
        val dialog = StickerPickerDialog(
            context = this,
            onStickerSelected = { stickerPath ->
                Log.d(TAG, "收到表情包选择回调: $stickerPath")
                sendUserSticker(stickerPath)
            },
            onImagePick = {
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
        private const val TAG = "ChatActivity"
    }
}
