/*
 * Groups strings by their own value, so each distinct string forms one group.
 */
package com.oblafen.ring

private class IdentityStringGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
