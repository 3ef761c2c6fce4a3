/*
 * Lists the selectable chat providers with each one's label, default endpoint and model, and maps
 * stored names back to entries.
 */
package com.galrafen.ai.data

enum class ApiProvider(
    val displayName: String,
    val defaultEndpoint: String,
    val defaultModel: String,
    val requiresApiKey: Boolean = true
) {
    MIMO("Mimo", "https://api.xiaomimimo.com/v1/chat/completions", "mimo-v2-flash"),
    DEEPSEEK("DeepSeek", "https://api.deepseek.com/chat/completions", "deepseek-chat"),
    DEEPSEEK_REASONER("DeepSeek (思考模式)", "https://api.deepseek.com/chat/completions", "deepseek-reasoner"),
    SPIKEY("Spikey (自定义)", "", "", true);

    companion object {
        fun fromName(name: String): ApiProvider {
            // An unknown name falls back to MIMO instead of throwing as valueOf would.
            return values().find { it.name == name } ?: MIMO
        }
    }
}
