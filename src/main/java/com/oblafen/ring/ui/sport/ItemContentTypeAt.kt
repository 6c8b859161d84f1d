/*
 * Turns a per-group content-type function into an index lookup over the captured group list.
 */
package com.oblafen.ring.ui.sport

private class ItemContentTypeAt(
    private val contentType: (SportRecordGroup) -> Any?,
    private val items: List<SportRecordGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
