/*
 * Groups strings by themselves, so each distinct string is its own key for Grouping operations
 * such as eachCount.
 */
package com.oblafen.ring.data.health.analysis

import kotlin.collections.Grouping

private class AnalyzeDateLockedGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
