/*
 * Keeps characters, settings, and one-to-one and group messages as Gson JSON strings in one
 * private SharedPreferences file. Characters and groups are each one list under a fixed key. Each
 * conversation's messages sit under a prefix plus the character or group id. Every change reads
 * the whole list, edits it in memory and writes the whole list back with apply(). Deleting a
 * character or group also removes its message key.
 */
package com.galrafen.ai.data

import android.content.Context
import com.galrafen.ai.brain.LongTermMemory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores characters, settings, chat and group-chat messages in SharedPreferences as Gson JSON.
 * Every call reads from and writes to the preferences, so two instances never disagree.
 */
class DataManager(private val context: Context) {

    private val gson = Gson()
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Once the key exists, even holding an empty list, the defaults are not written again.
     */
    init {
        // The default characters are created on the first start only.
        if (!prefs.contains(KEY_CHARACTERS)) {
            save(KEY_CHARACTERS, defaultCharacters())
        }
    }

    /**
     * A missing key gives a fresh AppSettings. Unlike read, this parse has no try, so malformed
     * JSON throws here.
     */
    fun getSettings(): AppSettings =
        prefs.getString(KEY_SETTINGS, null)?.let { gson.fromJson(it, AppSettings::class.java) } ?: AppSettings()

    fun saveSettings(settings: AppSettings) = save(KEY_SETTINGS, settings)

    // ==================== 角色 ====================

    fun getAllCharacters(): List<Character> = read(KEY_CHARACTERS, AllCharactersTypeToken())

    /**
     * Decodes the whole character list on every lookup.
     */
    fun getCharacter(id: String): Character? = getAllCharacters().firstOrNull { it.id == id }

    /** Replaces the character with the same id, or adds it. */
    fun saveCharacter(character: Character) {
        // Upserts by id, keeping the character's position when it already exists.
        val characters = read(KEY_CHARACTERS, SaveCharacterCharactersTypeToken()).toMutableList()
        val index = characters.indexOfFirst { it.id == character.id }
        if (index >= 0) characters[index] = character else characters.add(character)
        save(KEY_CHARACTERS, characters)
    }

    /** Deletes the character and its messages; a default or unknown character is refused. */
    fun deleteCharacter(id: String): Boolean {
        val characters = getAllCharacters()
        // Returns false both for an unknown id and for a default character, so callers cannot tell
        // the two apart.
        if (characters.none { it.id == id && !it.isDefault }) return false
        save(KEY_CHARACTERS, characters.filterNot(DeleteCharacterMatcher(id)))
        // Runs after the shortened list is saved.
        clearMessages(id)
        return true
    }

    /**
     * Does nothing if the id is unknown. The list is decoded twice: once in getCharacter and again
     * in saveCharacter.
     */
    fun updateMemory(characterId: String, memory: LongTermMemory) {
        val character = getCharacter(characterId) ?: return
        character.memory = memory
        saveCharacter(character)
    }

    // ==================== 单聊消息 ====================

    /** The newest [limit] messages, oldest first. */
    fun getMessages(characterId: String, limit: Int = Int.MAX_VALUE): List<ChatMessage> =
        read(KEY_MESSAGES + characterId, MessagesTypeToken()).takeLast(limit)

    /**
     * Appends after the full history with no duplicate check, so saving the same message twice
     * stores it twice.
     */
    fun saveMessage(message: ChatMessage) {
        val messages = getMessages(message.characterId) + message
        save(KEY_MESSAGES + message.characterId, messages)
    }

    fun deleteMessage(characterId: String, messageId: String) {
        save(KEY_MESSAGES + characterId, getMessages(characterId).filterNot(DeleteMessageMatcher(messageId)))
    }

    fun clearMessages(characterId: String) {
        prefs.edit().remove(KEY_MESSAGES + characterId).apply()
    }

    /** The asset path of the sticker for an emotion, or null when the app has none. */
    fun getStickerPath(emotion: String): String? {
        val name = "${emotion.lowercase()}.png"
        val stickers = context.assets.list(STICKER_DIR) ?: return null
        return if (name in stickers) "$STICKER_DIR/$name" else null
    }

    // ==================== 群聊 ====================

    fun getAllGroupChats(): List<GroupChat> = read(KEY_GROUP_CHATS, AllGroupChatsTypeToken())

    fun getGroupChat(groupId: String): GroupChat? = getAllGroupChats().firstOrNull { it.id == groupId }

    /**
     * Same upsert-by-id rule as saveCharacter.
     */
    fun saveGroupChat(groupChat: GroupChat) {
        val groups = getAllGroupChats().toMutableList()
        val index = groups.indexOfFirst { it.id == groupChat.id }
        if (index >= 0) groups[index] = groupChat else groups.add(groupChat)
        save(KEY_GROUP_CHATS, groups)
    }

    /** Dissolves the group and removes its messages. */
    fun deleteGroupChat(groupId: String) {
        save(KEY_GROUP_CHATS, getAllGroupChats().filterNot(DeleteGroupChatMatcher(groupId)))
        clearGroupMessages(groupId)
    }

    /**
     * takeLast keeps the newest messages. A limit of 0 gives an empty list, and a negative limit
     * throws IllegalArgumentException.
     */
    fun getGroupMessages(groupId: String, limit: Int = Int.MAX_VALUE): List<GroupChatMessage> =
        read(KEY_GROUP_MESSAGES + groupId, GroupMessagesTypeToken()).takeLast(limit)

    fun saveGroupMessage(message: GroupChatMessage) {
        save(KEY_GROUP_MESSAGES + message.groupId, getGroupMessages(message.groupId) + message)
    }

    fun deleteGroupMessage(groupId: String, messageId: String) {
        save(KEY_GROUP_MESSAGES + groupId, getGroupMessages(groupId).filterNot(DeleteGroupMessageMatcher(messageId)))
    }

    fun clearGroupMessages(groupId: String) {
        prefs.edit().remove(KEY_GROUP_MESSAGES + groupId).apply()
    }

    // ==================== 存储 ====================

    private fun <T> read(key: String, token: TypeToken<List<T>>): List<T> {
        // A missing key reads as an empty list.
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            // The Elvis covers a null result from Gson. Any parse failure also yields an empty
            // list, so the next save on that key replaces the corrupt value.
            gson.fromJson<List<T>>(json, token.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * reads in this process see the new value immediately.
     */
    private fun save(key: String, value: Any) {
        prefs.edit().putString(key, gson.toJson(value)).apply()
    }

    /**
     * Fixed ids keep the default characters identifiable across starts, and isDefault makes
     * deleteCharacter refuse them.
     */
    private fun defaultCharacters() = listOf(
        Character(
            id = "default_galrafen",
            name = "星织",
            avatar = "default_galrafen",
            rolePrompt = "你是星织（Galrafen），17岁的虚拟少女，银白色长发，细腻、善解人意，喜欢星星，会主动关心对方。",
            isDefault = true
        ),
        Character(
            id = "default_qiulan",
            name = "秋岚",
            avatar = "default_qiulan",
            rolePrompt = "你是秋岚，温柔安静的文学少女，喜欢读书和秋天，说话轻声细语，善于倾听。",
            isDefault = true
        )
    )

    /**
     * Message keys are a prefix plus an id, for example "messages_default_galrafen".
     */
    companion object {
        private const val PREFS_NAME = "galrafen_data"
        private const val KEY_SETTINGS = "settings"
        private const val KEY_CHARACTERS = "characters"
        private const val KEY_MESSAGES = "messages_"
        private const val KEY_GROUP_CHATS = "group_chats"
        private const val KEY_GROUP_MESSAGES = "group_messages_"
        private const val STICKER_DIR = "stickers"
    }
}
