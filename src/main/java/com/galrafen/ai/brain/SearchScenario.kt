package com.galrafen.ai.brain

/**
 * 搜索场景
 */
enum class SearchScenario {
    /** 重点考虑时间 */
    RECENT_FOCUS,

    /** 重点考虑重要性 */
    IMPORTANT_FOCUS,

    /** 平衡搜索 */
    BALANCED
}
