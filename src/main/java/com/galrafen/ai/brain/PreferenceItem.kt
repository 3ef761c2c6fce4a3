package com.galrafen.ai.brain

/**
 * 偏好项
 */
data class PreferenceItem(
    val content: String,
    val time: String,
    val importance: Int = 7
)
