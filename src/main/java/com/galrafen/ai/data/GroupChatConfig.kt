package com.galrafen.ai.data

/**
 * 群聊配置
 */
data class GroupChatConfig(
    /** AI最多回复数 */
    var maxAiResponses: Int = 2,

    /** AI最少回复数 */
    var minAiResponses: Int = 1,

    /** AI回复之间的延迟 */
    var responseDelay: Long = 1000L,

    /** 启用智能选择 */
    var enableSmartSelection: Boolean = true,

    /** 随机因子 */
    var randomFactor: Double = 0.2
)
