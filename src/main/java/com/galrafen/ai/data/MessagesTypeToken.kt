/*
 * Subclassing TypeToken keeps List<ChatMessage> readable at runtime, so Gson can deserialize chat
 * message lists.
 */
package com.galrafen.ai.data

import com.google.gson.reflect.TypeToken

class MessagesTypeToken : TypeToken<List<ChatMessage>>()
