/*
 * Room access to sleep_session rows, which carry start and end timestamps plus a text sleepDate
 * that assigns each session to a day. Time-window reads select by endTime, or by overlap in
 * getOverlapping, while day reads and the per-day sums select by sleepDate. updateSleepDate
 * re-dates sessions, and markDirtyBatch resets their uploadStatus to 0. The SUM queries use
 * COALESCE, so an empty match gives 0, not null.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SleepSessionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: SleepSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(sessions: List<SleepSessionEntity>)

    /**
     * Only endTime is tested, so a session that began before startTime but ended inside the window
     * is included, and one ending after endTime is not.
     */
    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime ORDER BY endTime ASC")
    suspend fun getByEndTimeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<SleepSessionEntity>

    /**
     * Any overlap counts, edges included: for a window of 100 to 200, a session from 50 to 100
     * matches because 50 <= 200 and 100 >= 100.
     */
    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND startTime <= :endTime AND endTime >= :startTime ORDER BY endTime ASC")
    suspend fun getOverlapping(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<SleepSessionEntity>

    /**
     * sleepDate is compared as text with both ends included, and sessions sharing a sleepDate come
     * earliest start first.
     */
    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate ORDER BY sleepDate ASC, startTime ASC")
    fun observeByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<SleepSessionEntity>>

    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate ORDER BY sleepDate ASC, startTime ASC")
    suspend fun getByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): List<SleepSessionEntity>

    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId ORDER BY endTime DESC LIMIT :limit")
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<SleepSessionEntity>

    /**
     * Selects by sleepDate, not by time, and returns the number of sessions removed.
     */
    @Query("DELETE FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate BETWEEN :startDate AND :endDate")
    suspend fun deleteByDateRange(userId: Long, deviceId: String, startDate: String, endDate: String): Int

    /**
     * Counts sessions of all users and devices whose uploadStatus is other than 1.
     */
    @Query("SELECT COUNT(*) FROM sleep_session WHERE uploadStatus != 1")
    suspend fun countPending(): Int

    /**
     * Uses the same filter as getByEndTimeRange but has no ORDER BY, so the row order is not
     * fixed; getRange below behaves the same way.
     */
    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<SleepSessionEntity>>

    @Query("SELECT * FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<SleepSessionEntity>

    /**
     * Returns the number of sessions of this user and device assigned to exactly that sleepDate.
     */
    @Query("SELECT COUNT(*) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun countBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    /**
     * Rewrites sleepDate only for the listed localIds of this user and device, and returns how
     * many rows changed. It leaves uploadStatus as it is. The sleep_stage rows keep their own
     * sleepDate, which SleepStageDao.updateSleepDateBySessions changes separately.
     */
    @Query("UPDATE sleep_session SET sleepDate = :sleepDate, updatedAt = :updatedAt WHERE userId = :userId AND deviceId = :deviceId AND localId IN (:localIds)")
    suspend fun updateSleepDate(
        userId: Long,
        deviceId: String,
        localIds: List<String>,
        sleepDate: String,
        updatedAt: Long
    ): Int

    /**
     * Marks the listed sessions for upload again (uploadStatus 0), as re-dating them requires.
     */
    @Query("UPDATE sleep_session SET uploadStatus = 0, updatedAt = :updatedAt WHERE userId = :userId AND deviceId = :deviceId AND localId IN (:localIds)")
    suspend fun markDirtyBatch(userId: Long, deviceId: String, localIds: List<String>, updatedAt: Long): Int

    /**
     * Counts the sessions getByEndTimeRange would return.
     */
    @Query("SELECT COUNT(*) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun countRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Sums totalMinutes of sessions ending inside the window: sessions of 420 and 60 minutes give
     * 480, and with no sessions COALESCE turns NULL into 0. The deep, light, rem and awake sums
     * below work the same way.
     */
    @Query("SELECT COALESCE(SUM(totalMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalSleepMinutes(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(deepMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalDeepMinutes(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(lightMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalLightMinutes(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(remMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalRemMinutes(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    @Query("SELECT COALESCE(SUM(awakeMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND endTime BETWEEN :startTime AND :endTime")
    suspend fun getTotalAwakeMinutes(userId: Long, deviceId: String, startTime: Long, endTime: Long): Int

    /**
     * Computes the same sums for one exact sleepDate instead of an endTime window, and the four
     * queries below follow suit.
     */
    @Query("SELECT COALESCE(SUM(totalMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun getTotalSleepMinutesBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    @Query("SELECT COALESCE(SUM(deepMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun getTotalDeepMinutesBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    @Query("SELECT COALESCE(SUM(lightMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun getTotalLightMinutesBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    @Query("SELECT COALESCE(SUM(remMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun getTotalRemMinutesBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    @Query("SELECT COALESCE(SUM(awakeMinutes), 0) FROM sleep_session WHERE userId = :userId AND deviceId = :deviceId AND sleepDate = :sleepDate")
    suspend fun getTotalAwakeMinutesBySleepDate(userId: Long, deviceId: String, sleepDate: String): Int

    /**
     * Removes every session of every user and device.
     */
    @Query("DELETE FROM sleep_session")
    suspend fun deleteAll()
}
