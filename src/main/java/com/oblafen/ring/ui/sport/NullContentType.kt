/*
 * Content-type function that gives every group the same null type.
 */
package com.oblafen.ring.ui.sport

private object NullContentType : (SportRecordGroup) -> Any? {
    override fun invoke(group: SportRecordGroup): Any? = null
}
