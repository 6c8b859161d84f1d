/*
 * Picks the source of the home screen's last successful sync time for one device entity and
 * forwards its values to the collector. It derives lookup IDs from the entity, logs the choice,
 * then emits a single null or observes the latest successful sync records for those IDs through
 * HomeLastSyncAtMap, debounced by 300 ms.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.syncLookupIds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class HomeLastSyncFlow(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<Long?>, entity: DeviceEntity?) {
        // A null entity and an entity with no lookup IDs both give an empty list, so both lead to
        // a single null.
        val lookupIds = entity?.syncLookupIds().orEmpty()
        AppLogger.d(
            "MainViewModel",
            "homeLastSyncAt: deviceId=${entity?.deviceId}, lookupIds=$lookupIds -> ${if (lookupIds.isEmpty()) "flowOf(null)" else "dataSyncRecord.latestSuccess"}",
        )
        val flow: Flow<Long?> = if (lookupIds.isEmpty()) {
            flowOf(null)
        } else {
            HomeLastSyncAtMap(viewModel.db.dataSyncRecordDao().observeLatestSuccessByDeviceIds(lookupIds))
                .debounce(300L)
        }
        collector.emitAll(flow)
    }
}
