/*
 * Stores newly received sleep sessions, then fetches the heart-rate summary for the selected date
 * range. The sync coordinator and its data persister must both be ready. If either is missing, the
 * call throws IllegalStateException with a localized message before anything is written.
 */
package com.oblafen.ring.ui.health

import android.content.Context
import androidx.compose.runtime.State
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.HeartRateSummary

internal suspend fun reloadHeartRateSummary(
    ringApp: RingApp,
    context: Context,
    currentUserId: Long,
    deviceId: String,
    records: List<BleSleepSession>,
    healthRepository: HealthRepository,
    selectedDateRange: State<Pair<Long, Long>>
): HeartRateSummary? {
    if (ringApp.ensureSyncCoordinatorInitialized().not()) {
        error(context.getString(R.string.health_sync_coordinator_not_initialized))
    }
    val dataPersister = ringApp.syncCoordinator.dataPersister
        ?: error(context.getString(R.string.health_data_persister_not_initialized))
    dataPersister.persistSleep(currentUserId, deviceId, records)
    // Called only after persistSleep has returned.
    ringApp.scheduleDailyHealthAnalysisIfNeeded("health_sleep_sync_completed")
    // The range is read after the suspending write, so the query uses the selection as it is now,
    // not as it was when the call started.
    val selectedRange = selectedDateRange.value
    return healthRepository.getHeartRateSummary(currentUserId, deviceId, selectedRange.first, selectedRange.second)
}
