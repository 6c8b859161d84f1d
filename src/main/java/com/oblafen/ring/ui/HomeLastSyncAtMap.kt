package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the source flow to the home screen's last sync time. */
class HomeLastSyncAtMap(
    private val source: Flow<DataSyncRecordEntity?>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collection of this flow starts a new collection of source.
        source.collect(HomeLastSyncCollector(collector))
    }
}
