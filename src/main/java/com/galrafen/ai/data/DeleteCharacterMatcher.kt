package com.galrafen.ai.data

import kotlin.jvm.internal.Lambda

/**
 * True for every Character whose id equals the given id, including duplicates.
 */
internal class DeleteCharacterMatcher(private val id: String) : Lambda<Boolean>(1), (Character) -> Boolean {
    override fun invoke(it: Character): Boolean = it.id == id
}
