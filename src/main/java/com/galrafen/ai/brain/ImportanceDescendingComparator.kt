/*
 * Orders MemoryEvent items by importance, highest first; any argument that is not a MemoryEvent
 * throws ClassCastException.
 */
package com.galrafen.ai.brain

class ImportanceDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as MemoryEvent).importance, (a as MemoryEvent).importance)
}
