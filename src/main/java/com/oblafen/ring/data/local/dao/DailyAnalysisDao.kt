/*
 * Stores daily health analysis rows by user, metric type and date string, and reads them back
 * newest first or by date. Rows waiting for upload have uploadStatus 0. getPendingUpload hands out
 * up to 20 of them, oldest first, and callers mark each one with updateUploadStatus. Dates are
 * compared as text, so ordering and range deletes depend on a format that sorts as a string.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyAnalysisDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(analysis: DailyAnalysisEntity)

    @Insert
    suspend fun insertAll(analyses: List<DailyAnalysisEntity>)

    /**
     * Several rows can share a user, metric and date. This returns the one with the latest
     * createdAt.
     */
    @Query("SELECT * FROM daily_health_analysis WHERE userId = :userId AND metricType = :metricType AND analysisDate = :analysisDate ORDER BY createdAt DESC LIMIT 1")
    suspend fun getAnalysis(userId: String, metricType: String, analysisDate: String): DailyAnalysisEntity?

    @Query("SELECT * FROM daily_health_analysis WHERE userId = :userId AND analysisDate = :date")
    suspend fun getAnalysisByDate(userId: String, date: String): List<DailyAnalysisEntity>

    /**
     * The flow re-emits the whole list each time the table changes, newest createdAt first.
     */
    @Query("SELECT * FROM daily_health_analysis WHERE userId = :userId AND analysisDate = :date ORDER BY createdAt DESC")
    fun observeAnalysisByDate(userId: String, date: String): Flow<List<DailyAnalysisEntity>>

    /**
     * analysisDate is sorted as text, so a limit of 7 gives the seven latest dates only if dates
     * are zero-padded with the year first.
     */
    @Query("SELECT * FROM daily_health_analysis WHERE userId = :userId AND metricType = :metricType ORDER BY analysisDate DESC LIMIT :limit")
    suspend fun getRecentAnalysis(userId: String, metricType: String, limit: Int): List<DailyAnalysisEntity>

    @Query("SELECT * FROM daily_health_analysis WHERE userId = :userId ORDER BY analysisDate DESC LIMIT :limit")
    suspend fun getRecentAllAnalysis(userId: String, limit: Int): List<DailyAnalysisEntity>

    /**
     * Returns at most 20 rows, oldest created first. A row stays in later results until
     * updateUploadStatus sets a status other than 0.
     */
    @Query("SELECT * FROM daily_health_analysis WHERE uploadStatus = 0 AND userId = :userId ORDER BY createdAt ASC LIMIT 20")
    suspend fun getPendingUpload(userId: String): List<DailyAnalysisEntity>

    @Query("UPDATE daily_health_analysis SET uploadStatus = :uploadStatus, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateUploadStatus(id: Long, uploadStatus: Int, updatedAt: Long)

    @Query("DELETE FROM daily_health_analysis WHERE userId = :userId")
    suspend fun deleteByUserId(userId: String)

    /**
     * Returns how many rows were deleted, which is 0 when nothing matched.
     */
    @Query("DELETE FROM daily_health_analysis WHERE userId = :userId AND metricType = :metricType AND analysisDate = :date")
    suspend fun deleteByUserIdMetricAndDate(userId: String, metricType: String, date: String): Int

    @Query("DELETE FROM daily_health_analysis WHERE userId = :userId AND analysisDate = :date")
    suspend fun deleteByUserIdAndDate(userId: String, date: String): Int

    /**
     * Unlike deleteByUserIdAndDate, this also matches deviceId, so analyses from the user's other
     * devices for that date stay.
     */
    @Query("DELETE FROM daily_health_analysis WHERE userId = :userId AND deviceId = :deviceId AND analysisDate = :date")
    suspend fun deleteByUserDeviceAndDate(userId: String, deviceId: String, date: String): Int

    /**
     * Compares as text across all users: every row whose analysisDate sorts below date is removed.
     */
    @Query("DELETE FROM daily_health_analysis WHERE analysisDate < :date")
    suspend fun deleteBeforeDate(date: String)

    /**
     * Counts rows waiting for upload across every user, while getPendingUpload is limited to one
     * user.
     */
    @Query("SELECT COUNT(*) FROM daily_health_analysis WHERE uploadStatus = 0")
    suspend fun countPendingUpload(): Int
}
