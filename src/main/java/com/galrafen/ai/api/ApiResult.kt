/*
 * Outcome of an API call: either the raw response with its parsed form, or an error message.
 */
package com.galrafen.ai.api

import com.galrafen.ai.data.AiResponseParsed

sealed class ApiResult {
    data class Success(
        val rawResponse: String,
        val parsed: AiResponseParsed
    ) : ApiResult()
    
    data class Error(val message: String) : ApiResult()
}
