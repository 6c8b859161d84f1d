/*
 * Returns the largest composite record timestamp.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleCompositeRecord

/**
 * An empty list yields null, not zero.
 */
internal fun latestCompositeTimestamp(records: List<BleCompositeRecord>): Long? =
    records.maxOfOrNull { it.timestamp }
