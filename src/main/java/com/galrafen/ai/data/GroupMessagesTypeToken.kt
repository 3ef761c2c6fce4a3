/*
 * Subclassing TypeToken keeps List<GroupChatMessage> readable at runtime, so Gson can deserialize
 * group messages.
 */
package com.galrafen.ai.data

import com.google.gson.reflect.TypeToken

class GroupMessagesTypeToken : TypeToken<List<GroupChatMessage>>()
