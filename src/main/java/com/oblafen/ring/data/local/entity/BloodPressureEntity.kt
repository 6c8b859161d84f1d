package com.oblafen.ring.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed by user and local id together, so one local id can recur once per user; the index serves
 * lookups by user, by user and device, or those plus a time range.
 */
@Entity(
    tableName = "blood_pressure_records",
    primaryKeys = ["user_id", "local_id"],
    indices = [Index(value = ["user_id", "device_id", "timestamp"])]
)
data class BloodPressureEntity(
    @ColumnInfo(name = "local_id") val localId: String,
    @ColumnInfo(name = "sdk_record_id") val sdkRecordId: String?,
    @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "systolic") val systolic: Int,
    @ColumnInfo(name = "diastolic") val diastolic: Int,
    @ColumnInfo(name = "heart_rate") val heartRate: Int?,
    @ColumnInfo(name = "measure_mode") val measureMode: Int,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "upload_status") val uploadStatus: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
