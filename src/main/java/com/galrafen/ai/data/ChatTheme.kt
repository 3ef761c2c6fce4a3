/*
 * Mutable chat appearance settings; the defaults give a fully opaque background, opaque black
 * custom text and 0.9 bubble opacity.
 */
package com.galrafen.ai.data

data class ChatTheme(
    var themeType: ThemeType = ThemeType.DEFAULT,
    var customBackgroundPath: String? = null,
    var backgroundOpacity: Float = 1.0f,
    var textColorMode: TextColorMode = TextColorMode.AUTO,
    var customTextColor: Int = 0xFF000000.toInt(),
    var bubbleOpacity: Float = 0.9f
)
