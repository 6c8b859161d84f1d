/*
 * A file-private suspend lambda that does nothing and returns Unit.
 */
package com.oblafen.ring.data.cloud

private val NoOpSuspendAction: suspend () -> Unit = {}
