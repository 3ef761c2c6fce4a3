/*
 * Shows a settings form that is filled from DataManager's stored settings and written back to it.
 * The form covers the API provider and credentials, sticker frequency, proactive messages and
 * several feature switches. The currentProvider field is the state shared by loading, the provider
 * toggle and saving; it decides which hint appears and whether the typed endpoint and model are
 * kept. onCreate loads the values before any listener is attached, so loadSettings refreshes the
 * dependent views itself. The form is saved by the save button, the back button and the system
 * back gesture. Each save also schedules or cancels ProactiveMessageWorker.
 */
package com.galrafen.ai.ui

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.ApiProvider
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.databinding.ActivitySettingsBinding
import com.galrafen.ai.service.ProactiveMessageWorker

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Resolved on first use, which is the getSettings call in loadSettings.
     */
    private val dataManager: DataManager by lazy { GalrafenApp.instance.dataManager }

    /**
     * The MIMO value only applies until loadSettings replaces it with the stored provider. The
     * toggle listener updates it, and saveSettings reads it to choose the endpoint and model.
     */
    private var currentProvider: ApiProvider = ApiProvider.MIMO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Values are filled in before listeners exist, so check() and slider assignments here fire
        // no callbacks.
        loadSettings()
        setupClickListeners()
        setupBackHandler()
        setupProviderToggle()
    }

    private fun setupBackHandler() {
        // Bound to this activity's lifecycle and always enabled, so every back gesture saves the
        // form before closing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                saveSettings()
                finish()
            }
        })
    }

    private fun setupProviderToggle() {
        // The group also reports the previously checked button being unchecked; only the newly
        // checked event changes the provider.
        binding.toggleGroupProvider.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                currentProvider = when (checkedId) {
                    binding.btnProviderMimo.id -> ApiProvider.MIMO
                    binding.btnProviderDeepSeek.id -> ApiProvider.DEEPSEEK
                    binding.btnProviderDeepSeekReasoner.id -> ApiProvider.DEEPSEEK_REASONER
                    binding.btnProviderSpikey.id -> ApiProvider.SPIKEY
                    else -> ApiProvider.MIMO
                }
                updateUIForProvider(currentProvider)
            }
        }
    }

    /**
     * Only SPIKEY shows the endpoint and model fields, because saveSettings discards them for
     * every other provider.
     */
    private fun updateUIForProvider(provider: ApiProvider) {
        when (provider) {
            ApiProvider.SPIKEY -> {
                binding.layoutCustomConfig.visibility = View.VISIBLE
                binding.tvProviderHint.text = "自定义: 可以使用任何兼容OpenAI格式的API"
            }
            ApiProvider.MIMO -> {
                binding.layoutCustomConfig.visibility = View.GONE
                binding.tvProviderHint.text = "Mimo: 免费额度，适合测试\n默认模型: mimo-v2-flash"
            }
            ApiProvider.DEEPSEEK -> {
                binding.layoutCustomConfig.visibility = View.GONE
                binding.tvProviderHint.text = "DeepSeek: 高性价比，强大的推理能力\n默认模型: deepseek-chat (非思考模式)"
            }
            ApiProvider.DEEPSEEK_REASONER -> {
                binding.layoutCustomConfig.visibility = View.GONE
                binding.tvProviderHint.text = "DeepSeek (思考模式): 深度推理，适合复杂问题\n默认模型: deepseek-reasoner (会显示思考过程)"
            }
        }
    }

    private fun loadSettings() {
        val settings = dataManager.getSettings()

        currentProvider = settings.apiConfig.provider
        binding.etApiKey.setText(settings.apiConfig.apiKey)
        binding.etApiEndpoint.setText(settings.apiConfig.apiEndpoint)
        binding.etModel.setText(settings.apiConfig.model)

        // Only selects the matching button; the toggle listener is not attached yet, so the hint
        // is refreshed explicitly below.
        when (currentProvider) {
            ApiProvider.SPIKEY -> binding.toggleGroupProvider.check(binding.btnProviderSpikey.id)
            ApiProvider.MIMO -> binding.toggleGroupProvider.check(binding.btnProviderMimo.id)
            ApiProvider.DEEPSEEK -> binding.toggleGroupProvider.check(binding.btnProviderDeepSeek.id)
            ApiProvider.DEEPSEEK_REASONER -> binding.toggleGroupProvider.check(binding.btnProviderDeepSeekReasoner.id)
        }

        updateUIForProvider(currentProvider)

        // The stored fraction is scaled to a percentage and capped at 50. For example, 0.3 becomes
        // 30 and 0.8 becomes 50. Since saving divides by 100, a stored 0.8 is written back as 0.5.
        binding.sliderStickerFrequency.value = (settings.stickerFrequency * 100).coerceIn(0f, 50f)
        binding.tvStickerFrequency.text = getString(R.string.percentage_format, binding.sliderStickerFrequency.value.toInt())

        binding.switchProactiveMessage.isChecked = settings.proactiveMessageEnabled
        // Minutes are clamped to 15–360 before they reach the slider, so a stored 10 shows as 15.
        binding.sliderProactiveInterval.value = settings.proactiveMessageInterval.toFloat().coerceIn(15f, 360f)
        updateProactiveIntervalText(binding.sliderProactiveInterval.value.toInt())

        binding.switchProactiveChat.isChecked = settings.proactiveChatEnabled
        binding.switchMemoryCompression.isChecked = settings.memoryCompressionEnabled
        binding.switchWebSearch.isChecked = settings.webSearchEnabled
        binding.switchOfflineSearch.isChecked = settings.offlineSearchEnabled
        binding.etWeatherApiKey.setText(settings.weatherApiKey)
        binding.switchDualStageThinking.isChecked = settings.dualStageThinkingEnabled
        binding.switchNotification.isChecked = settings.notificationEnabled

        // Called directly because the switch's listener is added later in setupClickListeners.
        updateProactiveIntervalVisibility(settings.proactiveMessageEnabled)
    }

    private fun setupClickListeners() {
        // Behaves like the system back gesture: save, then close.
        binding.btnBack.setOnClickListener {
            saveSettings()
            finish()
        }

        // Saves without leaving, so the screen stays open for further edits.
        binding.btnSave.setOnClickListener {
            saveSettings()
        }

        binding.sliderStickerFrequency.addOnChangeListener { _, value, _ ->
            binding.tvStickerFrequency.text = getString(R.string.percentage_format, value.toInt())
        }

        binding.sliderProactiveInterval.addOnChangeListener { _, value, _ ->
            updateProactiveIntervalText(value.toInt())
        }

        binding.switchProactiveMessage.setOnCheckedChangeListener { _, isChecked ->
            updateProactiveIntervalVisibility(isChecked)
        }

        setupButtonAnimation(binding.btnBack)
        setupButtonAnimation(binding.btnSave)
    }

    /**
     * With 45 the text uses the minute suffix alone. With 120 it gives 2 hours. With 135 it gives
     * 2 hours plus 15 minutes.
     */
    private fun updateProactiveIntervalText(minutes: Int) {
        val text = when {
            minutes < 60 -> "${minutes}分钟"
            minutes % 60 == 0 -> "${minutes / 60}小时"
            else -> "${minutes / 60}小时${minutes % 60}分钟"
        }
        binding.tvProactiveInterval.text = text
    }

    private fun updateProactiveIntervalVisibility(enabled: Boolean) {
        binding.layoutProactiveInterval.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun setupButtonAnimation(button: View) {
        // Returning false leaves the touch unconsumed, so the button's click listener still runs
        // after the press animation.
        button.setOnTouchListener { v, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_press)
                    v.startAnimation(anim)
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_release)
                    v.startAnimation(anim)
                }
            }
            false
        }
    }

    private fun saveSettings() {
        val apiKey = binding.etApiKey.text.toString().trim()
        // For built-in providers the typed endpoint and model are ignored and the provider
        // defaults are stored. The API key is always taken from its field.
        val endpoint = if (currentProvider == ApiProvider.SPIKEY) {
            binding.etApiEndpoint.text.toString().trim()
        } else {
            currentProvider.defaultEndpoint
        }
        val model = if (currentProvider == ApiProvider.SPIKEY) {
            binding.etModel.text.toString().trim()
        } else {
            currentProvider.defaultModel
        }

        val apiConfig = ApiConfig(
            provider = currentProvider,
            apiKey = apiKey,
            apiEndpoint = endpoint,
            model = model
        )

        // Copying the stored settings keeps every field this screen does not edit.
        val currentSettings = dataManager.getSettings()
        val newSettings = currentSettings.copy(
            apiConfig = apiConfig,
            stickerFrequency = binding.sliderStickerFrequency.value / 100f,
            proactiveMessageEnabled = binding.switchProactiveMessage.isChecked,
            proactiveMessageInterval = binding.sliderProactiveInterval.value.toInt(),
            proactiveChatEnabled = binding.switchProactiveChat.isChecked,
            memoryCompressionEnabled = binding.switchMemoryCompression.isChecked,
            webSearchEnabled = binding.switchWebSearch.isChecked,
            offlineSearchEnabled = binding.switchOfflineSearch.isChecked,
            weatherApiKey = binding.etWeatherApiKey.text.toString().trim(),
            dualStageThinkingEnabled = binding.switchDualStageThinking.isChecked,
            notificationEnabled = binding.switchNotification.isChecked
        )

        dataManager.saveSettings(newSettings)

        // Runs on every save, so the worker follows the interval currently saved, or is stopped
        // when the switch is off.
        if (newSettings.proactiveMessageEnabled) {
            ProactiveMessageWorker.schedule(this, newSettings.proactiveMessageInterval)
        } else {
            ProactiveMessageWorker.cancel(this)
        }

        // Shown on every save, including the ones triggered by leaving the screen.
        Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
    }
}
