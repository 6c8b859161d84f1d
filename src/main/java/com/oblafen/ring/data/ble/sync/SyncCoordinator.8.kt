package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.SyncDataType

class SyncCoordinator(
    private val dataSynchronizer: RingDataSynchronizer
) {
    /**
     * Routes a sync request by data type: each type goes to its matching synchronizer call.
     * Blood oxygen and raw sport data have no direct fetch and return a fixed result.
     */
    private suspend fun autoSyncByType(
        userId: Long,
        deviceId: String,
        dataType: SyncDataType,
        persister: SyncDataPersister
    ): SyncResult {
        // With no else branch, this when must cover every SyncDataType, so a new type fails to
        // compile until it gets a branch here.
        return when (dataType) {
            // Only the isSuccess flag of each save result reaches syncSingleTypeRaw, and any error
            // it holds is dropped. The summary counts batch.size, so an empty batch reads
            // "recordCount=0".
            SyncDataType.STEPS -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncSteps() },
                summarize = { batch -> "Steps recordCount=${batch.size}" },
                persist = { batch -> persister.saveStepBatch(userId, deviceId, batch).isSuccess }
            )

            // This branch receives neither userId nor the persister, so nothing is saved through
            // the persister for this type.
            SyncDataType.REALTIME_ACTIVITY -> syncRealtimeActivityRequest(
                deviceId = deviceId,
                dataType = dataType
            )

            SyncDataType.SLEEP -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncSleep() },
                summarize = { batch -> "Sleep sessions=${batch.size}" },
                persist = { batch -> persister.saveSleepBatch(userId, deviceId, batch).isSuccess }
            )

            SyncDataType.HEART_RATE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncHeartRate() },
                summarize = { batch -> "HeartRate recordCount=${batch.size}" },
                persist = { batch -> persister.saveHeartRateBatch(userId, deviceId, batch).isSuccess }
            )

            // success=true keeps a skipped type from counting as a failure; skipped=true tells it
            // apart from a fetch that found zero records.
            SyncDataType.BLOOD_OXYGEN -> SyncResult(success = true, recordCount = 0, skipped = true)

            SyncDataType.BLOOD_PRESSURE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncBloodPressure() },
                summarize = { batch -> "BloodPressure recordCount=${batch.size}" },
                persist = { batch -> persister.saveBloodPressureBatch(userId, deviceId, batch).isSuccess }
            )

            SyncDataType.PRESSURE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncPressure() },
                summarize = { batch -> "Pressure recordCount=${batch.size}" },
                persist = { batch -> persister.savePressureBatch(userId, deviceId, batch).isSuccess }
            )

            SyncDataType.COMPOSITE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncComposite() },
                summarize = { batch -> "Composite recordCount=${batch.size}" },
                persist = { batch -> persister.saveCompositeBatch(userId, deviceId, batch).isSuccess }
            )

            SyncDataType.SPOT_METRICS -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                fetch = { dataSynchronizer.syncSpotMetrics() },
                summarize = { batch -> "SpotMetrics recordCount=${batch.size}" },
                persist = { batch -> persister.saveSpotMetricsBatch(userId, deviceId, batch).isSuccess }
            )

            // Same fixed result as blood oxygen: success with zero records, marked skipped.
            SyncDataType.SPORT_RAW -> SyncResult(success = true, recordCount = 0, skipped = true)
        }
    }
}
