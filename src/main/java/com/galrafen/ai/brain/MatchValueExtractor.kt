/*
 * Function object that returns the full text matched by a regex match.
 */
package com.galrafen.ai.brain

import kotlin.text.MatchResult

private object MatchValueExtractor : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value
}
