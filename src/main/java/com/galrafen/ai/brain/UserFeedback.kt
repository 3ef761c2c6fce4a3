package com.galrafen.ai.brain

/**
 * ユーザーフィードバック
 */
data class UserFeedback(
    var responseSpeed: Double = 0.0,    // 応答速度への満足度
    var responseLength: Double = 0.0,   // 応答長への満足度
    var emojiUsage: Double = 0.0,       // 絵文字使用への反応
    var topicInterest: Double = 0.0,    // 話題への関心
    var overallSatisfaction: Double = 0.0 // 全体的な満足度
)
