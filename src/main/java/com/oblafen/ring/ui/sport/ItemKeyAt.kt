/*
 * Turns a per-group key function into an index lookup over the captured group list.
 */
package com.oblafen.ring.ui.sport

private class ItemKeyAt(
    private val key: (SportRecordGroup) -> Any,
    private val items: List<SportRecordGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
