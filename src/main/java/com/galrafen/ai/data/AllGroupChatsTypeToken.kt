/*
 * Subclassing TypeToken keeps List<GroupChat> readable at runtime, so Gson can rebuild group-chat
 * lists.
 */
package com.galrafen.ai.data

import com.google.gson.reflect.TypeToken

class AllGroupChatsTypeToken : TypeToken<List<GroupChat>>()
