/*
 * Function object that maps a chat message to its content text, for use wherever a selector
 * function is expected.
 */
package com.galrafen.ai.brain

import com.galrafen.ai.data.ChatMessage

private object ChatContentSelector : (ChatMessage) -> CharSequence {
    override fun invoke(it: ChatMessage): CharSequence = it.content
}
