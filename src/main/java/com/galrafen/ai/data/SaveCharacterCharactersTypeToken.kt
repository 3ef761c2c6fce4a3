/*
 * Subclassing TypeToken keeps List<Character> readable at runtime, so Gson can read back the
 * stored character list.
 */
package com.galrafen.ai.data

import com.google.gson.reflect.TypeToken

class SaveCharacterCharactersTypeToken : TypeToken<List<Character>>()
