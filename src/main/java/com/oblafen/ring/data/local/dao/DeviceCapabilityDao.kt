/*
 * Holds the capability state of each function for each device, as rows with a deviceId and a
 * functionKey. Detection writes rows through upsert or upsertAll. Readers get them in functionKey
 * order, as lists or flows, narrowed to 'supported' rows where needed.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.DeviceCapabilityEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceCapabilityDao {
    /**
     * Sorted by functionKey so lists keep a stable order between emissions.
     */
    @Query("SELECT * FROM device_capability WHERE deviceId = :deviceId ORDER BY functionKey")
    fun observeByDevice(deviceId: String): Flow<List<DeviceCapabilityEntity>>

    @Query("SELECT * FROM device_capability WHERE deviceId = :deviceId ORDER BY functionKey")
    suspend fun getByDevice(deviceId: String): List<DeviceCapabilityEntity>

    /**
     * Only rows whose state is exactly 'supported', in the same functionKey order.
     */
    @Query("SELECT * FROM device_capability WHERE deviceId = :deviceId AND state = 'supported' ORDER BY functionKey")
    fun observeSupported(deviceId: String): Flow<List<DeviceCapabilityEntity>>

    /**
     * Returns null when no row exists for the device and function.
     */
    @Query("SELECT * FROM device_capability WHERE deviceId = :deviceId AND functionKey = :functionKey LIMIT 1")
    suspend fun get(deviceId: String, functionKey: String): DeviceCapabilityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<DeviceCapabilityEntity>)

    /**
     * REPLACE overwrites a conflicting row as a whole with the given item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: DeviceCapabilityEntity)

    /**
     * Removes every row for the device. upsertAll alone never removes functions missing from its
     * list, so this is needed for a full refresh.
     */
    @Query("DELETE FROM device_capability WHERE deviceId = :deviceId")
    suspend fun deleteByDevice(deviceId: String)

    /**
     * Counts rows whose state is anything but 'unknown', so 0 means no function has a detected
     * state yet. A NULL state also fails the test.
     */
    @Query("SELECT COUNT(*) FROM device_capability WHERE deviceId = :deviceId AND state != 'unknown'")
    suspend fun countDetected(deviceId: String): Int
}
