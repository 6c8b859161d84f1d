/*
 * Room entity holding one ECG measurement per row: its timing, measured vitals, AI diagnosis
 * results, paths to the stored waveform JSON and chart image, and upload, AI and image status
 * codes.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with userId, then deviceId, then startedAt, so it serves queries by
 * user, or by user and device, ordered by start time. The unique clientRecordId index makes a
 * second row with the same client id violate the constraint.
 */
@Entity(
    tableName = "ecg_record",
    indices = [
        Index(value = ["userId", "deviceId", "startedAt"]),
        Index(value = ["uploadStatus"]),
        Index(value = ["aiStatus"]),
        Index(value = ["clientRecordId"], unique = true)
    ]
)
/**
 * The row has three separate ids: localId, clientRecordId and the nullable serverRecordId.
 */
data class EcgRecordEntity(
    @PrimaryKey val localId: String,
    val clientRecordId: String,
    val userId: Long,
    val deviceId: String,
    val startedAt: Long,
    val stoppedAt: Long?,
    val durationSeconds: Int,
    val heartRate: Int?,
    val systolic: Int?,
    val diastolic: Int?,
    val hrv: Int?,
    val aiHeartRate: Int?,
    val aiHrv: Int?,
    val diagnoseType: Int?,
    val isAfib: Boolean?,
    val diagnosisTitle: String?,
    val diagnosisDetail: String?,
    val heavyLoad: Float?,
    val pressureIndex: Float?,
    val hrvNorm: Float?,
    val bodyIndex: Float?,
    val sympatheticParasympathetic: Float?,
    val respiratoryRate: Int?,
    val healthNormFlag: Int?,
    val filteredSampleCount: Int,
    val displaySampleCount: Int,
    val waveformJsonPath: String?,
    val chartImagePath: String?,
    val uploadStatus: Int,
    val aiStatus: Int,
    val imageUploadStatus: Int,
    val serverRecordId: String?,
    val serverAiReportId: String?,
    val aiUpdatedAt: Long?,
    val source: String,
    val measureMode: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
