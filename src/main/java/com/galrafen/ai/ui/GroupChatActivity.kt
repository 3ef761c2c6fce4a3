/*
 * Shows one group conversation between the user and several stored characters, found through the
 * "group_id" intent extra, and produces AI replies to each user message. onCreate loads the group
 * and its member characters into one shared list, wires the message list and buttons, then renders
 * the stored messages. Every change to messages is written through dataManager first and then
 * redrawn by reloading the whole list in loadMessages. Sending saves the user's message, then a
 * lifecycleScope coroutine asks groupChatManager which characters speak and generates their
 * replies one after another, 2 seconds apart. Each saved reply launches a separate coroutine that,
 * after 3 seconds, may let other characters answer it, and those answers start no further round.
 */
package com.galrafen.ai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.api.ApiHandler
import com.galrafen.ai.api.ApiResult
import com.galrafen.ai.brain.AiInteractionTrigger
import com.galrafen.ai.brain.GroupChatManager
import com.galrafen.ai.brain.GroupChatMemoryExtractor
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.data.GroupChat
import com.galrafen.ai.data.GroupChatMessage
import com.galrafen.ai.data.GroupMessageType
import com.galrafen.ai.databinding.ActivityGroupChatBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 群聊界面
 * 支持多个AI角色同时对话
 */
class GroupChatActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; every view access below depends on it.
     */
    private lateinit var binding: ActivityGroupChatBinding
    private val dataManager: DataManager by lazy { GalrafenApp.instance.dataManager }
    /**
     * Created on first use; picks who answers a user message and builds the group part of each
     * reply prompt.
     */
    private val groupChatManager by lazy { GroupChatManager() }
    /**
     * Decides which characters answer another character's saved reply, and builds the prompt for
     * those answers.
     */
    private val aiInteractionTrigger by lazy { AiInteractionTrigger() }
    private val memoryExtractor by lazy { GroupChatMemoryExtractor() }

    private lateinit var adapter: GroupMessageAdapter
    /**
     * Stays empty until onCreate reads the extra; it is the key for every group call on
     * dataManager.
     */
    private var groupId: String = ""
    private var groupChat: GroupChat? = null
    /**
     * Filled once by loadGroupData, and this same list instance goes to the adapter and to every
     * speaker-selection and prompt call.
     */
    private val characters = mutableListOf<Character>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, so the check below catches an absent id and an
        // empty id alike.
        groupId = intent.getStringExtra("group_id") ?: ""
        if (groupId.isEmpty()) {
            Toast.makeText(this, "群聊不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The order matters: characters must be loaded before setupRecyclerView hands the list to
        // the adapter, and the adapter must exist before loadMessages submits to it.
        loadGroupData()
        setupUI()
        setupRecyclerView()
        setupClickListeners()
        loadMessages()
    }

    private fun loadGroupData() {
        // Member ids with no stored character are skipped without notice, so characters can hold
        // fewer entries than memberIds.
        groupChat = dataManager.getGroupChat(groupId)
        if (groupChat == null) {
            Toast.makeText(this, "群聊不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 加载成员角色
        groupChat?.memberIds?.forEach { memberId ->
            dataManager.getCharacter(memberId)?.let { character ->
                characters.add(character)
            }
        }
    }

    private fun setupUI() {
        groupChat?.let { group ->
            binding.tvGroupName.text = group.name
            // For example, a memberCount of 3 is formatted into member_count as 4.
            binding.tvMemberCount.text = getString(R.string.member_count, group.memberCount + 1) // +1 包含用户自己

            if (group.avatar != null) {
                // 如果有自定义头像，可以在这里加载
            }
        }
    }

    private fun setupRecyclerView() {
        // The adapter receives the shared characters list, which loadGroupData has already filled
        // at this point.
        adapter = GroupMessageAdapter(characters)
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply {
            // Anchors a short history to the bottom of the view, as chat screens do.
            stackFromEnd = true
        }
        binding.rvMessages.adapter = adapter

        // 设置消息长按监听
        adapter.onMessageLongClick = { message ->
            showMessageOptionsDialog(message)
        }
    }

    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnSend.setOnClickListener { sendMessage() }

        // Returning true consumes only the send action; any other IME action returns false and
        // keeps its default handling.
        binding.etMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else false
        }

        binding.btnMore.setOnClickListener { view ->
            showGroupMenu(view)
        }

        binding.btnSticker.setOnClickListener {
            Toast.makeText(this, "表情包功能开发中", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the full stored history each time rather than appending, so this is the single refresh
     * path after any save, delete or clear.
     */
    private fun loadMessages() {
        val messages = dataManager.getGroupMessages(groupId)
        adapter.submitList(messages)
        if (messages.isNotEmpty()) {
            // Scrolls to the last index, e.g. 12 messages scroll to position 11; skipped when the
            // list is empty, where the index would be -1.
            binding.rvMessages.scrollToPosition(messages.size - 1)
        }
    }

    private fun sendMessage() {
        // Input that is only whitespace trims to empty and is ignored without clearing the field.
        val content = binding.etMessage.text.toString().trim()
        if (content.isEmpty()) return

        binding.etMessage.text?.clear()

        // 保存用户消息
        val userMessage = GroupChatMessage(
            groupId = groupId,
            senderId = "user",
            senderName = "我",
            type = GroupMessageType.USER,
            content = content
        )
        // Saved before the refresh and before any AI work, so the recent messages read in
        // handleAiResponses already include it.
        dataManager.saveGroupMessage(userMessage)

        // 更新UI
        loadMessages()

        // AI回复
        lifecycleScope.launch {
            // lifecycleScope runs on the main thread and is cancelled when the activity is
            // destroyed; sendMessage returns at once, and each send starts its own independent
            // coroutine.
            handleAiResponses(content)
        }
    }

    private suspend fun handleAiResponses(userMessage: String) {
        // generateAiResponse catches its own exceptions, so this catch sees failures from reading
        // messages, selecting speakers or the delay between speakers.
        try {
            // 获取最近消息
            val recentMessages = dataManager.getGroupMessages(groupId).takeLast(10)
            // Only the sender id and text are passed on; the user's own messages carry the sender
            // id "user".
            val recentMessagePairs = recentMessages.map { Pair(it.senderId, it.content) }

            // 选择发言的角色
            val selectedCharacters = groupChatManager.selectSpeakers(
                userMessage = userMessage,
                characters = characters,
                recentMessages = recentMessagePairs
            )

            Log.d("GroupChat", "Selected ${selectedCharacters.size} speakers: ${selectedCharacters.joinToString { it.name }}")

            // 依次生成回复（每个角色之间有延迟）
            var isFirst = true
            // Runs sequentially: each generateAiResponse suspends until its API call is done, so
            // three speakers give A, a 2-second wait, B, another 2-second wait, then C, plus API
            // time.
            selectedCharacters.forEach { character ->
                if (!isFirst) {
                    // 延迟2秒
                    delay(2000)
                }
                // Every speaker gets the same user text, but each call re-reads the group history,
                // so later speakers see the replies saved before them.
                generateAiResponse(character, userMessage)
                isFirst = false
            }

        } catch (e: Exception) {
            Log.e("GroupChat", "Error handling AI responses", e)
            Toast.makeText(this, "AI回复失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun generateAiResponse(character: Character, userMessage: String) {
        try {
            // 显示"正在输入"状态
            showTypingIndicator(character.name)

            // 生成群聊提示词
            val groupPrompt = groupChatManager.generateGroupChatPrompt(
                groupName = groupChat?.name ?: "群聊",
                allMembers = characters,
                currentCharacter = character
            )

            // 获取该角色与用户的聊天记忆
            val privateChatHistory = dataManager.getMessages(character.id, 20)
            // Memory text is budgeted at about 800 estimated tokens before it goes into the prompt.
            val memoryText = memoryExtractor.extractSmartMemory(
                longTermMemory = character.memory,
                recentMessages = privateChatHistory,
                characterName = character.name,
                maxTokens = 800
            )

            // 构建完整提示词
            val recentGroupMessages = dataManager.getGroupMessages(groupId).takeLast(10)
                .joinToString("\n") { "${it.senderName}: ${it.content}" }

            // The last ten group lines appear as "name: content" and already contain the user's
            // message, which is repeated after them; trimIndent only drops the blank first and
            // last lines here, because the template starts at column 0.
            val fullPrompt = """
$groupPrompt

【你与用户的私聊记忆】
$memoryText

【最近的群聊对话】
$recentGroupMessages

【用户刚刚说】
$userMessage

【你的回复】
请以 ${character.name} 的身份，根据群聊氛围、你的性格和你与用户的私聊记忆，给出简洁自然的回复（1-2句话即可）。

💡 记忆使用提示：
- 如果用户提到了你们私聊中的内容（如姓名、喜好、约定等），可以自然地回应
- 如果记忆中有相关的情感事件或重要回忆，可以适当提及
- 不要生硬地罗列记忆，要自然融入对话
- 如果记忆与当前话题无关，就正常回应即可
""".trimIndent()

            // 调用AI API
            val settings = dataManager.getSettings()
            // A fresh handler is built from the current settings for every reply, so changed API
            // settings take effect on the next reply.
            val apiHandler = ApiHandler(settings.apiConfig)

            // Only the user's text goes as a chat message; all group context travels in
            // fullPrompt, the second argument.
            val apiMessages = listOf(
                mapOf("role" to "user", "content" to userMessage)
            )

            val result = apiHandler.callApi(apiMessages, fullPrompt, character.psychCore)

            // Hidden before the result is examined so the indicator also clears on an error
            // result; the catch below covers thrown exceptions.
            hideTypingIndicator()

            // Any ApiResult variant other than Success and Error is dropped without a message.
            when (result) {
                is ApiResult.Success -> {
                    var aiResponse = result.parsed.textContent

                    // 过滤内心OS和JSON格式内容
                    aiResponse = filterInternalMonologue(aiResponse)

                    // 记录日志
                    Log.d("GroupChat", "🤖 ${character.name}回复: $aiResponse")

                    // 确保有回复内容
                    if (aiResponse.isEmpty()) {
                        // filterInternalMonologue falls back to its input whenever its own result
                        // would be empty, so this only applies when the API text itself was empty.
                        aiResponse = "嗯... (｡･ω･｡)"
                    }

                    // 保存AI回复
                    val aiMessage = GroupChatMessage(
                        groupId = groupId,
                        senderId = character.id,
                        senderName = character.name,
                        senderAvatar = character.avatar,
                        type = GroupMessageType.AI,
                        content = aiResponse
                    )
                    // Saved before the refresh and before the interaction check, so the trigger's
                    // recent messages include this reply.
                    dataManager.saveGroupMessage(aiMessage)

                    // 更新UI
                    loadMessages()

                    // AI互动：检查是否应该触发其他角色回复
                    checkAndTriggerAiInteraction(aiMessage)
                }

                is ApiResult.Error -> {
                    Log.e("GroupChat", "AI response error: ${result.message}")
                    Toast.makeText(this, "AI回复失败: ${result.message}", Toast.LENGTH_SHORT).show()
                }

                else -> {}
            }

        } catch (e: Exception) {
            // Needed here because a throw from the API call skips the hide call above.
            hideTypingIndicator()
            Log.e("GroupChat", "Error generating AI response", e)
            // Leaving the screen cancels the reply; that is no failure to tell.
            if (e !is CancellationException) Toast.makeText(this, "AI回复失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * One shared text view serves all characters: a later call replaces the name, and any hide
     * call clears it whoever set it.
     */
    private fun showTypingIndicator(characterName: String) {
        binding.tvTypingIndicator.text = "$characterName 正在输入..."
        binding.tvTypingIndicator.visibility = View.VISIBLE
        Log.d("GroupChat", "$characterName 正在输入...")
    }

    private fun hideTypingIndicator() {
        binding.tvTypingIndicator.visibility = View.GONE
    }

    /**
     * 检查并触发AI互动
     * 当一个AI回复后，判断其他AI是否应该也回复
     */
    private fun checkAndTriggerAiInteraction(lastMessage: GroupChatMessage) {
        // A separate coroutine, so generateAiResponse returns without waiting and the next
        // selected speaker's 2-second delay runs alongside this 3-second wait.
        lifecycleScope.launch {
            // The recent messages are read before the delay, so replies saved during those 3
            // seconds are missing from the snapshot given to every triggered character.
            try {
                // 获取最近消息
                val recentMessages = dataManager.getGroupMessages(groupId).takeLast(10)

                // Waits out the trigger's 3-second minimum interval before asking it, which would
                // otherwise refuse a reply that was just saved.
                delay(3000)

                // 判断其他AI是否应该被触发
                val triggeredCharacters = aiInteractionTrigger.shouldTriggerInteraction(
                    lastMessage = lastMessage,
                    allCharacters = characters,
                    recentMessages = recentMessages
                )

                if (triggeredCharacters.isEmpty()) {
                    return@launch
                }

                // Triggered characters answer one after another with no delay between them, all
                // seeing the same snapshot and the same triggering message.
                Log.d("GroupChat", "🔥 触发AI互动: ${triggeredCharacters.joinToString { it.name }}")

                // 为每个被触发的AI生成回复
                triggeredCharacters.forEach { character ->
                    generateAiInteractionResponse(character, lastMessage, recentMessages)
                }

            } catch (e: Exception) {
                // Failures in this path are only logged; the user sees no toast.
                Log.e("GroupChat", "Error checking AI interaction", e)
            }
        }
    }

    /**
     * 生成AI互动回复
     */
    private suspend fun generateAiInteractionResponse(
        character: Character,
        triggeringMessage: GroupChatMessage,
        recentMessages: List<GroupChatMessage>
    ) {
        // Unlike generateAiResponse, the prompt comes from aiInteractionTrigger with no
        // private-chat memory, the API message is the triggering reply's text, and errors are only
        // logged.
        try {
            // 显示"正在输入"状态
            showTypingIndicator(character.name)

            // 生成简化的互动提示词
            val simplifiedPrompt = aiInteractionTrigger.generateAiInteractionPrompt(
                currentCharacter = character,
                triggeringMessage = triggeringMessage,
                allMembers = characters,
                recentMessages = recentMessages
            )

            // 调用AI API
            val settings = dataManager.getSettings()
            val apiHandler = ApiHandler(settings.apiConfig)

            val apiMessages = listOf(
                mapOf("role" to "user", "content" to triggeringMessage.content)
            )

            // The prompt is the second argument and the character's psychCore the third, as in the
            // normal reply path.
            val result = apiHandler.callApi(apiMessages, simplifiedPrompt, character.psychCore)

            hideTypingIndicator()

            when (result) {
                is ApiResult.Success -> {
                    val rawResponse = result.parsed.textContent

                    // 过滤内心OS和JSON格式内容（与普通回复一致）
                    var aiResponse = filterInternalMonologue(rawResponse)

                    // 记录日志
                    Log.d("GroupChat", "💬 ${character.name}互动回复: $aiResponse")

                    // 如果空了就用简单回复
                    if (aiResponse.isEmpty()) {
                        // As in the normal reply path, reached only when the API returned empty
                        // text.
                        aiResponse = "嗯嗯~"
                    }

                    // 保存AI互动回复
                    val aiMessage = GroupChatMessage(
                        groupId = groupId,
                        senderId = character.id,
                        senderName = character.name,
                        senderAvatar = character.avatar,
                        type = GroupMessageType.AI,
                        content = aiResponse
                    )
                    // This reply is not passed to checkAndTriggerAiInteraction, so
                    // character-to-character answers stop after one level.
                    dataManager.saveGroupMessage(aiMessage)

                    // 更新UI
                    loadMessages()
                }

                is ApiResult.Error -> {
                    Log.e("GroupChat", "AI interaction error: ${result.message}")
                }

                else -> {}
            }

        } catch (e: Exception) {
            hideTypingIndicator()
            Log.e("GroupChat", "Error generating AI interaction response", e)
        }
    }

    /**
     * The item ids 1 to 3 given to add must match the branches of the click listener below.
     */
    private fun showGroupMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.menu.add(0, 1, 0, getString(R.string.manage_members))
        popup.menu.add(0, 2, 0, getString(R.string.clear_chat_history))
        popup.menu.add(0, 3, 0, getString(R.string.delete_group))

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> { showManageMembersDialog(); true }
                2 -> { showClearChatDialog(); true }
                3 -> { showDeleteGroupDialog(); true }
                else -> false
            }
        }
        popup.show()
    }

    private fun showManageMembersDialog() {
        Toast.makeText(this, "成员管理功能开发中", Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog reports the tapped row's index: 0 copies and 1 deletes, so reordering options
     * requires changing the when branches too.
     */
    private fun showMessageOptionsDialog(message: GroupChatMessage) {
        // 显示消息操作选项（复制/删除）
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

    private fun copyMessage(message: GroupChatMessage) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip carries only the message text, under the label "message".
        val clip = ClipData.newPlainText("message", message.content)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * The negative button has no listener and just closes the dialog, leaving the message
     * untouched.
     */
    private fun showDeleteMessageDialog(message: GroupChatMessage) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_message))
            .setMessage(getString(R.string.delete_message_confirm))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                deleteMessage(message)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun deleteMessage(message: GroupChatMessage) {
        // Deletes by group id and message id, then refreshes the list from storage.
        dataManager.deleteGroupMessage(groupId, message.id)
        loadMessages()
        Toast.makeText(this, getString(R.string.message_deleted), Toast.LENGTH_SHORT).show()
    }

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

    private fun clearChatHistory() {
        // Removes every stored message of this group; the reload then shows an empty list.
        dataManager.clearGroupMessages(groupId)
        loadMessages()
        Toast.makeText(this, getString(R.string.chat_cleared), Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteGroupDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_group))
            .setMessage(getString(R.string.delete_group_confirm))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                deleteGroup()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun deleteGroup() {
        // The activity finishes after deleting, since the group it shows no longer exists.
        dataManager.deleteGroupChat(groupId)
        Toast.makeText(this, getString(R.string.group_deleted), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * 过滤内心OS和JSON格式内容
     */
    private fun filterInternalMonologue(text: String): String {
        // Strips in stages: fenced json blocks, leading dash lines, objects holding
        // internal_monologue, named JSON fields, trailing key-value text and labelled
        // inner-thought text. It then collapses whitespace, and two checks hand back the raw text
        // when too little survives.
        Log.d("GroupChat", "🔍 过滤前: $text")

        // 移除 ```json ... ``` 代码块
        var filtered = text.replace(Regex("```json[\\s\\S]*?```"), "").trim()

        // 移除数据行（如 ----- 分隔线和JSON输出）
        filtered = filtered.replace(Regex("^-----\\s*", RegexOption.MULTILINE), "").trim()

        // 移除完整的JSON块（更精确的匹配）
        filtered = filtered.replace(Regex("""\{[^{}]*"internal_monologue"[^{}]*(?:\{[^{}]*\}[^{}]*)*\}"""), "").trim()

        // 安全检查：如果清理过度，回退到原文本
        if (filtered.length < 3 && text.length > 10) {
            // For example, a 40-character reply made only of a fenced json block filters to empty,
            // so the unfiltered 40 characters are returned.
            Log.d("GroupChat", "⚠️ 过滤后内容太短，返回原文本")
            return text
        }

        // 移除JSON开始标记及其后续内容
        val jsonStartMarkers = listOf(
            "\"relationship_delta\"",
            "\"dominant_emotion\"",
            "\"memory_update\""
        )
        // The second and third markers are removed from the marker up to the first closing brace;
        // the other two are removed up to the first closing brace pair, which may have whitespace
        // between them.
        for (marker in jsonStartMarkers) {
            if (marker != "\"dominant_emotion\"") {
                filtered = filtered.replace(Regex("""$marker[\s\S]*?\}\s*\}"""), "").trim()
            } else {
                filtered = filtered.replace(Regex("""$marker[\s\S]*?\}"""), "").trim()
            }
        }
        // Removes everything from the first comma followed by a quoted key and a colon to the end,
        // e.g. Hi!, "mood": "x" becomes Hi!.
        filtered = filtered.replace(Regex(""",\s*"[^"]+"\s*:[\s\S]*"""), "").trim()

        // 中文内容过滤
        filtered = filtered.replace(Regex("内心：[^\\n]*"), "")
        // The label patterns drop the label and the rest of its line, while the bracketed pattern
        // drops one bracket pair and its contents.
        filtered = filtered.replace(Regex("用户意图分析：[^\\n]*"), "")
        filtered = filtered.replace(Regex("【内心[^】]*】"), "")

        // 清理多余空白
        filtered = filtered.replace(Regex("\\s+"), " ").trim()
        // After the collapse the text is one line, so this only trims a run of dashes or equals
        // signs at the very start; multi-line replies are stored as a single line.
        filtered = filtered.replace(Regex("^[-=]+\\s*"), "")

        // 最终安全检查
        if (filtered.isEmpty() || (filtered.length < 5 && text.length > 20)) {
            // For example, a 30-character reply reduced to 4 characters is returned unfiltered,
            // and so is any reply that filters to empty.
            Log.d("GroupChat", "⚠️ 过滤结果异常，返回原文本")
            return text
        }

        Log.d("GroupChat", "🔍 过滤后: $filtered")
        // The result is never empty unless the input was empty, which is why callers test it only
        // for emptiness.
        return filtered
    }
}
