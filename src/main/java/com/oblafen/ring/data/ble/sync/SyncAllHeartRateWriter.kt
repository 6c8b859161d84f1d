/*
 * Sends heart-rate records, tagged with the data type given at construction, to the shared write
 * function, passing the list on unchanged.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.SyncDataType

/** 持久化心率至数据库。 */
internal class SyncAllHeartRateWriter(
    private val writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    private val dataType: SyncDataType,
) {
    suspend operator fun invoke(list: List<BleHeartRateRecord>) {
        writeEachTypeToDb(dataType, list)
    }
}
