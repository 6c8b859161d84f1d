/*
 * Decides whether a manual sync may start now, by comparing the time since the last valid success,
 * or else since the last finish, against cooldowns taken from the policy for the data type.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.SyncDataType

/** 检查是否满足最小间隔要求，是否可以手动同步。 */
internal class CanManualSyncCheck(
    private val dataType: SyncDataType,
    private val coordinator: SyncCoordinator,
    private val deviceId: String,
) {
    suspend operator fun invoke(): Boolean {
        val policy = SyncPolicies.get(dataType)
        // With no stored record for this device and type, nothing limits the sync, so it is
        // allowed.
        val record = coordinator.syncRecordDao.get(deviceId, dataType.key) ?: return true
        val now = System.currentTimeMillis()
        val lastSuccessAt = coordinator.validThrottleSuccessAt(record)
        val elapsedSinceSuccess = lastSuccessAt?.let { now - it }
        val elapsedSinceFinish = record.lastFinishedAt?.let { now - it }
        // A success time wins over a finish time. For example, a success 5000 ms ago against a
        // 10000 ms cooldown blocks the sync, and a gap equal to the cooldown still blocks it.
        val limited = when {
            elapsedSinceSuccess != null -> elapsedSinceSuccess <= policy.manualSuccessCooldownMs
            elapsedSinceFinish != null -> elapsedSinceFinish <= policy.manualFailureCooldownMs
            else -> false
        }
        return !limited
    }
}
