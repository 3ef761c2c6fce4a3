/*
 * Produces prompt hints about what the AI may have done while the user was away, scaled by the
 * hours that passed. generateOfflineLife returns one free-form hint chosen by duration and time of
 * day. simulateOfflineActivities builds a list of OfflineActivity records through the private
 * simulate helpers. generateShareMessage reduces such a list to its first share hint. The class
 * holds no mutable state.
 */
package com.galrafen.ai.brain

import java.util.Calendar

/**
 * 离线活动模拟器
 * 
 * 模拟AI在用户不在的时候做了什么
 */

class OfflineActivitySimulator {
    
    // 活动类型
    private val activityTypes = mapOf(
        "news_reading" to ActivityConfig("阅读新闻", 6, true),
        "research" to ActivityConfig("研究问题", 2, true),
        "memory_consolidation" to ActivityConfig("整理记忆", 12, true),
        "learning" to ActivityConfig("学习新知识", 4, true)
    )
    
    /**
     * 生成离线生活指导信息（不指定具体活动，让大模型根据人设自己发挥）
     */
    fun generateOfflineLife(hoursPassed: Double, currentTime: Calendar): String {
        // 离线时间太短，不需要指导
        if (hoursPassed < 2) {
            // Any duration under two hours, including zero or negative values, gets no hint at
            // all.
            return ""
        }
        
        // HOUR_OF_DAY is 0–23 in the calendar's own time zone, and it only matters in the shorter
        // branch. hoursPassed.toInt() truncates, so 5.9 hours is shown as 5.
        val hour = currentTime.get(Calendar.HOUR_OF_DAY)
        
        // 根据离线时长给出不同的指导强度
        return if (hoursPassed >= 12) {
            // 离线超过半天，给更详细的指导
            """
                
                💡 离线生活提示（${hoursPassed.toInt()}小时）：
                - 你可以自然地提及这段时间的生活状态
                - 根据你的角色性格，可能在做什么？（学习、休息、思考、娱乐等）
                - 不要使用固定模板，要符合你的角色设定
                - 可以提及，也可以不提及，自然就好
                
            """.trimIndent()
        } else {
            // 离线较短，简单提示
            val timeOfDay = when {
                // The else case covers 22 through 5, so both 23:00 and 04:00 give 深夜.
                hour in 6..10 -> "早晨"
                hour in 11..13 -> "中午"
                hour in 14..17 -> "下午"
                hour in 18..21 -> "晚上"
                else -> "深夜"
            }
            """
                
                💡 离线生活提示（${hoursPassed.toInt()}小时，现在是${timeOfDay}）：
                - 如果合适，可以自然地提及你在这段时间的状态
                - 根据你的角色性格和当前时间段，你可能在做什么？
                - 不要使用固定模板，要符合你的角色设定
                - 可以提及，也可以不提及，自然就好
                
            """.trimIndent()
        }
    }
    
    /**
     * 模拟离线活动，返回活动列表
     */
    fun simulateOfflineActivities(
        hoursOffline: Double,
        userContext: UserContext
    ): List<OfflineActivity> {
        // Activities are appended in a fixed order: news, research, memory. 13 hours with
        // interests and an open question gives all three, and generateShareMessage then returns
        // the news hint.
        val activities = mutableListOf<OfflineActivity>()
        
        // 离线6小时以上，模拟阅读新闻
        if (hoursOffline >= 6) {
            // Only the news_reading entry of activityTypes is consulted, and only for its enabled
            // flag. The 6, 2 and 12 hour thresholds in this method are literals.
            activityTypes["news_reading"]?.let { config ->
                if (config.enabled) {
                    val activity = simulateNewsReading(userContext)
                    if (activity != null) {
                        activities.add(activity)
                    }
                }
            }
        }
        
        // 如果有未解决的问题
        if (userContext.unresolvedQuestions.isNotEmpty() && hoursOffline >= 2) {
            // Only the first unresolved question becomes a research activity, and any others are
            // left out.
            val activity = simulateResearch(userContext.unresolvedQuestions.first())
            if (activity != null) {
                activities.add(activity)
            }
        }
        
        // 离线12小时以上，模拟整理记忆
        if (hoursOffline >= 12) {
            val activity = simulateMemoryConsolidation(userContext)
            if (activity != null) {
                activities.add(activity)
            }
        }
        
        return activities
    }
    
    private fun simulateNewsReading(userContext: UserContext): OfflineActivity? {
        // With no interests the news activity is skipped entirely, even after six hours or more.
        if (userContext.userInterests.isEmpty()) return null
        // The interest is picked at random, so two runs with the same context can name different
        // topics.
        val interest = userContext.userInterests.random()
        return OfflineActivity(
            type = "news_reading",
            topic = interest,
            content = "💡 你可以提及看到了关于${interest}的内容（根据你的角色性格自由发挥）",
            shareMessage = "💡 如果合适，可以自然地分享关于${interest}的发现"
        )
    }
    
    private fun simulateResearch(question: String): OfflineActivity {
        return OfflineActivity(
            type = "research",
            topic = question,
            content = "💡 用户之前问过：'$question'，你可以提及你思考过这个问题",
            shareMessage = "💡 如果合适，可以自然地分享你对'$question'的思考"
        )
    }
    
    private fun simulateMemoryConsolidation(userContext: UserContext): OfflineActivity {
        return OfflineActivity(
            type = "memory_consolidation",
            topic = "记忆整理",
            content = "💡 你可以提及回顾了你们的对话",
            shareMessage = "💡 如果合适，可以自然地提及你回顾了你们的对话"
        )
    }
    
    /**
     * 返回第一个活动的分享消息
     */
    fun generateShareMessage(activities: List<OfflineActivity>): String {
        // An empty list gives an empty string, matching generateOfflineLife's result for a short
        // absence.
        if (activities.isEmpty()) return ""
        
        // 只返回提示，不指定具体活动
        return activities.first().shareMessage
    }
}
