/*
 * Reads a device authorization row by MAC address, and stores one with upsert, which replaces any
 * row whose key conflicts.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity

@Dao
interface DeviceAuthorizationDao {
    @Query("SELECT * FROM device_authorization WHERE macAddress = :macAddress")
    suspend fun getByMac(macAddress: String): DeviceAuthorizationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DeviceAuthorizationEntity)
}
