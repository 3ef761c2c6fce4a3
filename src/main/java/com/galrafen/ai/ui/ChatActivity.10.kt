package com.galrafen.ai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.api.ApiResult
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.data.Character
import kotlinx.coroutines.delay

class ChatActivity : AppCompatActivity() {
    
    private var characterId: String = ""
    private var character: Character? = null
    
    private val emotionHistory = mutableListOf<PADValue>()

    // Asks the model for a line that eases the awkward silence after the user did not answer.
    private suspend fun sendFollowUpMessage() {
        // Returns before the typing indicator is shown, so no indicator is left on.
        val character = this.character ?: return
        val dataManager = getDataManager()
        val settings = dataManager.getSettings()
        
        showTypingIndicator(true)
        
        delay(1000)
        
        val apiHandler = ApiHandler(settings.apiConfig)
        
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
        
        // Added after the history so the instruction is the last message the model sees.
        conversationDicts.add(mapOf("role" to "system", "content" to followUpPrompt))
        
        val result = apiHandler.callApi(
            messages = conversationDicts,
            rolePrompt = character.rolePrompt,
            psychCore = character.psychCore,
            userUid = "",
            personalityName = "",
            memoryContext = "",
            emotionHistory = apiHandler.getConversationManager().getEmotionHistory(),
            nagaContext = ""
        )
        
        // Hidden before branching, so both success and error clear the indicator.
        showTypingIndicator(false)
        
        when (result) {
            is ApiResult.Success -> {
                val response = result.parsed
                val messageContent = response.textContent.trim()

                val filteredContent = filterInternalMonologue(messageContent)
                // An empty reply is neither recorded nor shown.
                if (filteredContent.isNotEmpty()) {
                    android.util.Log.d("ChatActivity", "🤖 缓解尴尬: $filteredContent")
                    apiHandler.getConversationManager().recordMessage(filteredContent, false)
                    sendAiResponse(filteredContent, response.dominantEmotion, false)
                }
            }
            is ApiResult.Error -> {
                android.util.Log.e("ChatActivity", "发送跟进消息失败: ${result.message}")
            }
        }
    }
    
    private fun checkAndCompressMemory(apiHandler: ApiHandler): String {
        val settings = getDataManager().getSettings()
        
        if (!settings.memoryCompressionEnabled) {
            return ""
        }
        
        val messages = getDataManager().getMessages(characterId)
        val threshold = settings.memoryCompressionThreshold
        
        // Compression runs only when the count is strictly above the threshold. An empty return
        // means no summary is used.
        if (messages.size > threshold) {
            android.util.Log.d("ChatActivity", "📦 触发记忆压缩: ${messages.size} 条消息 > $threshold 阈值")
            val (_, summary) = apiHandler.getConversationManager().compressMessages(messages, 500)
            
            if (summary.isNotEmpty()) {
                android.util.Log.d("ChatActivity", "📦 压缩摘要:\n$summary")
                return summary
            }
        }
        
        return ""
    }
    
    // Strips leaked JSON fields and inner-thought markers; falls back to the original text if too little remains.
    private fun filterInternalMonologue(text: String): String {
        android.util.Log.d("ChatActivity", "🔍 过滤前: $text")
        
        var filtered = text
        
        // Non-greedy, so text between two fenced json blocks is kept.
        filtered = filtered.replace("```json[\\s\\S]*?```".toRegex(), "").trim()
        
        // MULTILINE makes `^` match each line start, so separators in the middle of the text are
        // removed too.
        filtered = filtered.replace("^-----\\s*".toRegex(RegexOption.MULTILINE), "").trim()
        
        // Matches an object holding "internal_monologue" with at most one level of nested braces.
        // Deeper nesting is left in place.
        filtered = filtered.replace("\\{[^{}]*\"internal_monologue\"[^{}]*(?:\\{[^{}]*\\}[^{}]*)*\\}".toRegex(), "").trim()
        
        // Early fallback. For example, a 12-character reply that shrinks to 2 characters is
        // returned unfiltered.
        if (filtered.length < 3 && text.length > 10) {
            android.util.Log.d("ChatActivity", "⚠️ 过滤后内容太短，返回原文本")
            return text
        }
        
        // Non-greedy, so each removal ends at the first `}` closing these fields, not the last one
        // in the text.
        filtered = filtered.replace("\"relationship_delta\"[\\s\\S]*?\\}\\s*\\}".toRegex(), "").trim()
        filtered = filtered.replace("\"dominant_emotion\"[\\s\\S]*?\\}".toRegex(), "").trim()
        filtered = filtered.replace("\"memory_update\"[\\s\\S]*?\\}\\s*\\}".toRegex(), "").trim()
        
        // Cuts from the first leftover `, "key":` to the end of the text, so any reply text that
        // follows a stray JSON field is dropped with it.
        filtered = filtered.replace(",\\s*\"[^\"]+\"\\s*:[\\s\\S]*".toRegex(), "").trim()
        
        // These patterns stop at a newline, so they must run before the whitespace collapse below
        // turns newlines into spaces.
        filtered = filtered.replace("内心：[^\\n]*".toRegex(), "")
        filtered = filtered.replace("用户意图分析：[^\\n]*".toRegex(), "")
        
        filtered = filtered.replace("【内心[^】]*】".toRegex(), "")
        
        filtered = filtered.replace("\\s+".toRegex(), " ").trim()
        
        // Anchored at the start, so after the collapse this strips only a leading run of dashes or
        // equals signs.
        filtered = filtered.replace("^[-=]+\\s*".toRegex(), "")
        
        // An empty result always falls back to the original. A result under 5 characters falls
        // back only when the original was over 20 characters.
        if (filtered.isEmpty() || (filtered.length < 5 && text.length > 20)) {
            android.util.Log.d("ChatActivity", "⚠️ 过滤结果异常，返回原文本")
            return text
        }
        
        android.util.Log.d("ChatActivity", "🔍 过滤后: $filtered")
        return filtered
    }
    
    private fun extractInternalMonologue(text: String): String {
        android.util.Log.d("ChatActivity", "🔍 提取内心戏，原文: $text")
        
        // Only bracketed spans containing one of these pronoun characters are taken. Results are
        // grouped by pattern, not by position in the text, and the result is empty when nothing
        // matches.
        val patterns = listOf(
            "（[^）]*?[我你他她它][^）]*?）".toRegex(),
            "\\([^)]*?[我你他她它][^)]*?\\)".toRegex(),
            "【[^】]*?[我你他她它][^】]*?】".toRegex()
        )
        
        val matches = mutableListOf<String>()
        for (pattern in patterns) {
            pattern.findAll(text).forEach { match ->
                matches.add(match.value)
            }
        }
        
        val result = matches.joinToString(" ")
        android.util.Log.d("ChatActivity", "💭 提取到的内心戏: $result")
        return result
    }
    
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
    
    private fun showMessageOptionsDialog(message: ChatMessage) {
        val options = arrayOf(
            getString(R.string.copy_message),
            getString(R.string.delete_message)
        )
        
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    // Indexes follow the order of the options array above.
                    0 -> copyMessage(message)
                    1 -> showDeleteMessageDialog(message)
                }
            }
            .show()
    }
    
    private fun copyMessage(message: ChatMessage) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("message", message.content)
        clipboard.setPrimaryClip(clip)
        
        Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show()
    }
    
}
