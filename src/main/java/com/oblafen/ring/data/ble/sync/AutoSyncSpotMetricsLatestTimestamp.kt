/*
 * Gives the largest timestamp among spot metric records, or null for an empty list.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSpotMetricRecord

internal object AutoSyncSpotMetricsLatestTimestamp : (List<BleSpotMetricRecord>) -> Long? {
    override fun invoke(records: List<BleSpotMetricRecord>): Long? = records.maxOfOrNull { it.timestamp }
}
