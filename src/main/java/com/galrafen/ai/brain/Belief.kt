package com.galrafen.ai.brain

/**
 * Polarity is the string "positive" or "negative". Time is in "yyyy-MM-dd HH:mm" form.
 */
data class Belief(
    val subject: String,      // 主体：通常是"我"
    val predicate: String,    // 谓词：喜欢/讨厌/能/不能等
    val obj: String,          // 客体：具体内容
    val polarity: String,     // positive/negative
    val time: String,         // 说出时间
    val text: String          // 原始文本
)
