/*
 * Forwards each value downstream cast to a nullable Map. A value that is not a Map throws
 * ClassCastException.
 */
package com.oblafen.ring.ui.health

import kotlinx.coroutines.flow.FlowCollector

private class MappedCollector<T>(
    private val collector: FlowCollector<Map<*, *>?>
) : FlowCollector<T>{
    override suspend fun emit(value: T) = collector.emit(value as Map<*, *>?)
}
