package com.galrafen.ai.data

/**
 * Конфигурация группового чата
 */
data class GroupChatConfig(
    /** Максимальное количество ответов AI */
    var maxAiResponses: Int = 2,

    /** Минимальное количество ответов AI */
    var minAiResponses: Int = 1,

    /** Задержка между ответами AI */
    var responseDelay: Long = 1000L,

    /** Включить интеллектуальный выбор */
    var enableSmartSelection: Boolean = true,

    /** Коэффициент случайности */
    var randomFactor: Double = 0.2
)
