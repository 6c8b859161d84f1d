/*
 * Manually syncs one device's step records through the app's sync coordinator. It logs every
 * received record to the debug view model, then persists the batch for the user.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

/**
 * 步数同步
 */
internal suspend fun syncStepsRecords(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister,
    model: DebugViewModel
): SyncResult {
    val coordinator = RingApp.getInstance()!!.syncCoordinator
    return coordinator.manualSyncSteps(deviceId) { records ->
        // 逐条打印解析出的记录
        records.forEachIndexed { index, r ->
            val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
            // Times are epoch milliseconds, shown in the default locale as month-day hour:minute.
            val start = sdf.format(java.util.Date(r.startTime))
            // A missing end time is logged as the literal text null.
            val end = r.endTime?.let { sdf.format(java.util.Date(it)) } ?: "null"
            // The counter is one-based, so the first of 5 records reads 1/5.
            model.log(
                "  [步数记录${index + 1}/${records.size}] " +
                    "steps=${r.steps}, distance=${r.distanceMeters}m, " +
                    "calories=${r.caloriesKcal}kcal, " +
                    "start=$start, end=$end, source=${r.source}"
            )
        }
        // Persistence starts only after every record has been logged.
        persister.persistSteps(userId, deviceId, records)
    }
}
