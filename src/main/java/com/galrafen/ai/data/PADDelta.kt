package com.galrafen.ai.data

// ── AI 情绪向量 ──
// P = 愉悦度, A = 唤醒度, D = 支配度
data class PADDelta(
    val p: Double = 0.0,   // 愉悦度变化
    val a: Double = 0.0,   // 唤醒度变化
    val d: Double = 0.0    // 支配度变化
)
