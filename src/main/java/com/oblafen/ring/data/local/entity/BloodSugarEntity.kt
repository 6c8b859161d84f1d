package com.oblafen.ring.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "blood_sugar_records",
    primaryKeys = ["user_id", "local_id"],
    indices = [Index(value = ["user_id", "device_id", "timestamp"])]
)
/**
 * Keyed like the blood pressure table. The status default is declared both in Kotlin and in the
 * SQL schema, so rows inserted without that column still read "unknown".
 */
data class BloodSugarEntity(
    @ColumnInfo(name = "local_id") val localId: String,
    @ColumnInfo(name = "sdk_record_id") val sdkRecordId: String?,
    @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "blood_sugar_mg_dl") val bloodSugarMgDl: Int,
    @ColumnInfo(name = "blood_sugar_mmol") val bloodSugarMmol: Float,
    @ColumnInfo(name = "blood_sugar_status", defaultValue = "unknown")
    val bloodSugarStatus: String = "unknown",
    @ColumnInfo(name = "measure_mode") val measureMode: Int,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "upload_status") val uploadStatus: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
