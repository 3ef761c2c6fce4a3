package com.galrafen.ai.brain

/**
 * ユーザースタイルプロファイル
 * ユーザーの好みやコミュニケーションスタイルを管理
 */
data class UserStyleProfile(
    var responseSpeedPreference: String = "normal",     // 応答速度の好み
    var responseLengthPreference: String = "normal",    // 応答文の長さの好み
    var emojiPreference: String = "moderate",           // 絵文字使用の好み
    val topicPreferences: MutableMap<String, Double> = mutableMapOf(), // 話題の好み
    val stylePreferences: StylePreferences = StylePreferences() // スタイルの好み
)
