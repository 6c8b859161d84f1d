package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.CloudOutboxEntity

@Dao
interface CloudOutboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: CloudOutboxEntity)

    /**
     * Returns one row at a time, least recently updated first. A next_retry_at of 0 makes a row
     * ready at once.
     */
    @Query(
        """
        SELECT * FROM cloud_outbox
        WHERE upload_status = :state
        AND next_retry_at <= :now
        ORDER BY updated_at ASC
        LIMIT 1
        """
    )
    suspend fun findReadyForUpload(
        state: Int,
        now: Long
    ): CloudOutboxEntity?

    @Query("SELECT * FROM cloud_outbox WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CloudOutboxEntity?

    @Query("UPDATE cloud_outbox SET upload_status = :state, attempt_count = :attemptCount, next_retry_at = :nextRetryAt, last_error_code = :lastErrorCode, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateState(
        id: String,
        state: Int,
        attemptCount: Int,
        nextRetryAt: Long,
        lastErrorCode: String,
        updatedAt: Long
    )

    /**
     * Does nothing if the id is absent.
     */
    @Query("DELETE FROM cloud_outbox WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM cloud_outbox")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM cloud_outbox WHERE upload_status = :state")
    suspend fun countByState(state: Int): Int

    /**
     * The id is built as eventType + ':' + aggregateId, for example "e" and "42" give "e:42", so
     * each pair holds at most one row. A repeat keeps created_at, replaces the payload and resets
     * attempts, retry time and error, so the retry cycle starts over.
     */
    @Query(
        """
        INSERT INTO cloud_outbox (
            id, event_type, aggregate_id, source_updated_at, payload_json, upload_status,
            attempt_count, next_retry_at, last_error_code, created_at, updated_at
        ) VALUES (
            :eventType || ':' || :aggregateId, :eventType, :aggregateId, :sourceUpdatedAt, :payloadJson, :state,
            0, 0, '', :updatedAt, :updatedAt
        )
        ON CONFLICT(id) DO UPDATE SET
            source_updated_at = excluded.source_updated_at,
            payload_json = excluded.payload_json,
            upload_status = excluded.upload_status,
            attempt_count = 0,
            next_retry_at = 0,
            last_error_code = '',
            updated_at = excluded.updated_at
        """
    )
    suspend fun updateOrMarkPending(
        eventType: String,
        aggregateId: String,
        state: Int,
        sourceUpdatedAt: Long,
        payloadJson: String?,
        updatedAt: Long
    )

    /**
     * Returns 0 or 1, since the id above allows at most one row per pair.
     */
    @Query("SELECT COUNT(*) FROM cloud_outbox WHERE event_type = :eventType AND aggregate_id = :aggregateId AND upload_status = :state")
    suspend fun countByTypeAggregateAndState(eventType: String, aggregateId: String, state: Int): Int

    /**
     * Returns the most recently updated row whose state differs from excludeState, or null.
     */
    @Query("SELECT * FROM cloud_outbox WHERE event_type = :eventType AND aggregate_id = :aggregateId AND upload_status != :excludeState ORDER BY updated_at DESC LIMIT 1")
    suspend fun findLatestByTypeAndAggregate(eventType: String, aggregateId: String, excludeState: Int): CloudOutboxEntity?

    @Query("DELETE FROM cloud_outbox WHERE event_type = :eventType AND aggregate_id = :aggregateId")
    suspend fun deleteByTypeAndAggregate(eventType: String, aggregateId: String)

    @Query("DELETE FROM cloud_outbox WHERE upload_status = :state")
    suspend fun deleteByState(state: Int)
}
