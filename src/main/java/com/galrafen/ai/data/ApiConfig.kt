/*
 * Mutable settings for a chat-completion call, which can be refilled from the selected provider's
 * defaults.
 */
package com.galrafen.ai.data

data class ApiConfig(
    var provider: ApiProvider = ApiProvider.MIMO,
    var apiKey: String = "YOUR_API_KEY",
    var apiEndpoint: String = "https://api.xiaomimimo.com/v1/chat/completions",
    var model: String = "mimo-v2-flash"
) {
    fun updateFromProvider() {
        // SPIKEY keeps its user-entered endpoint and model, because its enum defaults are empty.
        if (provider != ApiProvider.SPIKEY) {
            apiEndpoint = provider.defaultEndpoint
            model = provider.defaultModel
        }
    }
}
