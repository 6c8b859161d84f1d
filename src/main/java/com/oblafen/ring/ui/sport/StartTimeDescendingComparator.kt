/*
 * Orders sport sessions by start time, latest first, by swapping the arguments to compareValues.
 */
package com.oblafen.ring.ui.sport

import com.oblafen.ring.data.local.entity.SportSessionEntity

private class StartTimeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as SportSessionEntity
        b as SportSessionEntity
        return compareValues(b.startTime, a.startTime)
    }
}
