/*
 * Logs each sync record and passes only its last success time downstream, which turns a flow of
 * records into a flow of nullable timestamps.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity

import kotlinx.coroutines.flow.FlowCollector

internal class HomeLastSyncCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<DataSyncRecordEntity?> {
    override suspend fun emit(record: DataSyncRecordEntity?) {
                AppLogger.d(
                    "MainViewModel",
                    "homeLastSyncAt emit: dataType=${record?.dataType}, deviceId=${record?.deviceId}, lastSuccessAt=${record?.lastSuccessAt}"
                )
                // A null record becomes a null timestamp instead of being dropped, so downstream
                // can tell that no record exists.
                downstream.emit(record?.lastSuccessAt)
    }
}
