/*
 * Sends blood-pressure records, tagged with the data type given at construction, to the shared
 * write function; the list is passed on as is, with no filtering or checks.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.SyncDataType

/** 持久化血压至数据库。 */
internal class SyncAllBloodPressureWriter(
    private val writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    private val dataType: SyncDataType,
) {
    suspend operator fun invoke(list: List<BleBloodPressureRecord>) {
        writeEachTypeToDb(dataType, list)
    }
}
