/*
 * Extension that loads one user's realtime blood lipid readings for a device and a timestamp range
 * through the DAO.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodLipidEntity

internal suspend fun HealthRepositoryImpl.findRealtimeBloodLipids(
    userId: Long,
    deviceId: String,
    timestampFrom: Long,
    timestampTo: Long
): List<BloodLipidEntity> {
    return db.bloodLipidDao().findRealtimeSingles(userId, deviceId, timestampFrom, timestampTo)
}
