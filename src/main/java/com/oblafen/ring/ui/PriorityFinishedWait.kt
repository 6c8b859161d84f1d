/*
 * Suspends until the priority signal completes, then returns true.
 */
package com.oblafen.ring.ui

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitPriorityFinished(priorityDone: CompletableDeferred<Unit>): Boolean {
    priorityDone.await()
    return true
}
