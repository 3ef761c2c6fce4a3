package com.galrafen.ai.brain

/**
 * 活动配置
 * 定义活动的名称、最小时长和是否启用
 */
data class ActivityConfig(
    val name: String,
    val minHours: Int,      // 最小执行时长
    val enabled: Boolean    // 是否启用
)
