package com.galrafen.ai.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * # 🌐 网络搜索系统
 * 
 * ## 📋 系统概述
 * WebSearchSystem 为 AI 提供搜索提示和实时天气信息。
 * 
 * ## 🔌 API接口说明
 * ### 1. 通用搜索
 * `search(query: String, type: SearchType)`
 * - 参数：搜索关键词、搜索类型
 * - 返回：提示 AI 使用自身知识回答的结果
 * 
 * ### 2. 天气搜索
 * `searchWeather(location: String, apiKey: String)`
 * - 参数：地点、和风天气API Key 或 API 主机地址（可选）
 * - 返回：实时天气信息、建议
 * - 限制：每天最多调用天气API 5次
 * 
 * ### 3. 搜索历史
 * `getSearchHistory(limit: Int)`
 * - 参数：返回条数限制
 * - 返回：最近的搜索记录
 * 
 * ## 🔧 触发机制
 * 消息包含天气相关关键词时触发天气搜索（见 shouldSearch）。
 * 
 * ## 🚨 错误处理
 * 失败时返回空结果，不影响AI基础功能。
 */
class WebSearchSystem {

    /**
     * 搜索结果封装类
     * 
     * @property query 查询关键词
     * @property type 搜索类型
     * @property results 结果列表
     * @property summary 生成的摘要
     * @property timestamp 搜索时间
     */
    data class SearchResult(
        val query: String,
        val type: SearchType,
        val results: List<SearchItem>,
        val summary: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * 搜索项封装类
     * 
     * 用途：
     * - 代表单个搜索结果
     * - 包含标题、描述、URL等信息
     * - 标记结果来源
     * 
     * 存储位置：
     * - SearchResult的results列表中
     * 
     * @property title 标题/问题
     * @property snippet 描述/答案摘要
     * @property url 链接（如有）
     * @property source 来源标识
     */
    data class SearchItem(
        val title: String,
        val snippet: String,
        val url: String = "",
        val source: String = ""
    )

    /**
     * 搜索类型枚举
     * 
     * 类型：
     * - GENERAL: 通用搜索
     * - WEATHER: 天气搜索（高频）
     * - NEWS: 新闻搜索
     * - KNOWLEDGE: 知识搜索（低频）
     * - INTEREST: 兴趣爱好搜索
     */
    enum class SearchType {
        GENERAL,    // 通用
        WEATHER,     // 天气（高频）
        NEWS,        // 新闻
        KNOWLEDGE,   // 知识（低频）
        INTEREST    // 兴趣爱好
    }

    /**
     * 当天已调用天气API的次数
     */
    private var weatherApiCallCount: Int = 0

    /**
     * 最后重置日期（格式：yyyy-MM-dd）
     */
    private var lastResetDate: String = ""

    /**
     * 搜索历史缓存
     *
     * 用途：
     * - 记录最近的搜索记录
     * - 用于调试和查询
     * - 最多保存100条，自动循环
     *
     * 存储：
     * - 内存（不持久化）
     *
     * 容量限制：
     * - 最大100条，自动删除旧记录
     */
    private val searchHistory = mutableListOf<SearchHistory>()

    /**
     * 检查天气查询次数是否在限制内
     *
     * 限制：每天最多5次
     *
     * @return true 表示允许查询，false 表示超过限制
     */
    private fun canCallWeatherApi(): Boolean {
        // The date follows the device's default time zone, so the quota resets at local midnight.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // 日期变更，重置计数
        if (today != lastResetDate) {
            weatherApiCallCount = 0
            lastResetDate = today
        }

        // The count is held in memory per instance and resets when the local date string changes;
        // at 5 or more recorded calls this returns false.
        return weatherApiCallCount < 5
    }

    /**
     * 增加天气查询次数
     */
    private fun recordWeatherApiCall() {
        weatherApiCallCount++
    }

    /**
     * 获取剩余天气查询次数
     */
    fun getRemainingWeatherApiCalls(): Int {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        if (today != lastResetDate) {
            // A new day reports the full 5 without resetting state; the reset itself happens only
            // in canCallWeatherApi.
            return 5
        }

        // Clamped at zero so callers never see a negative count.
        return maxOf(0, 5 - weatherApiCallCount)
    }
    
    /**
     * 执行搜索
     * 
     * 不进行网络请求，返回一段提示，让AI基于自己的知识回答，
     * 并记录搜索历史。
     * 
     * @param query 搜索关键词
     * @param type 搜索类型（默认通用）
     * @return 搜索结果，失败返回空
     */
    suspend fun search(
        query: String,
        type: SearchType = SearchType.GENERAL
    ): SearchResult? = withContext(Dispatchers.IO) {
        try {
            // 1. 记录搜索历史
            recordSearch(query, type, true)
            
            // 2. 返回提示，让AI基于自己的知识回答
            val searchPrompt = """
【搜索请求】
用户想了解：$query

💡 请使用你的知识库回答这个问题：
- 如果你知道，直接回答
- 如果不确定，说"我不太确定，但根据我的理解..."
- 如果完全不知道，诚实地说"这个我不太了解"

不要说"根据搜索结果"，要自然地回答。
                """.trimIndent()
            
            // The prompt is both the single item's snippet and the summary.
            SearchResult(
                query = query,
                type = type,
                results = listOf(SearchItem("AI知识库", searchPrompt, source = "AI Knowledge")),
                summary = searchPrompt
            )
        } catch (e: Exception) {
            e.printStackTrace()
            recordSearch(query, type, false)
            null
        }
    }
    
    /**
     * 搜索天气信息（和风天气API）
     *
     * ## 使用方法：
     * - 传入 API key，或包含 "qweatherapi.com" 的 API 主机地址
     * - 留空时返回提示，让AI自然地回答
     *
     * @param location 地点（如"北京"、"上海"）
     * @param apiKey 和风天气API密钥或API主机地址（可选）
     * @return 天气结果，包含实时数据
     */
    suspend fun searchWeather(
        location: String,
        apiKey: String = ""
    ): SearchResult? = withContext(Dispatchers.IO) {
        try {
            // 1. 如果没有配置 API key，返回提示
            if (apiKey.isEmpty()) {
                // No key means no request and no quota use; the prompt is recorded as a success.
                recordSearch("天气 $location", SearchType.WEATHER, true)

                val weatherPrompt = """
【天气查询】
用户想了解：${location}的天气

💡 由于没有配置天气API，请这样回答：
- "让我帮你查一下天气~"
- "不好意思，我现在查不到实时天气数据"
- "你可以在设置中配置和风天气API key，这样我就能查询实时天气了"
- 或者根据常识给出建议："这个季节${location}一般比较..."

保持自然，不要让用户感觉生硬。
                    """.trimIndent()

                return@withContext SearchResult(
                    query = "天气 $location",
                    type = SearchType.WEATHER,
                    results = listOf(SearchItem("${location}的天气", weatherPrompt, source = "提示")),
                    summary = weatherPrompt
                )
            }
            
            // 2. 检查天气查询次数限制（每天最多5次）
            if (!canCallWeatherApi()) {
                // Recorded as a failure, yet a non-null prompt result is still returned.
                recordSearch("天气 $location", SearchType.WEATHER, false)

                val limitPrompt = """
【天气查询】
用户想了解：${location}的天气

💡 今天的天气API调用次数已用完（每天限制5次），请这样回答：
- "让我想想${location}的天气~"
- "不好意思，今天查天气的次数用完了"
- "根据这个季节，${location}一般..."
- 或者建议用户明天再问

保持自然，不要让用户感觉生硬。
                    """.trimIndent()

                return@withContext SearchResult(
                    query = "天气 $location",
                    type = SearchType.WEATHER,
                    results = listOf(SearchItem("${location}的天气", limitPrompt, source = "提示")),
                    summary = limitPrompt
                )
            }
            
            // 3. 调用和风天气 API
            val encodedLocation = URLEncoder.encode(location, "UTF-8")
            val weatherApiUrl: String
            val geoApiUrl: String
            
            // 根据 API 地址选择正确的端点
            if (apiKey.contains("qweatherapi.com")) {
                // apiKey 为 API 主机地址：直接拼接，不附加 key 参数
                geoApiUrl = "https://$apiKey/v2/city/lookup?location=$encodedLocation"
                // The location id is appended later; a host given in apiKey gets no key parameter
                // on either request.
                weatherApiUrl = "https://$apiKey/v7/weather/now?location="
            } else {
                // 默认主机：URL + Key 参数
                geoApiUrl = "https://geoapi.qweather.com/v2/city/lookup?location=$encodedLocation&key=$apiKey"
                weatherApiUrl = "https://devapi.qweather.com/v7/weather/now?location="
            }
            
            // 3.1 先获取城市 ID
            val locationUrl = URL(geoApiUrl)
            val locationConnection = locationUrl.openConnection() as HttpURLConnection
            locationConnection.requestMethod = "GET"
            // Each of the two requests may wait up to 10 seconds to connect and 10 seconds to
            // read.
            locationConnection.connectTimeout = 10000
            locationConnection.readTimeout = 10000
            
            // HttpURLConnection throws on an error status here, which the outer catch records as a
            // failure.
            val locationResponse = locationConnection.inputStream.bufferedReader().use { it.readText() }
            val locationJson = JSONObject(locationResponse)
            
            // 检查API返回
            if (locationJson.optString("code") != "200") {
                recordSearch("天气 $location", SearchType.WEATHER, false)
                return@withContext null
            }
            
            // Only the first lookup match is used; null arises only when the location array or its
            // first element is absent.
            val locationId = locationJson.optJSONArray("location")?.optJSONObject(0)?.optString("id")
            if (locationId == null) {
                return@withContext null
            }
            
            // 3.2 获取实时天气
            val finalWeatherUrl = if (apiKey.contains("qweatherapi.com")) {
                "$weatherApiUrl$locationId"
            } else {
                "$weatherApiUrl$locationId&key=$apiKey"
            }
            val weatherUrl = URL(finalWeatherUrl)
            val weatherConnection = weatherUrl.openConnection() as HttpURLConnection
            weatherConnection.requestMethod = "GET"
            weatherConnection.connectTimeout = 10000
            weatherConnection.readTimeout = 10000
            
            val weatherResponse = weatherConnection.inputStream.bufferedReader().use { it.readText() }
            val weatherJson = JSONObject(weatherResponse)
            
            // 3.3 解析天气数据
            if (weatherJson.optString("code") != "200") {
                recordSearch("天气 $location", SearchType.WEATHER, false)
                return@withContext null
            }
            
            // The also block runs on the null before it is returned, so a missing now object
            // records a failure and then returns null.
            val nowJson = weatherJson.optJSONObject("now") ?: return@withContext null.also {
                recordSearch("天气 $location", SearchType.WEATHER, false)
            }
            
            // 提取关键天气信息
            val temp = nowJson.optString("temp", "")
            val feelsLike = nowJson.optString("feelsLike", "")
            val text = nowJson.optString("text", "")
            val humidity = nowJson.optString("humidity", "")
            val windSpeed = nowJson.optString("windSpeed", "")
            // The text below shows remaining calls minus one because the counter is only increased
            // after it is built; with 2 calls used, remaining is 3 and the text shows 2.
            val windDir = nowJson.optString("windDir", "")
            
            // 4. 生成结构化天气信息
            val weatherInfo = """
【${location}实时天气】
当前温度：${temp}°C（体感${feelsLike}°C）
天气状况：$text
湿度：${humidity}%
风向风速：$windDir ${windSpeed}km/h

💡 你可以根据这个天气信息自然地回答用户，比如：
- 如果温度低，提醒多穿点
- 如果下雨，提醒带伞
- 如果天气好，可以建议出去走走

今天还可以查询天气${getRemainingWeatherApiCalls() - 1}次。
                """.trimIndent()
            
            // 5. 附加来源信息
            val results = listOf(
                SearchItem("${location}的天气", weatherInfo, source = "和风天气")
            )
            
            // 6. 记录搜索历史
            recordSearch("天气 $location", SearchType.WEATHER, true)
            // 增加天气查询计数
            recordWeatherApiCall()
            
            // 7. 返回结果
            SearchResult(
                query = "天气 $location",
                type = SearchType.WEATHER,
                results = results,
                summary = weatherInfo
            )
        } catch (e: Exception) {
            // Failures never reach recordWeatherApiCall, so only successful lookups use up the
            // daily quota.
            e.printStackTrace()
            recordSearch("天气 $location", SearchType.WEATHER, false)
            null
        }
    }
    
    /**
     * 生成摘要
     * 
     * 算法：取第一结果的前200字作为主摘要，
     * 附加2条关联结果的标题
     */
    private fun generateSummary(results: List<SearchItem>): String {
        if (results.isEmpty()) return ""
        
        val mainResult = results.first()
        val summary = StringBuilder()
        
        summary.append("【搜索结果】\n")
        summary.append("${mainResult.title}\n\n")
        // At most 200 characters are kept, and the ellipsis appears only when something was cut.
        summary.append(mainResult.snippet.take(200))
        if (mainResult.snippet.length > 200) {
            summary.append("...")
        }
        
        // 添加额外信息
        if (results.size > 1) {
            summary.append("\n\n相关信息：")
            // Adds at most two further titles after the first result.
            results.drop(1).take(2).forEach { item ->
                summary.append("\n• ${item.title}")
            }
        }
        
        return summary.toString()
    }
    
    /**
     * 记录搜索历史
     * 
     * 限制：最多保存100条，自动循环
     * 
     * @param query 搜索词
     * @param type 搜索类型
     * @param success 是否成功
     */
    private fun recordSearch(query: String, type: SearchType, success: Boolean) {
        searchHistory.add(SearchHistory(
            query = query,
            type = type,
            timestamp = System.currentTimeMillis(),
            success = success
        ))
        
        // 自动清理（最多保存100条）
        if (searchHistory.size > 100) {
            // Each add grows the list by one, so removing the oldest entry keeps it at the newest
            // 100.
            searchHistory.removeAt(0)
        }
    }
    
    /**
     * 获取搜索历史
     * 
     * @param limit 返回条数限制
     * @return 最近的搜索记录
     */
    fun getSearchHistory(limit: Int = 10): List<SearchHistory> {
        // Newest first; a limit above the size returns everything, and a negative limit makes
        // takeLast throw.
        return searchHistory.takeLast(limit).reversed()
    }
    
    /**
     * 搜索历史记录类
     * 
     * 存储位置：内存（不持久化）
     */
    data class SearchHistory(
        val query: String,
        val type: SearchType,
        val timestamp: Long,
        val success: Boolean
    )
    
    /**
     * 判断是否需要搜索
     * 
     * 触发关键词：
     * - 天气、温度、下雨、晴天、阴天、多少度 → 天气搜索
     * 
     * @param userMessage 用户消息
     * @return Pair<需要搜索, 搜索词>
     */
    fun shouldSearch(userMessage: String): Pair<Boolean, String?> {
        val weatherKeywords = listOf("天气", "温度", "下雨", "晴天", "阴天", "多少度")
        
        if (weatherKeywords.any { it in userMessage }) {
            // The location is the run of up to 10 characters before the keyword that holds no 的,
            // space or punctuation, so "对了，北京的天气" yields "北京". 下雨, 晴天 and 阴天 can trigger a
            // search but never match here.
            val locationPattern = Regex("([^的\\s\\p{P}]{2,10})(的)?(天气|温度|多少度)")
            val match = locationPattern.find(userMessage)
            if (match != null) {
                return Pair(true, match.groupValues[1])
            }
            // Reached when fewer than two such characters stand before the keyword, or only 下雨, 晴天
            // or 阴天 appear.
            return Pair(true, "当前位置")
        }
        
        return Pair(false, null)
    }
}
