/*
 * Room access to sleep_stage rows, each tied to a session through sessionLocalId and carrying its
 * own sleepDate. Stages can be read by one session, by several sessions at once, or by sleepDate
 * range, always earliest startTime first. Because date reads filter on the stage's own sleepDate,
 * a re-dated session's stages need updateSleepDateBySessions before they show up under the new
 * day.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.SleepStageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SleepStageDao {

    /**
     * With REPLACE, a stage whose key is already stored is overwritten, and the whole list is
     * written in one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(stages: List<SleepStageEntity>)

    /**
     * Stages of all the listed sessions come merged in one list ordered by startTime, not grouped
     * by session.
     */
    @Query("SELECT * FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sessionLocalId IN (:sessionLocalIds) ORDER BY startTime ASC")
    fun observeBySessions(userId: Long, deviceId: String, sessionLocalIds: List<String>): Flow<List<SleepStageEntity>>

    @Query("SELECT * FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sessionLocalId IN (:sessionLocalIds) ORDER BY startTime ASC")
    suspend fun getBySessions(userId: Long, deviceId: String, sessionLocalIds: List<String>): List<SleepStageEntity>

    /**
     * Returns how many stage rows took the new sleepDate.
     */
    @Query("UPDATE sleep_stage SET sleepDate = :sleepDate WHERE userId = :userId AND deviceId = :deviceId AND sessionLocalId IN (:sessionLocalIds)")
    suspend fun updateSleepDateBySessions(
        userId: Long,
        deviceId: String,
        sessionLocalIds: List<String>,
        sleepDate: String
    ): Int

    @Query("SELECT * FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate ORDER BY startTime ASC")
    fun observeByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<SleepStageEntity>>

    @Query("SELECT * FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate ORDER BY startTime ASC")
    suspend fun getByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<SleepStageEntity>

    /**
     * The sleepDate bounds are compared as text and are inclusive, and the query returns the
     * removed count.
     */
    @Query("DELETE FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate")
    suspend fun deleteByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Removes every stage of one session and reports no count.
     */
    @Query("DELETE FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sessionLocalId = :sessionLocalId")
    suspend fun deleteBySession(userId: Long, deviceId: String, sessionLocalId: String)

    @Query("SELECT * FROM sleep_stage WHERE userId = :userId AND deviceId = :deviceId AND sessionLocalId = :sessionLocalId ORDER BY startTime ASC")
    suspend fun getBySession(userId: Long, deviceId: String, sessionLocalId: String): List<SleepStageEntity>

    @Query("DELETE FROM sleep_stage")
    suspend fun deleteAll()
}
