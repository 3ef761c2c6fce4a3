/*
 * Holds the app's adjustable settings in one mutable value, nesting API and chat theme
 * configuration beside flags, limits and intervals for proactive messages, memory compression,
 * search, online characters, notifications and display.
 */
package com.galrafen.ai.data

/**
 * Every property has a default, so AppSettings() yields a complete default set; being vars, fields
 * can change in place, and generated equals and copy use their current values.
 */
data class AppSettings(
    var apiConfig: ApiConfig = ApiConfig(),
    var stickerFrequency: Float = 0f,
    var proactiveMessageEnabled: Boolean = true,
    var proactiveMessageInterval: Int = 120,
    var proactiveChatEnabled: Boolean = true,
    var proactiveChatInterval: Int = 2,
    var memoryCompressionEnabled: Boolean = true,
    var memoryCompressionThreshold: Int = 50,
    var webSearchEnabled: Boolean = false,
    var offlineSearchEnabled: Boolean = false,
    var maxOfflineSearchTasks: Int = 3,
    var weatherApiKey: String = "",
    var dualStageThinkingEnabled: Boolean = false,
    var maxOnlineCharacters: Int = 3,
    var autoOfflineThresholdHours: Int = 24,
    var notificationEnabled: Boolean = true,
    var darkMode: Boolean = false,
    var fontSize: Int = 16,
    var chatTheme: ChatTheme = ChatTheme()
)
