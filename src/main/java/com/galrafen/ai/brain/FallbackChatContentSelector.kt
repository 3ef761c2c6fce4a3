/*
 * Function object that returns a chat message's content unchanged.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.ChatMessage

private object FallbackChatContentSelector : (ChatMessage) -> CharSequence {
    override fun invoke(it: ChatMessage): CharSequence = it.content
}
