/*
 * Outcome of a two-stage reply: monologue, final text, parsed form and each stage's time in
 * milliseconds, or an error.
 */
package com.galrafen.ai.api

import com.galrafen.ai.data.AiResponseParsed

sealed class DualStageResult {
    data class Success(
        val internalMonologue: String,
        val finalResponse: String,
        val parsed: AiResponseParsed,
        val thinkingTimeMs: Long,
        val responseTimeMs: Long
    ) : DualStageResult()
    
    data class Error(val message: String) : DualStageResult()
}
