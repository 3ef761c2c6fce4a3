package com.galrafen.ai.data

/** 文字颜色模式 */
enum class TextColorMode { AUTO, LIGHT, DARK, CUSTOM }
