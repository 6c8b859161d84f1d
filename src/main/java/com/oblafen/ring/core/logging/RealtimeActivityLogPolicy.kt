/*
 * Logs samples 1 through 3, then every tenth: 10, 20, 30.
 */
package com.oblafen.ring.core.logging

internal fun shouldLogRealtimeActivitySample(count: Long): Boolean {
    return count in 1L..3L || count % 10L == 0L
}
