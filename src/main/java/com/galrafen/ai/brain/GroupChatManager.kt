/*
 * Picks which AI characters answer a group-chat message, and builds the group-chat prompt that
 * each chosen character receives. selectSpeakers scores every member through
 * calculateSpeakingIntention and sorts the members by score. That score blends content relevance,
 * how often the member spoke recently, persona activity and a random draw. decideSpeakerCount
 * turns the ranking and the message shape into a speaker count bounded by the config, and an
 * optional random swap may replace the last pick. The config is the only state, and results vary
 * between calls because of the random parts.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.Character
import com.galrafen.ai.data.GroupChatConfig
import com.galrafen.ai.data.SpeakingIntention

/**
 * 群聊管理器
 * 
 * 职责：
 * 1. 决定哪些AI角色应该参与回复（避免所有AI都回复）
 * 2. 分析用户消息内容，匹配AI角色的擅长领域
 * 3. 控制群聊节奏，给AI之间留出互动空间
 * 4. 支持角色间的互动（AI可以@其他成员）
 */
class GroupChatManager(
    private val config: GroupChatConfig = GroupChatConfig()
) {
    
    /**
     * 选择应该发言的AI角色
     * 
     * 策略：
     * 1. 基于内容相关性选择（话题匹配角色专长）
     * 2. 考虑发言频率均衡（避免某个角色独占对话）
     * 3. 随机性因素（让群聊更自然）
     * 
     * @param userMessage 用户消息
     * @param characters 群聊成员列表
     * @param recentMessages 最近的消息记录（用于分析）
     * @return 应该发言的角色列表（按发言顺序排序）
     */
    fun selectSpeakers(
        userMessage: String,
        characters: List<Character>,
        recentMessages: List<Pair<String, String>> = emptyList() // (characterId, content)
    ): List<Character> {
        // With no members there is nothing to rank, and the random pick below would throw, since
        // Random.nextInt(0) rejects a zero bound.
        if (characters.isEmpty()) return emptyList()
        
        // 1. 分析每个角色的发言意愿
        val speakingIntentions = characters
            .map { character ->
                calculateSpeakingIntention(
                    character = character,
                    userMessage = userMessage,
                    recentMessages = recentMessages
                )
            }
            .sortedByDescending { it.score }
        
        // 2. 决策发言人数
        val speakerCount = if (config.enableSmartSelection) {
            decideSpeakerCount(
                userMessage = userMessage,
                intentions = speakingIntentions
            )
        } else {
            // Without smart mode, maxAiResponses speakers are taken, or fewer when the group is
            // smaller, because take stops at the end of the list.
            config.maxAiResponses
        }
        
        // 3. 选择排名靠前的角色
        val topSpeakers = speakingIntentions.take(speakerCount)
        
        // 添加随机性：有一定概率用一个未入选的随机角色替换最后一位
        val selectedSpeakers = if (config.randomFactor > 0 && kotlin.random.Random.nextDouble() < config.randomFactor) {
            // Any member can be drawn, including one already chosen, and in that case the
            // selection stays unchanged.
            val randomChar = characters[kotlin.random.Random.nextInt(characters.size)]
            if (topSpeakers.none { it.characterId == randomChar.id }) {
                // The newcomer's intention is recomputed, so its random part is redrawn and its
                // score can differ from its ranked one; if the top list is empty, this adds a
                // speaker instead of swapping one.
                topSpeakers.dropLast(1) + calculateSpeakingIntention(randomChar, userMessage, recentMessages)
            } else {
                topSpeakers
            }
        } else {
            topSpeakers
        }
        
        // Intentions are mapped back to characters by id in ranked order; when ids are duplicated,
        // the first member with that id is returned.
        return selectedSpeakers.mapNotNull { intention ->
            characters.find { it.id == intention.characterId }
        }
    }
    
    /**
     * 计算角色的发言意愿
     * 
     * 评分维度：
     * 1. 内容相关性（40%）：话题是否匹配角色专长
     * 2. 频率均衡（30%）：最近发言次数越少，发言意愿越高
     * 3. 角色活跃度（20%）：角色设定中的活跃程度
     * 4. 随机性（10%）：增加群聊自然度
     */
    private fun calculateSpeakingIntention(
        character: Character,
        userMessage: String,
        recentMessages: List<Pair<String, String>>
    ): SpeakingIntention {
        var score = 0.0
        val reasons = mutableListOf<String>()
        
        // 1. 内容相关性分析 (40%)
        val contentRelevance = analyzeContentRelevance(character, userMessage)
        // Each of the four parts lies in 0..1 and the weights sum to 1; for example, relevance
        // 0.8, balance 1.0, activity 0.6 and random 0.5 give 0.32 + 0.3 + 0.12 + 0.05 = 0.79.
        score += contentRelevance * 0.4
        if (contentRelevance > 0.6) reasons.add("对话题感兴趣")
        
        // 2. 发言频率平衡 (30%)
        val frequencyBalance = analyzeFrequencyBalance(character.id, recentMessages)
        score += frequencyBalance * 0.3
        // Balance only takes the steps 1.0, 0.8, 0.6, 0.4 and 0.2, so 1.0 and 0.8 mark quiet
        // members and 0.2 alone marks busy ones.
        if (frequencyBalance > 0.7) reasons.add("最近较少发言")
        else if (frequencyBalance < 0.3) reasons.add("最近发言较多")
        
        // 3. 角色活跃度 (20%)
        val activityLevel = analyzeCharacterActivity(character)
        score += activityLevel * 0.2
        if (activityLevel > 0.7) reasons.add("性格活跃")
        
        // 4. 随机因素 (10%)
        val randomFactor = kotlin.random.Random.nextDouble()
        score += randomFactor * 0.1
        
        // reason is an empty string when no threshold is crossed.
        return SpeakingIntention(
            characterId = character.id,
            characterName = character.name,
            score = score.coerceIn(0.0, 1.0),
            reason = reasons.joinToString("、")
        )
    }
    
    /**
     * 分析内容相关性
     * 
     * 策略：
     * 1. 角色名字被@ → 高相关
     * 2. 话题关键词匹配角色专长 → 高相关
     * 3. 问题类型匹配角色类型 → 高相关
     */
    private fun analyzeContentRelevance(character: Character, userMessage: String): Double {
        val messageLower = userMessage.lowercase()
        val roleLower = character.rolePrompt.lowercase()
        
        // Base 0.5 plus bonuses; for example, a name mention with 1 of 2 keywords found in the
        // role prompt gives 0.5 + 0.4 + 0.15 = 1.05, capped to 1.0.
        var relevance = 0.5 // 基础相关性
        
        // 1. 角色名字被提及
        if (messageLower.contains(character.name.lowercase())) {
            relevance += 0.4
        }
        
        // 2. 关键词匹配
        val keywords = extractKeywords(messageLower)
        // Keywords come from the lowercased user message and are matched as substrings of the
        // lowercased role prompt.
        val matchedKeywords = keywords.count { keyword ->
            roleLower.contains(keyword)
        }
        // The guard avoids a zero division when the message has no segment of two or more
        // characters.
        if (keywords.isNotEmpty()) {
            relevance += (matchedKeywords.toDouble() / keywords.size) * 0.3
        }
        
        // 3. 问题类型匹配
        when {
            // Only the first matching topic branch is checked, so a message mentioning both 游戏 and
            // 学习 is judged as a game message only.
            messageLower.contains("游戏") || messageLower.contains("玩") -> {
                if (roleLower.contains("游戏") || roleLower.contains("玩")) {
                    relevance += 0.2
                }
            }
            messageLower.contains("学习") || messageLower.contains("作业") -> {
                if (roleLower.contains("学习") || roleLower.contains("知识")) {
                    relevance += 0.2
                }
            }
            messageLower.contains("心情") || messageLower.contains("难过") || messageLower.contains("开心") -> {
                if (roleLower.contains("温柔") || roleLower.contains("关心") || roleLower.contains("安慰")) {
                    relevance += 0.2
                }
            }
        }
        
        return relevance.coerceIn(0.0, 1.0)
    }
    
    /**
     * 分析发言频率平衡
     * 
     * 如果最近某角色发言很少，给予更高的发言权重
     */
    private fun analyzeFrequencyBalance(
        characterId: String,
        recentMessages: List<Pair<String, String>>
    ): Double {
        // An empty history gives 0.8, which is below the 1.0 a silent member gets once others have
        // spoken.
        if (recentMessages.isEmpty()) return 0.8 // 还没有发言记录，高意愿
        
        // Only the last ten entries count; for example, 2 of 10 gives a frequency of 0.2, which
        // misses the < 0.2 step and lands on 0.6.
        val recent = recentMessages.takeLast(10) // 最近10条消息
        val characterCount = recent.count { it.first == characterId }
        val totalCount = recent.size
        val frequency = if (totalCount > 0) characterCount.toDouble() / totalCount else 0.0
        
        return when {
            frequency == 0.0 -> 1.0 // 从未发言，最高意愿
            frequency < 0.2 -> 0.8  // 很少发言，高意愿
            frequency < 0.4 -> 0.6  // 正常频率，中等意愿
            frequency < 0.6 -> 0.4  // 稍多，低意愿
            else -> 0.2             // 发言过多，很低意愿
        }
    }
    
    /**
     * 分析角色活跃度
     * 
     * 从角色设定中提取活跃度特征
     */
    private fun analyzeCharacterActivity(character: Character): Double {
        val roleLower = character.rolePrompt.lowercase()
        
        var activity = 0.5
        
        // 高活跃度特征
        val highActivityKeywords = listOf("活泼", "开朗", "热情", "外向", "话多", "爱说话", "积极")
        // Each distinct keyword present moves activity by 0.1, and repeats of one keyword count
        // once; for example, 活泼 and 开朗 together with 安静 give 0.5 + 0.2 - 0.1 = 0.6.
        activity += highActivityKeywords.count { roleLower.contains(it) } * 0.1
        
        // 低活跃度特征
        val lowActivityKeywords = listOf("安静", "内向", "沉默", "冷静", "寡言", "害羞")
        activity -= lowActivityKeywords.count { roleLower.contains(it) } * 0.1
        
        return activity.coerceIn(0.0, 1.0)
    }
    
    /**
     * 决定发言人数
     * 
     * 策略：
     * 1. 如果最高分明显领先（分差 > 0.3），只让该角色回复
     * 2. 如果多个角色分数都较高（> 0.7），允许多个角色回复
     * 3. 如果消息较长或是提问，允许更多角色回复
     */
    private fun decideSpeakerCount(
        userMessage: String,
        intentions: List<SpeakingIntention>
    ): Int {
        val messageLength = userMessage.length
        // A full-width or ASCII question mark, the particles 吗 or 呢, or a length over 50
        // characters marks the message as complex.
        val isComplex = messageLength > 50 || userMessage.contains("?") || userMessage.contains("？") ||
            userMessage.contains("吗") || userMessage.contains("呢")
        
        // 检查最高分和次高分的差距
        val topScore = intentions.firstOrNull()?.score ?: 0.0
        val secondScore = intentions.getOrNull(1)?.score ?: 0.0
        val scoreGap = topScore - secondScore
        
        // Branch order matters: a clear leader (0.9 against 0.5) gets a single reply even for a
        // question. The result is clamped to minAiResponses..maxAiResponses, and coerceIn throws
        // if min exceeds max.
        return when {
            // 有明确的最佳人选，只让他回复
            intentions.size == 1 || scoreGap > 0.3 -> 1
            
            // 提问或长消息，允许2个角色回复
            isComplex -> 2
            
            // 多个角色分数都很高，让他们都回复
            topScore > 0.7 && secondScore > 0.7 -> 2
            
            // 默认只让1个角色回复
            else -> 1
        }.coerceIn(config.minAiResponses, config.maxAiResponses)
    }
    
    /**
     * 提取关键词
     */
    private fun extractKeywords(text: String): List<String> {
        // 简单实现：按空格和标点分割
        return text
            .split(Regex("[\\s，。！？、；：,.!?;:]+"))
            .filter { it.length >= 2 } // 只保留2字及以上的词
            .take(10) // 最多10个关键词
    }
    
    /**
     * 生成群聊环境提示词
     * 
     * 告诉AI角色群聊的环境和规则
     */
    fun generateGroupChatPrompt(
        groupName: String,
        allMembers: List<Character>,
        currentCharacter: Character
    ): String {
        // Members are excluded by id, not by name, so a namesake of the current character is still
        // listed.
        val otherMembers = allMembers.filter { it.id != currentCharacter.id }
        
        // The template lines start at column zero, so trimIndent only drops the leading and
        // trailing blank lines; with no other members, the list line is empty.
        return """
【群聊环境说明】
你现在在一个名为"$groupName"的群聊中，除了用户之外，还有以下成员：
${otherMembers.joinToString("\n") { "- ${it.name}：${extractBriefIntro(it.rolePrompt)}" }}

【群聊互动规则】
1. 你是 ${currentCharacter.name}，保持你的角色设定和性格
2. 你可以与其他AI角色互动，但要自然，不要刻意
3. 回复要简洁，避免过长（群聊节奏较快）
4. 可以适当@其他成员，但不要过度
5. 如果话题与你无关，可以简短回应或不回应
6. 保持群聊氛围活跃但不吵闹

【当前情况】
用户刚刚发了一条消息，你被选中来回复。请根据消息内容和群聊氛围，给出自然、符合你性格的回复。
""".trimIndent()
    }
    
    /**
     * Falls back to the whole prompt only when it has no non-blank line.
     */
    private fun extractBriefIntro(rolePrompt: String): String {
        // 优先取包含“性格”或“简介”的行，否则取第一个非空行，截取前50个字符作为简介
        val intro = rolePrompt.lines()
            .firstOrNull { it.contains("性格") || it.contains("简介") }
            ?: rolePrompt.lines().firstOrNull { it.trim().isNotEmpty() }
            ?: rolePrompt
        // A line longer than 50 characters is cut to 50 and marked with "...", so a 60-character
        // line becomes its first 50 characters plus the ellipsis.
        return intro.take(50) + if (intro.length > 50) "..." else ""
    }
}
