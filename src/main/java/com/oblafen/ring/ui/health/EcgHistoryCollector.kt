/*
 * Stores each list of ECG records emitted by a flow into a Compose state, then logs its size.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import kotlinx.coroutines.flow.FlowCollector

internal class EcgHistoryCollector(
    private val historyRecords: MutableState<List<EcgRecordEntity>>,
) : FlowCollector<List<EcgRecordEntity>> {
    override suspend fun emit(value: List<EcgRecordEntity>) {
        // Replaces rather than merges, so an empty emission clears the history.
        historyRecords.value = value
        AppLogger.i("EcgMeasurementScreen", "ECG history updated: count=${historyRecords.value.size}")
    }
}
