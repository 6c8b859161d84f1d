/*
 * Six extension functions collapse duplicate health readings for six entity types, one function
 * per type, each with the same body. Each groups records by a Triple of userId, deviceId and
 * timestamp, and keeps one record from each group using a chained comparator. It then returns the
 * kept records newest timestamp first. groupBy never produces an empty group, so maxWith always
 * has an element to return, and an empty input list gives an empty result. JvmName fixes the name
 * of the JVM class that holds these top-level functions.
 */
@file:JvmName("HealthRepositoryImplKt")

package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureEntity

// Keeps one record per (userId, deviceId, timestamp): the latest updated, then created, then highest localId.
internal fun List<HeartRateEntity>.deduplicateHeartRateRecords(): List<HeartRateEntity> {
    // Example: readings A (updatedAt 5) and B (updatedAt 7) share user, device and timestamp 1000,
    // so only B survives. If their updatedAt values were equal, createdAt would decide, then
    // localId. The descending sort is stable, so survivors with equal timestamps from different
    // users or devices keep their groupBy first-seen order.
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<HeartRateEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}

/**
 * Blood-oxygen records get the same key, tie-break chain and newest-first ordering as heart rate.
 */
internal fun List<BloodOxygenEntity>.deduplicateBloodOxygenRecords(): List<BloodOxygenEntity> {
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<BloodOxygenEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}

/**
 * Blood-pressure records get the same key, tie-break chain and newest-first ordering as heart
 * rate.
 */
internal fun List<BloodPressureEntity>.deduplicateBloodPressureRecords(): List<BloodPressureEntity> {
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<BloodPressureEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}

/**
 * HRV records get the same key, tie-break chain and newest-first ordering as heart rate.
 */
internal fun List<HrvEntity>.deduplicateHrvRecords(): List<HrvEntity> {
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<HrvEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}

/**
 * Blood-sugar records get the same key, tie-break chain and newest-first ordering as heart rate.
 */
internal fun List<BloodSugarEntity>.deduplicateBloodSugarRecords(): List<BloodSugarEntity> {
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<BloodSugarEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}

/**
 * Pressure records get the same key, tie-break chain and newest-first ordering as heart rate.
 */
internal fun List<PressureEntity>.deduplicatePressureRecords(): List<PressureEntity> {
    return this
        .groupBy { Triple(it.userId, it.deviceId, it.timestamp) }
        .map { (_, duplicateRecords) ->
            duplicateRecords.maxWith(
                compareBy<PressureEntity> { it.updatedAt }
                    .thenBy { it.createdAt }
                    .thenBy { it.localId }
            )
        }
        .sortedByDescending { it.timestamp }
}
