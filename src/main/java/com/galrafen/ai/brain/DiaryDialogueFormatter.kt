/*
 * Renders a chat message as one diary dialogue line: user messages are prefixed with 用户 and all
 * others with 我.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.ChatMessage

private object DiaryDialogueFormatter : (ChatMessage) -> CharSequence {
    override fun invoke(msg: ChatMessage): CharSequence {
        return if (msg.isFromUser) {
            "用户: ${msg.content}"
        } else {
            "我: ${msg.content}"
        }
    }
}
