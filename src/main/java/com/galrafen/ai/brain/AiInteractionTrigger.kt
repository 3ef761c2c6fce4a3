/*
 * Decides whether another character should reply on its own after a character's group-chat
 * message, and builds the prompt for that reply. shouldTriggerInteraction checks its gates in
 * order: the sender is not "user", the streak of non-user messages at the end of recentMessages is
 * below three, and at least three seconds have passed. Each other character then gets a random
 * roll against a probability from calculateTriggerProbability, which takes the first matching case
 * among name mention, question, keyword overlap with the rolePrompt, and recent silence. The class
 * keeps no per-instance state, and generateAiInteractionPrompt is called separately for the chosen
 * character.
 */
package com.galrafen.ai.brain

import android.util.Log
import com.galrafen.ai.data.Character
import com.galrafen.ai.data.GroupChatMessage
import kotlin.random.Random

/**
 * AI 互动触发器（群聊用）
 * 识别需要AI之间互动的时刻，避免无限循环
 */
class AiInteractionTrigger {

    companion object {
        private const val TAG = "AiInteractionTrigger"
        
        private const val BASE_INTERACTION_PROBABILITY = 0.3
        
        private const val MAX_AI_CHAIN_LENGTH = 3
        
        private const val MIN_INTERVAL_MS = 3000L
        
        private const val MENTION_INTERACTION_PROBABILITY = 0.8
        
        private const val QUESTION_INTERACTION_PROBABILITY = 0.6
    }

    /**
     * 判断是否应该触发AI互动
     */
    fun shouldTriggerInteraction(
        lastMessage: GroupChatMessage,
        allCharacters: List<Character>,
        recentMessages: List<GroupChatMessage>
    ): List<Character> {
        
        // 1. 如果是用户消息，不触发AI互动
        if (lastMessage.senderId == "user") {
            // Only messages from characters can start an automatic reply, so a user message ends
            // the check at once.
            return emptyList()
        }
        
        // 2. 检查AI连续互动次数（避免无限循环）
        val aiChainLength = countRecentAiChain(recentMessages)
        // For example, history [user, A, B, C] gives a streak of 3 and stops here, which caps how
        // long characters keep answering each other.
        if (aiChainLength >= MAX_AI_CHAIN_LENGTH) {
            Log.d(TAG, "AI连续互动次数过多($aiChainLength)，暂停触发")
            return emptyList()
        }
        
        // 3. 检查消息间隔
        val timeSinceLastMessage = System.currentTimeMillis() - lastMessage.timestamp
        // Treats timestamp as milliseconds on the same clock as System.currentTimeMillis, so a
        // message 2500 ms old is skipped, and a later call may still trigger.
        if (timeSinceLastMessage < MIN_INTERVAL_MS) {
            Log.d(TAG, "消息间隔过短，暂停触发")
            return emptyList()
        }
        
        // 4. 分析是否有触发点
        val triggeredCharacters = mutableListOf<Character>()
        
        // 排除刚发言的角色
        val candidateCharacters = allCharacters.filter { it.id != lastMessage.senderId }
        
        // Every candidate gets its own roll, so several may pass, but only the first one in
        // allCharacters order is returned.
        for (character in candidateCharacters) {
            val probability = calculateTriggerProbability(
                character, 
                lastMessage, 
                recentMessages
            )
            
            Log.d(TAG, "${character.name}被触发概率: $probability")
            
            // nextDouble returns values in [0, 1), so a probability of 0.8 passes about 80% of
            // rolls.
            if (Random.nextDouble() < probability) {
                triggeredCharacters.add(character)
                Log.d(TAG, "✅ ${character.name}被触发回复")
            }
        }
        
        // 每次最多触发1个AI
        return triggeredCharacters.take(1)
    }

    /**
     * 计算触发概率
     */
    private fun calculateTriggerProbability(
        character: Character,
        message: GroupChatMessage,
        recentMessages: List<GroupChatMessage>
    ): Double {
        // Each case below returns on its first match, so the later checks only run when the
        // earlier ones fail.
        var probability = BASE_INTERACTION_PROBABILITY
        
        // 1. 检查是否被@提及
        if (isMentioned(character, message.content)) {
            probability = MENTION_INTERACTION_PROBABILITY
            Log.d(TAG, "${character.name}被提到，概率提升到$probability")
            return probability
        }
        
        // 2. 检查是否被提问
        if (isQuestionForCharacter(character, message.content)) {
            probability = QUESTION_INTERACTION_PROBABILITY
            Log.d(TAG, "${character.name}被提问，概率提升到$probability")
            return probability
        }
        
        // 3. 检查话题相关性
        val topicRelevance = analyzeTopicRelevance(character, message.content)
        // For example, if 3 of 4 keywords appear in the rolePrompt, relevance is 0.75, so the
        // result is 0.3 × 1.5 = 0.45.
        if (topicRelevance > 0.7) {
            probability *= 1.5  // 提升话题相关性
            Log.d(TAG, "${character.name}话题相关度高($topicRelevance)，概率提升到$probability")
            return probability
        }
        
        // 4. 检查最近发言频率（最近没发言提高概率）
        val recentSpeechCount = recentMessages
            .takeLast(5)
            .count { it.senderId == character.id }
        
        // Counts only this character's messages among the last five, so a silent character gets
        // 0.3 × 1.2 = 0.36.
        if (recentSpeechCount == 0) {
            probability *= 1.2  // 提升最近未发言者
            Log.d(TAG, "${character.name}最近未发言，概率提升到$probability")
            return probability
        }
        
        // 最近发言过，降低概率
        probability *= 0.5
        
        // A character who spoke recently ends at 0.3 × 0.5 = 0.15.
        return probability.coerceIn(0.0, 1.0)
    }

    /**
     * 检查是否被提及
     */
    private fun isMentioned(character: Character, content: String): Boolean {
        // Lower-casing both sides makes the match ignore case; the bare-name test also matches a
        // name with no "@" before it.
        val lowerContent = content.lowercase()
        val lowerName = character.name.lowercase()
        
        // 检查名字提及
        return lowerContent.contains("@$lowerName") || 
               lowerContent.contains("@ $lowerName") ||
               lowerContent.contains(lowerName)
    }

    /**
     * 检查是否被提问
     */
    private fun isQuestionForCharacter(character: Character, content: String): Boolean {
        val lowerContent = content.lowercase()
        val lowerName = character.name.lowercase()
        
        // 检查是否包含问号且提到了角色名字
        val hasQuestionMark = content.contains("?") || content.contains("？")
        // Both the half-width and full-width question marks count, and the name match ignores
        // case.
        val mentionsCharacter = lowerContent.contains(lowerName)
        
        return hasQuestionMark && mentionsCharacter
    }

    /**
     * 分析话题相关性
     */
    private fun analyzeTopicRelevance(character: Character, content: String): Double {
        val lowerContent = content.lowercase()
        val rolePrompt = character.rolePrompt.lowercase()
        
        // 简单的关键词匹配
        val keywords = extractKeywords(lowerContent)
        // Uses a plain substring test, so a keyword that is part of a longer word in the
        // rolePrompt still counts as a match.
        val matchCount = keywords.count { keyword ->
            rolePrompt.contains(keyword)
        }
        
        // If no word reaches two characters, relevance is 0.0 instead of a division by zero.
        return if (keywords.isNotEmpty()) {
            matchCount.toDouble() / keywords.size
        } else {
            0.0
        }
    }

    /**
     * 统计最近的AI连续互动长度
     */
    private fun countRecentAiChain(messages: List<GroupChatMessage>): Int {
        var chainLength = 0
        
        // 从后往前数连续的AI消息
        for (i in messages.indices.reversed()) {
            // Walks back from the newest message, counting every sender that is not "user",
            // including the message just received.
            if (messages[i].senderId == "user") {
                break  // 遇到用户消息，停止计数
            }
            chainLength++
        }
        
        return chainLength
    }

    /**
     * 提取关键词（简单实现）
     */
    private fun extractKeywords(text: String): List<String> {
        // 按空白和标点符号切分，保留至少2个字符的词
        val words = text.split(Regex("[\\s，。！？、；：,.!?;:]+"))
            .filter { it.length >= 2 }
        
        // Keeps the first ten words in text order, so words later in a long message never affect
        // relevance.
        return words.take(10)  // 最多10个关键词
    }

    /**
     * 生成AI互动提示词
     */
    fun generateAiInteractionPrompt(
        currentCharacter: Character,
        triggeringMessage: GroupChatMessage,
        allMembers: List<Character>,
        recentMessages: List<GroupChatMessage>
    ): String {
        // Null when the sender is not in allMembers, and the prompt then uses a placeholder label
        // in place of a name.
        val triggeringCharacter = allMembers.find { 
            it.id == triggeringMessage.senderId 
        }
        
        // Only the replying character is excluded, so the one who just spoke is still listed as a
        // member.
        val otherMembers = allMembers.filter { it.id != currentCharacter.id }
        
        // Only the last three messages go into the prompt, one "senderName: content" line each.
        val recentContext = recentMessages
            .takeLast(3)
            .joinToString("\n") { "${it.senderName}: ${it.content}" }
        
        // trimIndent removes the indentation shared by the lines, so the prompt text starts at the
        // left margin.
        return """
【群聊互动】
你是 ${currentCharacter.name}，${triggeringCharacter?.name ?: "某人"}刚刚说了一句话，你想回应一下。

群聊成员：${otherMembers.joinToString(", ") { it.name }}

【最近对话】
$recentContext

【${triggeringCharacter?.name ?: "某人"}刚刚说】
${triggeringMessage.content}

【你的回应】
请以 ${currentCharacter.name} 的身份，给出简短自然的回应（1句话，10-20字即可）。
- 保持你的性格特点
- 回应要自然，不要生硬
- 可以适当表达情绪或观点
- 不要重复别人说过的话

💡 提示：这是AI之间的互动，要简洁有趣，避免冗长。
        """.trimIndent()
    }
}
