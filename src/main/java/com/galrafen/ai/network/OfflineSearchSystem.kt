/*
 * Queues web searches to run while the user is away and turns their results into one chat message
 * to share later. Tasks enter through addSearchTask, either directly or via
 * extractSearchTasksFromConversation, and the queue is kept sorted by priority.
 * performOfflineSearch then drains tasks from the front through WebSearchSystem, and
 * generateShareMessage formats whatever results come back. searchQueue is the only shared state,
 * and it is a plain mutable list.
 */
package com.galrafen.ai.network

/**
 * 离线生活填充系统
 * 在用户不在线时，帮助AI填补生活内容
 */
class OfflineSearchSystem(
    private val webSearchSystem: WebSearchSystem
) {
    // 等待执行的搜索任务
    private val searchQueue = mutableListOf<SearchTask>()

    /**
     * 添加离线填充任务
     */
    fun addSearchTask(
        query: String,
        type: WebSearchSystem.SearchType,
        reason: String,
        priority: Int = 5 // 数值越大越优先
    ) {
        searchQueue.add(SearchTask(query, type, reason, priority))
        // 优先级排序
        if (searchQueue.size > 1) {
            // sortByDescending is stable, so tasks with equal priority keep their insertion order;
            // priorities 5, 8, 5 end up as 8, then the two 5s in the order they were added.
            searchQueue.sortByDescending { it.priority }
        }
    }

    /**
     * 从对话上下文中提取需要填充的内容
     */
    fun extractSearchTasksFromConversation(
        userMessage: String,
        aiResponse: String,
        characterInterests: List<String> = emptyList()
    ) {
        // 根据角色兴趣概率性添加搜索任务
        characterInterests.forEach { interest ->
            if (Math.random() < 0.1) { // 10%概率
                // Each interest is rolled independently, so four interests add 0.4 tasks on
                // average.
                addSearchTask(
                    interest,
                    WebSearchSystem.SearchType.INTEREST,
                    "根据角色兴趣搜索：$interest（用于离线生活分享）",
                    5
                )
            }
        }
    }

    /**
     * 执行待处理的填充任务
     */
    suspend fun performOfflineSearch(maxTasks: Int = 3): List<WebSearchSystem.SearchResult> {
        val results = mutableListOf<WebSearchSystem.SearchResult>()
        // take copies the head of the queue, so removing tasks inside the loop does not disturb
        // iteration; maxTasks 0 runs nothing, and a negative value makes take throw.
        val tasksToExecute = searchQueue.take(maxTasks)

        tasksToExecute.forEach { task ->
            val result = when (task.type) {
                WebSearchSystem.SearchType.WEATHER -> webSearchSystem.searchWeather(task.query)
                else -> webSearchSystem.search(task.query, task.type)
            }

            // A null result is dropped, but its task is still removed, so a failed search is not
            // retried.
            result?.let { results.add(it) }

            // 从队列中移除已执行的任务
            searchQueue.remove(task)
        }

        return results
    }

    /**
     * 将离线填充结果转换为消息文本
     */
    fun generateShareMessage(results: List<WebSearchSystem.SearchResult>): String {
        // With no results, an empty string is returned rather than the header alone.
        if (results.isEmpty()) return ""

        val message = StringBuilder()
        message.append("💡 我离线的时候查了一些东西，想和你分享：\n\n")

        results.forEachIndexed { index, result ->
            if (index > 0) message.append("\n\n")

            when (result.type) {
                WebSearchSystem.SearchType.WEATHER -> {
                    message.append("🌤️ 天气信息：\n")
                }
                WebSearchSystem.SearchType.KNOWLEDGE -> {
                    message.append("📚 关于「${result.query}」：\n")
                }
                WebSearchSystem.SearchType.INTEREST -> {
                    message.append("✨ 我搜了一下「${result.query}」：\n")
                }
                else -> {
                    message.append("🔍 搜索结果：\n")
                }
            }

            // A summary of 450 characters becomes its first 300 plus "..."; one of exactly 300
            // gets no ellipsis.
            message.append(result.summary.take(300))
            if (result.summary.length > 300) {
                message.append("...")
            }
        }

        return message.toString()
    }

    /**
     * 简单的关键词提取
     */
    private fun extractKeywords(text: String): List<String> {
        // 移除常见的疑问词和助词
        val keywords = mutableListOf<String>()

        // 简单的实体识别（中文）
        val chinesePattern = Regex("[\\u4e00-\\u9fff]{2,6}")
        // Matches are greedy runs of 2 to 6 CJK ideographs; a 7-character run yields one
        // 6-character match, and the leftover single character is not matched.
        val matches = chinesePattern.findAll(text)

        matches.forEach { match ->
            val word = match.value
            // Only exact matches of these words are skipped; a longer match that contains one is
            // kept.
            if (word !in setOf("什么", "怎么", "如何", "为什么", "哪里", "这个", "那个", "可以", "不是")) {
                keywords.add(word)
            }
        }

        // 返回最多3个关键词
        return keywords.take(3)
    }

    /**
     * 获取待执行任务数量
     */
    fun getPendingTaskCount(): Int = searchQueue.size

    /**
     * 清空搜索队列
     */
    fun clearQueue() {
        searchQueue.clear()
    }

    /**
     * 搜索任务数据类
     */
    data class SearchTask(
        val query: String,
        val type: WebSearchSystem.SearchType,
        val reason: String,
        val priority: Int = 5, // 数值越大越优先
        val timestamp: Long = System.currentTimeMillis()
    )
}
