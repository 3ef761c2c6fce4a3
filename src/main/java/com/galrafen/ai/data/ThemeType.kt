/*
 * Six theme kinds: five named ones plus CUSTOM.
 */
package com.galrafen.ai.data

/** 主题类型枚举 */
enum class ThemeType {
    DEFAULT,
    STARRY_NIGHT,
    SAKURA,
    OCEAN,
    SUNSET,
    CUSTOM
}
