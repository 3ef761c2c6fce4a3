package com.galrafen.ai.brain

// 离线生活结果（包含分享消息和活动列表）
data class OfflineLifeResult(
    val activities: List<OfflineActivity>,
    val shareMessage: String,
    val hasContent: Boolean
)
