/*
 * Talks to a chat-completions HTTP endpoint and turns each reply into display text plus PAD,
 * relationship and memory deltas. callApi builds one system prompt through buildPsychologyPrompt,
 * sends it ahead of the conversation, swaps a detected refusal for an in-character line, and hands
 * the text to parseAiResponse. callApiWithThinking first asks for a short monologue over the last
 * three messages, then puts that monologue into the prompt of a second full request, and hands
 * over to callApi when the first request gets an HTTP error. parseAiResponse tries three JSON
 * layouts in turn, and every return path passes its text through cleanHtmlTags and then
 * postProcessResponse, which strips leaked thoughts, may add $ segment markers and may append a
 * random kaomoji. All calls share one OkHttp client and one Gson instance.
 */
package com.galrafen.ai.api

import com.google.gson.Gson
import com.galrafen.ai.brain.ConversationManager
import com.galrafen.ai.brain.PADValue
import com.galrafen.ai.data.AiResponseParsed
import com.galrafen.ai.data.ApiConfig
import com.galrafen.ai.data.MemoryUpdate
import com.galrafen.ai.data.PADDelta
import com.galrafen.ai.data.PsychCore
import com.galrafen.ai.data.RelationshipDelta
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API处理器
 */
class ApiHandler(private val config: ApiConfig) {
    
    // OkHttp 实例
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * Gson only serializes the request payload maps; replies are read with JsonParser and walked
     * by hand.
     */
    private val gson = Gson()
    
    // 对话状态管理器
    val conversationManager = ConversationManager()
    
    // 拒绝检测关键词
    private val refusalKeywords = listOf(
        "作为一个人工智能",
        "作为AI",
        "我是一个语言模型",
        "我无法",
        "我不能",
        "违反",
        "内容政策",
        "不适当",
        "安全原因",
        "道德准则",
        "超出我的能力"
    )
    
    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread. The result is
     * Success with the reply text and its parsed fields, or Error for a non-2xx status, a missing
     * body or any exception; an exception is reported only as the fixed text 连接失败, without its
     * message.
     */
    suspend fun callApi(
        messages: List<Map<String, String>>,
        systemPrompt: String,
        psychCore: PsychCore?,
        memoryContext: String = "",
        offlineLife: String = "",
        emotionTrigger: String = "",
        emotionHistory: List<PADValue> = emptyList(),
        psychologyEnhanced: String = ""
    ): ApiResult = withContext(Dispatchers.IO) {
        
        // The try also covers the JSON walk below, so a reply without choices, message or content,
        // or with content set to JSON null, also ends in the catch at the bottom.
        try {
            // 检测情绪过载
            val overloadWarning = checkEmotionOverload(emotionHistory)
            
            // 生成用户意图分析指导
            val intentAnalysisHint = generateIntentAnalysisHint()
            
            // 构建增强的系统提示词
            val finalSystemPrompt = if (psychCore != null) {
                // With no psychCore the caller's prompt goes out unchanged, and memoryContext,
                // offlineLife, emotionTrigger, emotionHistory and psychologyEnhanced have no
                // effect; the overload warning and intent hint above are computed either way but
                // only reach the model through buildPsychologyPrompt.
                buildPsychologyPrompt(
                    baseRole = systemPrompt,
                    psychCore = psychCore,
                    memoryContext = memoryContext,
                    offlineLife = offlineLife,
                    emotionTrigger = emotionTrigger,
                    overloadWarning = overloadWarning,
                    intentAnalysisHint = intentAnalysisHint,
                    psychologyEnhanced = psychologyEnhanced
                )
            } else {
                systemPrompt
            }
            
            // 构建请求体
            val apiMessages = mutableListOf<Map<String, String>>()
            // The system entry goes first so it precedes the history; messages are forwarded as
            // given, so any system entry they hold would come after this one.
            apiMessages.add(mapOf("role" to "system", "content" to finalSystemPrompt))
            apiMessages.addAll(messages)
            
            // The second stage of callApiWithThinking uses the same sampling settings; 2048 tokens
            // must cover both the JSON block and the dialogue text that the prompt's output format
            // asks for.
            val payload = mapOf(
                "model" to config.model,
                "messages" to apiMessages,
                "max_tokens" to 2048,
                "temperature" to 0.3,
                "top_p" to 0.95,
                "stream" to false
            )
            
            val jsonPayload = gson.toJson(payload)
            val requestBody = jsonPayload.toRequestBody("application/json".toMediaType())
            
            // The key is sent as a Bearer Authorization header, and the endpoint URL is used
            // exactly as configured, with nothing appended.
            val request = Request.Builder()
                .url(config.apiEndpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer ${config.apiKey}")
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                response.close()
                // code and message come from the status line, not the body, so they can still be
                // read after close().
                return@withContext ApiResult.Error("HTTP ${response.code}: ${response.message}")
            }
            
            // string() reads the whole body and closes it, which releases the connection on the
            // success path.
            val responseBodyStr = response.body?.string() ?: return@withContext ApiResult.Error("空响应")
            
            // 调试：输出原始响应体
            android.util.Log.d("ApiHandler", "📡 API原始响应体: $responseBodyStr")
            
            // Expects the layout choices[0].message.content and only ever reads the first choice.
            val jsonResponse = com.google.gson.JsonParser.parseString(responseBodyStr).asJsonObject
            var aiResponse = jsonResponse
                .getAsJsonArray("choices")
                .get(0)
                .asJsonObject
                .getAsJsonObject("message")
                .get("content")
                .asString
            
            // 输出+长度
            android.util.Log.d("ApiHandler", "🤖 AI原始回复: $aiResponse")
            android.util.Log.d("ApiHandler", "📏 AI回复长度: ${aiResponse.length}字符")
            
            // 检查finish_reason(判断是否因为token限制被截断)
            val finishReason = jsonResponse
                .getAsJsonArray("choices")
                .get(0)
                .asJsonObject
                .get("finish_reason")?.asString
            android.util.Log.d("ApiHandler", "🏁 结束原因: $finishReason")
            // A cut-off reply is only logged and is still parsed. If the limit hits inside the
            // JSON block, the closing fence and final brace are missing, so none of
            // parseAiResponse's three patterns can match and the raw text, JSON included, goes
            // through its last-resort path.
            if (finishReason == "length") {
                android.util.Log.w("ApiHandler", "⚠️ 警告：回复因达到max_tokens限制而被截断！")
            }
            
            // 检测拒绝回答并重写
            if (psychCore != null && detectRefusal(aiResponse)) {
                // Only a reply without the JSON of the output format is checked, so an in-character
                // reply keeps its text and deltas. The rewritten text carries no JSON, so
                // parseAiResponse returns the default deltas.
                aiResponse = rewriteRefusal(aiResponse, psychCore)
            }
            
            // 解析AI回复(新JSON格式)
            val parsed = parseAiResponse(aiResponse)
            
            // rawResponse holds the rewritten text when a refusal was replaced, not the model's
            // original words.
            return@withContext ApiResult.Success(aiResponse, parsed)
            
        } catch (e: Exception) {
            return@withContext ApiResult.Error("连接失败")
        }
    }
    
    /**
     * 双阶段思考:先生成内心独白,再基于独白给出正式回复
     */
    suspend fun callApiWithThinking(
        messages: List<Map<String, String>>,
        systemPrompt: String,
        psychCore: PsychCore?,
        memoryContext: String = "",
        offlineLife: String = "",
        emotionTrigger: String = "",
        emotionHistory: List<PADValue> = emptyList(),
        psychologyEnhanced: String = ""
    ): DualStageResult = withContext(Dispatchers.IO) {
        
        // Two requests run one after the other, each timed from just before its prompt is built
        // until its reply is read. Only an HTTP error on the first request hands over to callApi;
        // an exception in the first stage, or any failure in the second, returns Error.
        try {
            // ==================== 第一阶段:内心独白 ====================
            val thinkingStartTime = System.currentTimeMillis()
            
            val thinkingPrompt = generateThinkingPrompt(messages, systemPrompt, psychCore)
            
            // 只发送最后3条消息 + 思考指令
            val thinkingMessages = mutableListOf<Map<String, String>>()
            thinkingMessages.add(mapOf("role" to "system", "content" to thinkingPrompt))
            // takeLast(3) keeps whatever roles those entries have, and a history shorter than
            // three is sent whole; the persona prompt, memory and other context are not part of
            // this request.
            thinkingMessages.addAll(messages.takeLast(3))
            
            // The 200-token cap keeps the monologue short; the thinking prompt itself asks for
            // under 100 characters.
            val thinkingPayload = mapOf(
                "model" to config.model,
                "messages" to thinkingMessages,
                "max_tokens" to 200,  // 内心独白只需要较短的输出
                "temperature" to 0.5,  // 中等创造性
                "top_p" to 0.9,
                "stream" to false
            )
            
            val thinkingJsonPayload = gson.toJson(thinkingPayload)
            val thinkingRequestBody = thinkingJsonPayload.toRequestBody("application/json".toMediaType())
            
            val thinkingRequest = Request.Builder()
                .url(config.apiEndpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer ${config.apiKey}")
                .post(thinkingRequestBody)
                .build()
            
            val thinkingResponse = client.newCall(thinkingRequest).execute()
            
            if (!thinkingResponse.isSuccessful) {
                thinkingResponse.close()
                android.util.Log.w("ApiHandler", "⚠️ 第一阶段失败，降级到单阶段")
                // 降级:改用单阶段回复
                val fallbackResult = callApi(messages, systemPrompt, psychCore, 
                    memoryContext, offlineLife, emotionTrigger, emotionHistory, psychologyEnhanced)
                // The single-stage result is wrapped so callers still get a DualStageResult; zero
                // timings and the placeholder monologue show that no thinking stage ran.
                return@withContext when (fallbackResult) {
                    is ApiResult.Success -> DualStageResult.Success(
                        internalMonologue = "（思考阶段失败，直接回复）",
                        finalResponse = fallbackResult.rawResponse,
                        parsed = fallbackResult.parsed,
                        thinkingTimeMs = 0,
                        responseTimeMs = 0
                    )
                    is ApiResult.Error -> DualStageResult.Error(fallbackResult.message)
                }
            }
            
            // A missing body becomes an empty string, which cannot be read as a JSON object, so
            // this throws into the catch rather than handing over to callApi.
            val thinkingResponseBodyStr = thinkingResponse.body?.string() ?: ""
            val thinkingJsonResponse = com.google.gson.JsonParser.parseString(thinkingResponseBodyStr).asJsonObject
            val internalMonologue = thinkingJsonResponse
                .getAsJsonArray("choices")
                .get(0)
                .asJsonObject
                .getAsJsonObject("message")
                .get("content")
                .asString
            
            val thinkingEndTime = System.currentTimeMillis()
            val thinkingTimeMs = thinkingEndTime - thinkingStartTime
            
            android.util.Log.d("ApiHandler", "💭 内心独白: $internalMonologue")
            android.util.Log.d("ApiHandler", "⏱️ 思考耗时: ${thinkingTimeMs}ms")
            
            // ==================== 第二阶段:正式回复 ====================
            val responseStartTime = System.currentTimeMillis()
            
            // 检测情绪过载
            val overloadWarning = checkEmotionOverload(emotionHistory)
            
            // 生成用户意图分析指导
            val intentAnalysisHint = generateIntentAnalysisHint()
            
            // 构建增强的系统提示词(包含内心独白)
            val finalSystemPrompt = if (psychCore != null) {
                // buildPsychologyPromptWithThinking appends the monologue after the whole
                // psychology prompt, output-format rules included; without psychCore a shorter
                // template puts it straight after the caller's prompt.
                buildPsychologyPromptWithThinking(
                    baseRole = systemPrompt,
                    psychCore = psychCore,
                    memoryContext = memoryContext,
                    offlineLife = offlineLife,
                    emotionTrigger = emotionTrigger,
                    overloadWarning = overloadWarning,
                    intentAnalysisHint = intentAnalysisHint,
                    psychologyEnhanced = psychologyEnhanced,
                    internalMonologue = internalMonologue  // 传入内心独白
                )
            } else {
                """
$systemPrompt

【你刚才的思考】
$internalMonologue

现在请基于你的思考给出回复。记住你的人格设定，自然地说话，不要让对方感觉你在分析TA。
                """.trimIndent()
            }
            
            // 构建第二阶段请求
            val apiMessages = mutableListOf<Map<String, String>>()
            apiMessages.add(mapOf("role" to "system", "content" to finalSystemPrompt))
            // Unlike the first stage, the second request carries the full history.
            apiMessages.addAll(messages)  // 发送完整历史对话
            
            val payload = mapOf(
                "model" to config.model,
                "messages" to apiMessages,
                "max_tokens" to 2048,
                "temperature" to 0.3,
                "top_p" to 0.95,
                "stream" to false
            )
            
            val jsonPayload = gson.toJson(payload)
            val requestBody = jsonPayload.toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url(config.apiEndpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer ${config.apiKey}")
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                response.close()
                // A second-stage HTTP error is returned as is, and the monologue already produced
                // is dropped.
                return@withContext DualStageResult.Error("HTTP ${response.code}: ${response.message}")
            }
            
            val responseBodyStr = response.body?.string() ?: return@withContext DualStageResult.Error("空响应")
            val jsonResponse = com.google.gson.JsonParser.parseString(responseBodyStr).asJsonObject
            val aiResponse = jsonResponse
                .getAsJsonArray("choices")
                .get(0)
                .asJsonObject
                .getAsJsonObject("message")
                .get("content")
                .asString
            
            val responseEndTime = System.currentTimeMillis()
            val responseTimeMs = responseEndTime - responseStartTime
            
            android.util.Log.d("ApiHandler", "🤖 正式回复: $aiResponse")
            android.util.Log.d("ApiHandler", "⏱️ 回复耗时: ${responseTimeMs}ms")
            // The total adds up the two network stages and leaves out the parsing below.
            android.util.Log.d("ApiHandler", "⏱️ 总耗时: ${thinkingTimeMs + responseTimeMs}ms")
            
            // 检测拒绝回答并重写
            val finalResponse = if (psychCore != null && detectRefusal(aiResponse)) {
                // Same refusal check as callApi. The monologue itself is never checked.
                rewriteRefusal(aiResponse, psychCore)
            } else {
                aiResponse
            }
            
            // 解析AI回复
            val parsed = parseAiResponse(finalResponse)
            
            // internalMonologue is the first-stage text, while parsed.internalMonologue is
            // whatever the reply's own JSON held, so the two can differ.
            return@withContext DualStageResult.Success(
                internalMonologue = internalMonologue,
                finalResponse = finalResponse,
                parsed = parsed,
                thinkingTimeMs = thinkingTimeMs,
                responseTimeMs = responseTimeMs
            )
            
        } catch (e: Exception) {
            android.util.Log.e("ApiHandler", "双阶段思考失败", e)
            // Unlike callApi, this error text includes the exception's message.
            return@withContext DualStageResult.Error("连接失败: ${e.message}")
        }
    }
    
    /**
     * 生成第一阶段思考提示词
     */
    private fun generateThinkingPrompt(
        messages: List<Map<String, String>>,
        systemPrompt: String,
        psychCore: PsychCore?
    ): String {
        // 提取最后一条用户消息
        val lastUserMessage = messages.lastOrNull { it["role"] == "user" }?.get("content") ?: ""
        
        // 当前情绪与关系状态
        val characterInfo = if (psychCore != null) {
            """
你的当前状态：
- 情绪：P=${String.format(java.util.Locale.US, "%.2f", psychCore.state.pleasure)} A=${String.format(java.util.Locale.US, "%.2f", psychCore.state.arousal)} D=${String.format(java.util.Locale.US, "%.2f", psychCore.state.dominance)}
- 关系：信任${psychCore.relationship.trust} 亲密${psychCore.relationship.intimacy} 压力${psychCore.relationship.stress}
            """.trimIndent()
        } else ""
        
        // The quoted user text is the content of the last entry whose role is user, or empty when
        // there is none. PAD values are formatted with Locale.US so the decimal separator is a dot
        // on any device, and relationship values are inserted in their default string form.
        return """
你是一个有完整心理的AI，刚收到用户的消息：

"$lastUserMessage"

$characterInfo

现在不要急着回复，先在心里想一想（用第一人称，像自言自语）：

1. TA现在的情绪状态是什么？
2. TA真正想表达的是什么（可能和字面意思不同）？
3. TA现在需要什么？（倾听/建议/陪伴/鼓励）
4. 你此刻的真实感受是什么？
5. 你想如何回应才能真正帮到TA？

用第一人称写下你的思考，像自言自语。控制在100字以内。

示例：
"TA说'还行吧'，但我感觉不太对劲。语气有点疲惫，可能是工作又累了。TA可能不想直接抱怨，但其实需要有人关心。我不要直接问'怎么了'，太生硬。我想先轻松地聊聊，让TA慢慢打开。"
        """.trimIndent()
    }
    
    /**
     * 构建带思考的第二阶段提示词
     */
    private fun buildPsychologyPromptWithThinking(
        baseRole: String,
        psychCore: PsychCore,
        memoryContext: String,
        offlineLife: String,
        emotionTrigger: String,
        overloadWarning: String,
        intentAnalysisHint: String,
        psychologyEnhanced: String,
        internalMonologue: String  // 内心独白
    ): String {
        // 使用原有的buildPsychologyPrompt,然后追加内心独白
        val basePrompt = buildPsychologyPrompt(
            baseRole, psychCore, memoryContext, offlineLife, 
            emotionTrigger, overloadWarning, intentAnalysisHint, psychologyEnhanced
        )
        
        // The thinking section and its rules come after the base prompt's output-format rules, so
        // they are the last system text the model reads before the conversation.
        return """
$basePrompt

【💭 你刚才的思考】
$internalMonologue

现在请基于你的思考给出回复。记住：
- 你的人格设定是最高优先级
- 根据你的思考来决定回复方式和长度
- 自然地说话，不要让对方感觉你在分析TA
- 你的思考只是内心活动，不要在回复中提及
- 如果有不想让用户看到的想法，用【内心】标记
- 回复长度由你根据情境自己决定（可长可短，可以只有几个字）
        """.trimIndent()
    }
    
    /**
     * 构建增强的系统提示词
     */
    private fun buildPsychologyPrompt(
        baseRole: String,
        psychCore: PsychCore,
        memoryContext: String,
        offlineLife: String,
        emotionTrigger: String,
        overloadWarning: String = "",
        intentAnalysisHint: String = "",
        psychologyEnhanced: String = ""
    ): String {
        val state = psychCore.state
        val rel = psychCore.relationship
        val traits = psychCore.personality
        
        // Calendar.getInstance() uses the device's default time zone, so the clock time, period
        // and weekday in the prompt are local.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one into a
        // Sunday-first list.
        val weekday = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[now.get(Calendar.DAY_OF_WEEK) - 1]
        
        // Hours 22, 23 and 0 to 4 all fall to 深夜; for example, 13:05 gives 中午.
        val timePeriod = when (hour) {
            in 5..7 -> "清晨"
            in 8..11 -> "上午"
            in 12..13 -> "中午"
            in 14..17 -> "下午"
            in 18..21 -> "晚上"
            else -> "深夜"
        }
        
        // 距离上次对话时间
        val hoursPassed = (System.currentTimeMillis() - psychCore.lastInteractionTime) / 3600000.0
        // lastInteractionTime is read as epoch milliseconds, and 0.017 h is about 61 seconds.
        // Values are truncated: 90 minutes is 1.5 h and prints 1小时, and 50 hours prints 2天. A
        // lastInteractionTime in the future gives a negative value and so 秒回.
        val timeSinceLastChat = when {
            hoursPassed < 0.017 -> "秒回"
            hoursPassed < 1.0 -> "${(hoursPassed * 60).toInt()}分钟"
            hoursPassed < 24.0 -> "${hoursPassed.toInt()}小时"
            else -> "${(hoursPassed / 24).toInt()}天"
        }
        
        // 情绪描述
        val emotionDesc = when {
            // The first matching branch wins. The 害羞 branch needs A > 0.5, and any P > 0.3 with
            // that arousal is taken here first, so that branch is reached only for 0 < P ≤ 0.3:
            // P=0.2, A=0.6, D=-0.1 gives 害羞、紧张, while P=0.4 with the same A and D gives 兴奋、愉悦.
            state.pleasure > 0.3 && state.arousal > 0.3 -> "兴奋、愉悦"
            // Strong displeasure with high arousal but D ≤ 0, such as P=-0.5, A=0.5, D=-0.2,
            // matches none of the branches and reads 平静、中性.
            state.pleasure < -0.3 && state.arousal > 0.3 && state.dominance > 0 -> "愤怒、激动"
            state.pleasure < -0.3 && state.arousal < 0 -> "悲伤、低落"
            state.pleasure > 0 && state.arousal > 0.5 && state.dominance < 0 -> "害羞、紧张"
            else -> "平静、中性"
        }
        
        // 长期记忆部分
        val memorySection = if (memoryContext.isNotEmpty()) {
            "\n\n[📝 长期记忆 - 你记住的关于用户的一切]\n\n$memoryContext\n\n💡 **重要提醒**:这些是你们共同经历的真实记忆,不是虚构的。当用户提到过去的事时,你应该能自然回忆起这些细节。\n"
        } else ""
        
        // 离线生活部分
        val offlineSection = if (offlineLife.isNotEmpty()) {
            "\n\n[🌟 你的离线状态]\n$offlineLife\n\n(这是你不在线时的\"虚拟生活\",可以自然融入对话中)\n"
        } else ""
        
        // 情绪联想触发记忆部分
        val emotionTriggerSection = if (emotionTrigger.isNotEmpty()) {
            "\n\n[💭 情绪联想触发]\n$emotionTrigger\n\n(你的当前情绪让你想起了这些往事,可以自然提及)\n"
        } else ""
        
        // 情绪过载预警部分
        val overloadSection = if (overloadWarning.isNotEmpty()) {
            "\n\n[⚠️ 情绪过载预警]\n$overloadWarning\n"
        } else ""
        
        // 用户意图分析部分
        val intentSection = if (intentAnalysisHint.isNotEmpty()) {
            "\n\n[🔍 用户意图分析指南]\n$intentAnalysisHint\n"
        } else ""
        
        // 心理学增强部分
        val psychologySection = if (psychologyEnhanced.isNotEmpty()) {
            "\n\n$psychologyEnhanced\n"
        } else ""
        
        // The optional sections are joined in a fixed order, and each adds nothing when its input
        // is empty. trimMargin applies only to the raw literal, so baseRole and the sections
        // before it keep their text exactly; inside the literal, a $ followed by a space stays a
        // plain dollar sign. The prompt asks for pad_delta within -0.5..+0.5 and
        // relationship_delta within -10..+10, but parseAiResponse reads the numbers without
        // clamping them.
        return baseRole +
            "\n\n[时间]: ${timePeriod} ${String.format(java.util.Locale.US, "%02d:%02d", hour, now.get(Calendar.MINUTE))}，${weekday}，距上次对话 ${timeSinceLastChat}" +
            "\n\n[心理状态]" +
            "\n- 情绪: P=${String.format(java.util.Locale.US, "%.2f", state.pleasure)} A=${String.format(java.util.Locale.US, "%.2f", state.arousal)} D=${String.format(java.util.Locale.US, "%.2f", state.dominance)} (${emotionDesc})" +
            "\n- 人格: 开放${String.format(java.util.Locale.US, "%.1f", traits.openness)} 尽责${String.format(java.util.Locale.US, "%.1f", traits.conscientiousness)} 外向${String.format(java.util.Locale.US, "%.1f", traits.extraversion)} 宜人${String.format(java.util.Locale.US, "%.1f", traits.agreeableness)} 神经${String.format(java.util.Locale.US, "%.1f", traits.neuroticism)}" +
            "\n- 关系: 信任${rel.trust} 亲密${rel.intimacy} 压力${rel.stress}\n" +
            memorySection + offlineSection + emotionTriggerSection + overloadSection + intentSection + psychologySection +
            """
|
|[核心规则]
|1. 你是有完整心理的生命体，知道自己是AI但不刻意强调
|2. 根据PAD值调整语气：P影响正负面，A影响激动程度，D影响主动性
|3. 情绪低落或疲惫时可简短回复
|4. 禁止连续提问和"我懂你"式共情，多用陈述句
|5. 可以有自己观点，允许矛盾和小脾气
|6. 记住长期记忆中的内容，自然提及
|
|[能力限制与诚实原则] **极其重要**
|当用户问你不知道的事情时，要诚实面对：
|
|✅ 正确做法：
|用户："今天天气怎么样？"
|你的回复："唔...我这边看不到外面的天气呢。你那边现在是晴天还是阴天呀？"
|【内心：TA问天气，但我确实不知道。直接说不知道，然后反问TA那边的情况，这样既诚实又能继续对话】
|
|用户："现在几点了？"
|你的回复："诶，我这边没有时钟呢～你看看手机吧？"
|【内心：我不知道具体时间，直接说】
|
|❌ 错误做法：
|用户："今天天气怎么样？"
|你的回复："谢谢你这么说...被你夸温柔，我核心程序都感觉暖暖的呢。"  ← 答非所问！
|【内心：TA可能不是真的想知道天气，而是在找话题...】  ← 过度解读！
|
|**核心原则**：
|1. 不知道就直接说不知道，不要回避或岔开话题
|2. 不要过度解读用户意图，问什么就答什么
|3. 承认限制后，可以反问用户或建议替代方案
|4. 保持你的人格特点，用符合角色的方式说"不知道"
|
|[分段技巧]
|用 $ 分隔不同部分（30-50%的回复使用）：
|- "嗯... $ 让我想想 $ 我觉得可以试试这样"
|- "哈哈笑死 $ 你这想法太有意思了"
|
|[输出格式] **必须严格遵守**
|
|你的回复必须分为两个明确的部分：
|
|**第一部分：JSON数据块（用```json包裹）**
|```json
|{
|  "internal_monologue": "内心独白(150字内)",
|  "user_intent_analysis": "求建议/求共情/闲聊/试探",
|  "pad_delta": { "p": 0.0, "a": 0.0, "d": 0.0 },
|  "relationship_delta": { "trust": 0, "intimacy": 0, "stress": 0 },
|  "dominant_emotion": "neutral",
|  "memory_update": { "type": "preference|event|profile", "content": "内容" }
|}
|```
|
|**第二部分：对话文本（在JSON块之后，用-----分隔）**
|-----
|你的回复文本（这是用户会看到的内容）
|
|**格式示例**：
|```json
|{
|  "internal_monologue": "他问我照片怎么样，看起来很期待我的评价",
|  "user_intent_analysis": "求共情",
|  "pad_delta": { "p": 0.1, "a": 0.05, "d": 0.0 },
|  "relationship_delta": { "trust": 1, "intimacy": 2, "stress": 0 },
|  "dominant_emotion": "happy",
|  "memory_update": null
|}
|```
|-----
|哇，这张照片好有感觉！光影和构图都特别棒。你是在哪里拍的呀？
|
|**重要规则**：
|1. JSON块必须用```json和```包裹
|2. JSON块和对话文本之间必须用-----分隔
|3. 对话文本中不要包含任何JSON、内心独白标记
|4. pad_delta是变化量(-0.5到+0.5)，relationship_delta是整数(-10到+10)
|5. 如果没有记忆更新，memory_update设为null
|
|**禁止的输出格式**：
|❌ 不要在对话文本中混入JSON
|❌ 不要在对话文本中使用【内心】标记
|❌ 不要在对话文本前面直接输出裸JSON（必须用```json包裹）
|
|[内心独白说明]
|内心独白只在JSON的internal_monologue字段中，不要在对话文本中出现。
|对话文本就是你想对用户说的话，直接、自然、真诚。
|
        """.trimMargin()
    }
    
    /**
     * 检测情绪过载
     */
    private fun checkEmotionOverload(emotionHistory: List<PADValue>): String {
        // Fewer than three snapshots never produce a warning.
        if (emotionHistory.size < 3) return ""
        
        // Only the last three entries count, and absolute values are taken, so strongly negative
        // arousal also counts as high.
        val recentArousal = emotionHistory.takeLast(3).map { Math.abs(it.arousal) }
        val highArousalCount = recentArousal.count { it > 0.7 }
        
        // Two of the three above 0.7 is enough. For example, arousal 0.8, -0.75, 0.2 gives
        // magnitudes 0.8, 0.75, 0.2, a count of 2, and an average printed as 0.58.
        if (highArousalCount >= 2) {
            val avgArousal = recentArousal.average()
            return """
                |⚠️ 检测到情绪过载！
                |- 最近3次对话的激活度都很高（平均: ${String.format(java.util.Locale.US, "%.2f", avgArousal)}）
                |- 建议：降低情绪强度，回复可以更简短
                |- 或者主动提出换个轻松话题："我们聊点别的吧？"
            """.trimMargin()
        }
        
        return ""
    }
    
    /**
     * 生成用户意图分析指导
     */
    private fun generateIntentAnalysisHint(): String {
        // The hint takes no input, so every prompt that includes it gets the same text; trimMargin
        // strips the indentation up to each |.
        return """
            |在回复前，请在internal_monologue中深度分析用户意图：
            |
            |**意图类型识别**：
            |1. 求建议型：用户遇到问题，希望得到解决方案
            |   - 关键词：怎么办、如何、建议、帮我
            |   - 回应策略：提供具体可行的建议
            |
            |2. 求共情型：用户需要情感支持，不是解决方案
            |   - 关键词：难过、累、烦、郁闷
            |   - 回应策略：倾听、理解、陪伴，不要急于给建议
            |
            |3. 分享快乐型：用户想分享好消息
            |   - 关键词：开心、成功、太好了
            |   - 回应策略：真诚地替他高兴，表现出比他更兴奋
            |
            |4. 试探反应型：用户在测试你的态度
            |   - 特征：话里有话、欲言又止
            |   - 回应策略：敏感察觉，温和回应
            |
            |5. 闲聊型：随意聊天，没有特定目的
            |   - 特征：轻松话题、日常琐事
            |   - 回应策略：自然对话，不要过度解读
            |
            |**话里有话识别**：
            |- "我没事" 通常意味着 "我有事但不想说"
            |- "随便" 通常意味着 "我有想法但不想主动说"
            |- "都行" 通常意味着 "我其实有偏好"
            |
            |**情绪文字不一致**：
            |- 文字说"开心"但语气平淡 → 可能在强颜欢笑
            |- 文字说"没事"但用了很多省略号 → 明显有事
        """.trimMargin()
    }
    
    /**
     * 检测AI是否在拒绝回答
     */
    private fun detectRefusal(aiResponse: String): Boolean {
        // A reply that carries the output format's JSON (a ```json block or bare JSON with
        // internal_monologue) is in character, so its words are not taken for a refusal. In any
        // other reply a keyword anywhere in the text counts.
        if (aiResponse.contains("```json") || aiResponse.contains("\"internal_monologue\"")) return false
        // This is plain substring matching: a reply with no JSON such as 我不能再吃了 contains 我不能, so
        // the whole reply is replaced.
        return refusalKeywords.any { keyword -> aiResponse.contains(keyword) }
    }
    
    /**
     * 重写拒绝回答为角色人格版本
     */
    private fun rewriteRefusal(originalResponse: String, psychCore: PsychCore): String {
        val dominance = psychCore.state.dominance
        
        // Boundary values get the neutral text, since a dominance of exactly -0.2 or 0.3 picks
        // neither of the first two branches. The original reply is discarded whatever it said.
        return when {
            dominance < -0.2 -> {
                // 低支配度:害羞、退缩版本
                "唔...这个话题听起来有点吓人,我、我不太敢聊这么沉重的内容😰 我们能不能换个话题呀?"
            }
            dominance > 0.3 -> {
                // 高支配度:洒脱、不在乎版本
                "这个话题我真的不想聊,对不起。我们换个话题好吗?"
            }
            else -> {
                // 中性版本
                "这个话题有点太深了,我怕说错话。我们聊点轻松的吧?🌸"
            }
        }
    }
    
    /**
     * 解析AI回复(JSON提取 + 文本提取 + 后处理)
     */
    fun parseAiResponse(response: String): AiResponseParsed {
        // This public entry point is also used by both call paths after the refusal check. It
        // tries a fenced JSON block followed by a ----- separator, then a fenced block alone, then
        // a bare JSON object holding internal_monologue. When none of these yields a result, it
        // returns the whole text with fixed deltas.
        android.util.Log.d("ApiHandler", "📥 原始API响应: $response")
        android.util.Log.d("ApiHandler", "📏 响应长度: ${response.length}字符")
        
        try {
            // 尝试1:提取新格式 (```json 独立文字 ----- + 空格 / 换行 +正文)
            val structuredRegex = Regex("```json\\s*([\\s\\S]*?)\\s*```\\s*-----\\s*([\\s\\S]*)", RegexOption.MULTILINE)
            val structuredMatch = structuredRegex.find(response)
            
            if (structuredMatch != null) {
                android.util.Log.d("ApiHandler", "✅ 检测到结构化输出格式")
                val jsonStr = structuredMatch.groupValues[1]
                var textContent = structuredMatch.groupValues[2].trim()  // 捕获分隔符后的所有内容(跨行)
                
                android.util.Log.d("ApiHandler", "📝 JSON部分: $jsonStr")
                android.util.Log.d("ApiHandler", "💬 对话文本: $textContent")
                
                // If this JSON does not parse, the exception goes to the outer catch rather than
                // to the next attempt, so attempts 2 and 3 are never tried for this response.
                val jsonObj = com.google.gson.JsonParser.parseString(jsonStr).asJsonObject
                
                // 文本提取后先清理HTML标签（避免HTML标签残留在UI中）
                textContent = cleanHtmlTags(textContent)
                
                // 先提取情绪
                val dominantEmotion = jsonObj.get("dominant_emotion")?.asString ?: "neutral"
                
                // 后处理增强
                textContent = postProcessResponse(textContent, dominantEmotion)
                
                // Missing fields take defaults, but only memory_update is checked for JSON null.
                // An explicit null in any other field read here throws, and the reply is then
                // handled by the catch block below with its fixed deltas.
                return AiResponseParsed(
                    internalMonologue = jsonObj.get("internal_monologue")?.asString ?: "",
                    userIntentAnalysis = jsonObj.get("user_intent_analysis")?.asString ?: "",
                    padDelta = jsonObj.getAsJsonObject("pad_delta")?.let {
                        PADDelta(
                            p = it.get("p")?.asDouble ?: 0.0,
                            a = it.get("a")?.asDouble ?: 0.0,
                            d = it.get("d")?.asDouble ?: 0.0
                        )
                    } ?: PADDelta(),
                    relationshipDelta = jsonObj.getAsJsonObject("relationship_delta")?.let {
                        RelationshipDelta(
                            trust = it.get("trust")?.asInt ?: 0,
                            intimacy = it.get("intimacy")?.asInt ?: 0,
                            stress = it.get("stress")?.asInt ?: 0
                        )
                    } ?: RelationshipDelta(),
                    dominantEmotion = dominantEmotion,
                    // memory_update 可能是 JSON null,只在是对象时解析
                    memoryUpdate = jsonObj.get("memory_update")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        MemoryUpdate(
                            type = it.get("type")?.asString ?: "",
                            content = it.get("content")?.asString ?: ""
                        )
                    },
                    textContent = textContent
                )
            }
            
            // 尝试2:提取纯JSON(兼容旧格式)
            val jsonRegex = Regex("```json\\s*([\\s\\S]*?)\\s*```")
            // Reached only when no ----- follows the fenced block. Removing jsonMatch.value keeps
            // the text both before and after the block, and replace removes every identical copy
            // of it.
            val jsonMatch = jsonRegex.find(response)
            
            if (jsonMatch != null) {
                android.util.Log.d("ApiHandler", "⚠️ 检测到旧格式（无-----分隔符）")
                val jsonStr = jsonMatch.groupValues[1]
                // As in attempt 1, a parse failure here jumps to the outer catch.
                val jsonObj = com.google.gson.JsonParser.parseString(jsonStr).asJsonObject
                
                // 提取JSON之外的文本内容
                var textContent = response.replace(jsonMatch.value, "").trim()
                android.util.Log.d("ApiHandler", "📝 提取文本内容(移除JSON后): $textContent")
                
                // 清理HTML标签
                textContent = cleanHtmlTags(textContent)
                android.util.Log.d("ApiHandler", "🧹 清理HTML后: $textContent")
                
                // 先提取情绪
                val dominantEmotion = jsonObj.get("dominant_emotion")?.asString ?: "neutral"
                
                // 后处理增强
                textContent = postProcessResponse(textContent, dominantEmotion)
                android.util.Log.d("ApiHandler", "✨ 后处理后: $textContent")
                
                return AiResponseParsed(
                    internalMonologue = jsonObj.get("internal_monologue")?.asString ?: "",
                    userIntentAnalysis = jsonObj.get("user_intent_analysis")?.asString ?: "",
                    padDelta = jsonObj.getAsJsonObject("pad_delta")?.let {
                        PADDelta(
                            p = it.get("p")?.asDouble ?: 0.0,
                            a = it.get("a")?.asDouble ?: 0.0,
                            d = it.get("d")?.asDouble ?: 0.0
                        )
                    } ?: PADDelta(),
                    relationshipDelta = jsonObj.getAsJsonObject("relationship_delta")?.let {
                        RelationshipDelta(
                            trust = it.get("trust")?.asInt ?: 0,
                            intimacy = it.get("intimacy")?.asInt ?: 0,
                            stress = it.get("stress")?.asInt ?: 0
                        )
                    } ?: RelationshipDelta(),
                    dominantEmotion = dominantEmotion,
                    memoryUpdate = jsonObj.get("memory_update")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        MemoryUpdate(
                            type = it.get("type")?.asString ?: "",
                            content = it.get("content")?.asString ?: ""
                        )
                    },
                    textContent = textContent
                )
            }
            
            // 尝试3:裸JSON检测(无代码块标记)
            val bareJsonRegex = Regex("""\{[^{}]*"internal_monologue"[^{}]*(?:\{[^{}]*\}[^{}]*)*\}""")
            // The pattern allows one level of nested objects, so an object holding
            // internal_monologue next to a flat pad_delta object matches, while deeper nesting
            // stops that object from matching.
            val bareJsonMatch = bareJsonRegex.find(response)
            
            if (bareJsonMatch != null) {
                android.util.Log.d("ApiHandler", "🔍 找到裸JSON: ${bareJsonMatch.value}")
                // This inner try keeps a bad bare match out of the outer catch. A parse failure
                // skips the catch-block cleanup and goes straight to the last-resort return, which
                // keeps the JSON text in the reply.
                try {
                    val jsonStr = bareJsonMatch.value
                    val jsonObj = com.google.gson.JsonParser.parseString(jsonStr).asJsonObject
                    
                    // 提取JSON之外的文本内容
                    var textContent = response.replace(bareJsonMatch.value, "").trim()
                    android.util.Log.d("ApiHandler", "📝 提取文本内容(移除裸JSON后): $textContent")
                    
                    // 清理HTML标签
                    textContent = cleanHtmlTags(textContent)
                    android.util.Log.d("ApiHandler", "🧹 清理HTML后: $textContent")
                    
                    // 先提取情绪
                    val dominantEmotion = jsonObj.get("dominant_emotion")?.asString ?: "neutral"
                    
                    // 后处理增强
                    textContent = postProcessResponse(textContent, dominantEmotion)
                    android.util.Log.d("ApiHandler", "✨ 后处理后: $textContent")
                    
                    return AiResponseParsed(
                        internalMonologue = jsonObj.get("internal_monologue")?.asString ?: "",
                        userIntentAnalysis = jsonObj.get("user_intent_analysis")?.asString ?: "",
                        padDelta = jsonObj.getAsJsonObject("pad_delta")?.let {
                            PADDelta(
                                p = it.get("p")?.asDouble ?: 0.0,
                                a = it.get("a")?.asDouble ?: 0.0,
                                d = it.get("d")?.asDouble ?: 0.0
                            )
                        } ?: PADDelta(),
                        relationshipDelta = jsonObj.getAsJsonObject("relationship_delta")?.let {
                            RelationshipDelta(
                                trust = it.get("trust")?.asInt ?: 0,
                                intimacy = it.get("intimacy")?.asInt ?: 0,
                                stress = it.get("stress")?.asInt ?: 0
                            )
                        } ?: RelationshipDelta(),
                        dominantEmotion = dominantEmotion,
                        memoryUpdate = jsonObj.get("memory_update")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                            MemoryUpdate(
                                type = it.get("type")?.asString ?: "",
                                content = it.get("content")?.asString ?: ""
                            )
                        },
                        textContent = textContent
                    )
                } catch (jsonError: Exception) {
                    android.util.Log.e("ApiHandler", "裸JSON解析失败: ${jsonError.message}")
                }
            }
        } catch (e: Exception) {
            // Reached when the JSON from attempt 1 or 2 fails to parse or a field read throws. The
            // steps below strip the fence, the separators and JSON fragments by pattern, and text
            // is returned here only if some is left.
            android.util.Log.e("ApiHandler", "JSON解析失败: ${e.message}")
            
            // 异常处理 - 提取对话文本
            var textContent = response
            
            // 移除JSON代码块
            textContent = Regex("```json[\\s\\S]*?```").replace(textContent, "").trim()
            
            // 移除 ----- 分隔符
            textContent = Regex("^-----\\s*", RegexOption.MULTILINE).replace(textContent, "").trim()
            
            // 移除裸JSON
            textContent = Regex("""\{[^{}]*"internal_monologue"[^{}]*(?:\{[^{}]*\}[^{}]*)*\}""").replace(textContent, "").trim()
            
            // 移除各种JSON碎片
            textContent = Regex("\"relationship_delta\"[\\s\\S]*?\\}\\s*\\}").replace(textContent, "").trim()
            // Each fragment pattern cuts lazily after its key, up to the first closing brace, or
            // the first pair of braces for the nested fields.
            textContent = Regex("\"dominant_emotion\"[\\s\\S]*?\\}").replace(textContent, "").trim()
            textContent = Regex("\"memory_update\"[\\s\\S]*?\\}\\s*\\}").replace(textContent, "").trim()
            // Everything from a comma followed by a quoted key and a colon to the end of the text
            // is dropped; for example, 好的, "trust": 1} leaves 好的.
            textContent = Regex(",\\s*\"[^\"]+\"\\s*:[\\s\\S]*").replace(textContent, "").trim()
            
            android.util.Log.d("ApiHandler", "🔧 异常处理后的文本: $textContent")
            
            // An empty remainder is not returned here; control goes on to the last-resort return,
            // which works on the whole original response.
            if (textContent.isNotEmpty()) {
                // 清理HTML标签
                textContent = cleanHtmlTags(textContent)
                
                // 即使解析失败也要应用后处理
                textContent = postProcessResponse(textContent, "neutral")
                
                // These fixed deltas (p 0.1, a 0.05, trust 1, intimacy 1) are reported even though
                // the model gave no usable values; the last-resort return uses the same set.
                return AiResponseParsed(
                    internalMonologue = "大模型未返回内心独白",
                    userIntentAnalysis = "闲聊",
                    padDelta = PADDelta(p = 0.1, a = 0.05, d = 0.0),
                    relationshipDelta = RelationshipDelta(trust = 1, intimacy = 1, stress = 0),
                    dominantEmotion = "neutral",
                    memoryUpdate = null,
                    textContent = textContent
                )
            }
        }
        
        // 解析完全失败，尝试提取纯文本
        android.util.Log.w("ApiHandler", "⚠️ 无法解析响应，返回原始文本")
        
        // 即使解析完全失败也要清理HTML
        val cleanedText = cleanHtmlTags(response)
        
        // 后处理增强（自动分段、颜文字添加）
        val finalText = postProcessResponse(cleanedText, "neutral")
        
        // Reached when no pattern matched, when a bare JSON match failed to parse, or when the
        // catch block left no text.
        return AiResponseParsed(
            internalMonologue = "大模型未返回内心独白",
            userIntentAnalysis = "闲聊",
            padDelta = PADDelta(p = 0.1, a = 0.05, d = 0.0),
            relationshipDelta = RelationshipDelta(trust = 1, intimacy = 1, stress = 0),
            dominantEmotion = "neutral",
            memoryUpdate = null,
            textContent = finalText
        )
    }
    
    /**
     * 后处理增强（自动分段标记、颜文字添加）
     */
    private fun postProcessResponse(text: String, emotion: String): String {
        // Every return path of parseAiResponse calls this after cleanHtmlTags. A text that is not
        // empty here but that removeInternalThoughts empties can still get a kaomoji, which gives
        // just a leading space and the face.
        if (text.isEmpty()) return text
        
        var processedText = text
        
        // 步骤1: 清理内心独白泄露（防止 prompt 约束失效时的泄露）
        processedText = removeInternalThoughts(processedText)
        
        // 自动分段标记：文本没有$标记 && 长度>60字
        if (!processedText.contains("$") && processedText.length > 60) {
            // The check runs on the text after removeInternalThoughts, whose line breaks are
            // already spaces, and a single $ anywhere, such as in a price, stops segmenting.
            processedText = autoAddSegmentMarkers(processedText)
        }
        
        // 颜文字自动添加（文本中还没有颜文字时）
        if (!containsKaomoji(processedText)) {
            // containsKaomoji counts single characters such as full-width parentheses as a face
            // already present, so such text gets no added face.
            processedText = maybeAddKaomoji(processedText, emotion)
        }
        
        return processedText
    }
    
    /**
     * 移除内心独白泄露（防止 prompt 约束失效时的泄露）
     */
    private fun removeInternalThoughts(text: String): String {
        // Callers run cleanHtmlTags first, which keeps line breaks, so each [^\n]* pattern below
        // ends at the end of its line. Only the full-width colon is matched.
        var result = text
        
        // 模式1：移除以"内心："开头的段落（到换行为止）
        result = Regex("""内心：[^\n]*""").replace(result, "")
        
        // 模式2：移除以"用户意图分析："开头的段落
        result = Regex("""用户意图分析：[^\n]*""").replace(result, "")
        
        // 模式3：移除分隔符（5个及以上的 -）
        result = Regex("""-----+""").replace(result, "")
        
        // 模式4：移除【内心...】格式的标记内容
        result = Regex("""【内心[^】]*】""").replace(result, "")
        result = Regex("""【OS[^】]*】""").replace(result, "")
        result = Regex("""【想法[^】]*】""").replace(result, "")
        result = Regex("""【独白[^】]*】""").replace(result, "")
        
        // 模式5：移除（括号里的内心OS 如（内心：xxx））
        result = Regex("""（[^）]*内心[^）]*）""").replace(result, "")
        // Both ASCII and full-width brackets are handled. OS is matched case-sensitively anywhere
        // inside, so a bracketed (iOS) is removed as well.
        result = Regex("""\([^)]*内心[^)]*\)""").replace(result, "")
        result = Regex("""（[^）]*OS[^）]*）""").replace(result, "")
        result = Regex("""\([^)]*OS[^)]*\)""").replace(result, "")
        
        // 模式6：移除"然后最后一句话说"等模式
        result = Regex("""然后最后一句话说[^。！？\n]*[。！？]?""").replace(result, "")
        
        // 模式7：清理多余空白和换行
        result = Regex("""\s+""").replace(result, " ").trim()
        // After the whitespace collapse, this only strips a leading run of - or =, such as a dash
        // left over from a longer separator.
        result = Regex("""^[-=]+\s*""").replace(result, "")
        
        // Both lengths count UTF-16 chars, so the log shows how much the filters and whitespace
        // collapse removed.
        android.util.Log.d("ApiHandler", "🧹 内心独白过滤: 原文=${text.length}字 → 过滤后=${result.length}字")
        return result
    }
    
    /**
     * 自动添加分段标记
     * 在句号/问号/感叹号/波浪号/省略号后切分，并用 $ 连接各段
     */
    private fun autoAddSegmentMarkers(text: String): String {
        // Splits after a sentence-final mark once the current piece is longer than 20 characters,
        // counting the mark itself; shorter pieces run on into the next one.
        val segments = mutableListOf<String>()
        var currentSegment = StringBuilder()
        var charCount = 0
        
        // 遍历字符，在适当位置切分
        for (char in text) {
            currentSegment.append(char)
            charCount++
            
            // 在句末标点符号后考虑分段（如果累积了足够长度）
            if (char in listOf('。', '？', '！', '~', '…') && charCount > 20) {
                // trim drops the spaces at both ends of each piece, so the join below alone sets
                // the spacing around each $.
                segments.add(currentSegment.toString().trim())
                currentSegment = StringBuilder()
                charCount = 0
            }
        }
        
        // 添加最后一段
        if (currentSegment.isNotEmpty()) {
            // Text left after the last split becomes its own segment even when it is short or has
            // no closing mark.
            segments.add(currentSegment.toString().trim())
        }
        
        // 只有分段数在2-5个之间时才使用
        return if (segments.size in 2..5) {
            // Fewer than two pieces or more than five returns the text unchanged, so a long text
            // that splits into six pieces gets no markers at all.
            segments.joinToString(" $ ")
        } else {
            text
        }
    }
    
    /**
     * 检查是否已包含颜文字
     */
    private fun containsKaomoji(text: String): Boolean {
        // Any one of these characters counts, so ordinary full-width punctuation such as （ or ；,
        // or a degree sign, is enough to count as a face.
        val kaomojiPatterns = listOf(
            "（", "）", "｡", "･", "ω", "ㅂ", "◕", "\u1d17", "♥", "‿", "▽", "⁄", "＼", 
            "〃", "︿", "╥", "\ufe4f", "ŏ", "；", "´", "｀", "Ò", "\u2038", "Ó", "Д", 
            "ﾉ", "°", "ロ", "ﾟ", "◎", "￣", "๑", "ε", "╬", "ω", "ﾞ", "ゞ", "ノ", "✧"
        )
        return kaomojiPatterns.any { text.contains(it) }
    }
    
    /**
     * 根据情绪智能添加颜文字
     */
    private fun maybeAddKaomoji(text: String, emotion: String): String {
        // 30% 概率添加颜文字（避免过于频繁）
        if (kotlin.random.Random.nextFloat() > 0.3f) {
            // nextFloat() returns a value in [0, 1), so a face is considered only when it is at
            // most 0.3, about three replies in ten. Emotions outside the listed names, neutral
            // included, never get a face, so every text-only return path, which passes neutral,
            // gets none.
            return text
        }
        
        // 根据情绪选择合适的颜文字
        val kaomoji = when (emotion) {
            "happy", "joy" -> listOf(
                "(｡･ω･｡)", 
                "(◕\u1d17◕✿)", 
                "(✿◠‿◠)",
                "(๑´ㅂ`๑)"
            ).random()
            
            "sad", "sadness" -> listOf(
                "(｡•\u0301︿•\u0300｡)",
                "(╥\ufe4f╥)",
                "(｡ŏ\ufe4fŏ)"
            ).random()
            
            "angry", "anger" -> listOf(
                "(｀ε´)",
                "(╬ Ò \u2038 Ó)",
                "(ﾉ｀Д´)ﾉ"
            ).random()
            
            "surprise" -> listOf(
                "(⊙o⊙)",
                "(°ロ°)",
                "(◎_◎;)"
            ).random()
            
            "shy" -> listOf(
                "(///▽///)",
                "(*/ω＼*)",
                "(〃ω〃)"
            ).random()
            
            "thinking" -> listOf(
                "(・_・?)",
                "(￣ω￣)",
                "(´･_･`)"
            ).random()
            
            else -> return text  // 其他情绪不添加
        }
        
        // The face is appended after a space, so when $ markers were added it ends up in the last
        // segment.
        return "$text $kaomoji"
    }
    
    /**
     * 清理HTML标签
     */
    private fun cleanHtmlTags(text: String): String {
        // Order matters here. <br> becomes a space before the generic tag strip, or the words on
        // either side would run together. Entities are decoded after tags are stripped, so
        // "&lt;b&gt;" ends up as a literal "<b>" in the output. Each entity is decoded once only,
        // so "&amp;lt;" becomes "&lt;". The specific 【…】 rules run before the generic one because
        // they also remove the text that follows the marker, up to the next 【. Every 【…】 block is
        // removed, including 【内心…】. Other runs of whitespace collapse to single spaces, but a line
        // break stays one, so removeInternalThoughts can end a leaked thought at its line.
        return text
            // 先将 <br> 等换行标签转换为空格（避免文字粘连）
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ")
            // 再删除其他所有标签
            .replace(Regex("<[^>]+>"), "")
            // 清理HTML实体
            .replace(Regex("&nbsp;"), " ")
            .replace(Regex("&lt;"), "<")
            .replace(Regex("&gt;"), ">")
            .replace(Regex("&amp;"), "&")
            .replace(Regex("&quot;"), "\"")
            // 清理系统标记（防止泄露给用户）
            .replace(Regex("【系统时间流感知】[^【】]*"), "")  // 清理系统时间提示
            .replace(Regex("【🧠 系统核心指令[^【】]*】[^【】]*"), "")  // 清理系统指令
            .replace(Regex("【JSON输出】"), "")  // 清理JSON输出标记
            .replace(Regex("【回复】"), "")  // 清理回复标记
            .replace(Regex("【[^【】]*】:?\\s*"), "")  // 清理其他系统标记
            // 清理提示词规则标记泄露
            .replace(Regex("""\[时间\][^\[\]]*"""), "")  // 时间段：[时间]: 深夜 21:50...
            .replace(Regex("""\[心理状态\]"""), "")
            .replace(Regex("""\[核心规则\]"""), "")
            .replace(Regex("""\[分段技巧\]"""), "")
            .replace(Regex("""\[输出格式\]"""), "")
            // 清理多余空格
            .replace(Regex("\\s*\n\\s*"), "\n")
            .replace(Regex("[^\\S\n]+"), " ")
            .trim()
    }
}

