/*
 * Subclassing TypeToken keeps List<Character> readable at runtime, so Gson can deserialize
 * character lists.
 */
package com.galrafen.ai.data

import com.google.gson.reflect.TypeToken

class AllCharactersTypeToken : TypeToken<List<Character>>()
