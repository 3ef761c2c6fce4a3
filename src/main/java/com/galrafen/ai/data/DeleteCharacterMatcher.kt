package com.galrafen.ai.data

/**
 * Predicate that returns true only for the Character whose id equals the given id.
 */
internal class DeleteCharacterMatcher(private val id: String) : (Character) -> Boolean {
    override fun invoke(it: Character): Boolean = it.id == id
}
