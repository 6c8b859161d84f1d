/*
 * Defines the Room row for one uric acid reading in uric_acid_record, keyed by a caller-supplied
 * string localId, with uploadStatus starting at 0.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "uric_acid_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"], unique = true),
        Index(value = ["uploadStatus"])
    ]
)
data class UricAcidEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val uricAcidUmol: Double,
    val status: String,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
