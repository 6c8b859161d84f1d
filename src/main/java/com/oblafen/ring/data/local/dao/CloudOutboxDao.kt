/*
 * Keeps a queue of outgoing cloud events keyed by eventType and aggregateId. Producers enqueue
 * through updateOrMarkPending, which folds repeats for the same pair into one row. A worker takes
 * one ready row at a time with findReadyForUpload, records each outcome with updateState, and
 * removes rows by id, by pair or by state. The state codes are plain integers chosen by callers,
 * so the same value must be used to enqueue, find and count.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.CloudOutboxEntity

@Dao
interface CloudOutboxDao {
    /**
     * REPLACE on a key conflict deletes the old row and inserts this one, so createdAt and
     * attemptCount come from the given entity rather than being kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: CloudOutboxEntity)

    /**
     * Returns one row at a time, least recently updated first. A nextRetryAt of 0 makes a row
     * ready at once.
     */
    @Query(
        """
        SELECT * FROM cloud_outbox
        WHERE state = :state
        AND nextRetryAt <= :now
        ORDER BY updatedAt ASC
        LIMIT 1
        """
    )
    /**
     * now is compared with nextRetryAt, so it must come from the same clock that updateState used
     * when it set nextRetryAt.
     */
    suspend fun findReadyForUpload(
        state: Int,
        now: Long
    ): CloudOutboxEntity?

    @Query("SELECT * FROM cloud_outbox WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CloudOutboxEntity?

    @Query("UPDATE cloud_outbox SET state = :state, attemptCount = :attemptCount, nextRetryAt = :nextRetryAt, lastErrorCode = :lastErrorCode, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateState(
        id: String,
        state: Int,
        attemptCount: Int,
        nextRetryAt: Long,
        lastErrorCode: String,
        updatedAt: Long
    )

    /**
     * For rows written by updateOrMarkPending, the id to pass is eventType + ':' + aggregateId.
     */
    @Query("DELETE FROM cloud_outbox WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM cloud_outbox")
    suspend fun deleteAll()

    /**
     * Counts rows in one state across every event type.
     */
    @Query("SELECT COUNT(*) FROM cloud_outbox WHERE state = :state")
    suspend fun countByState(state: Int): Int

    /**
     * The id is built as eventType + ':' + aggregateId, for example "e" and "42" give "e:42", so
     * each pair holds at most one row. A repeat keeps createdAt, replaces the payload and resets
     * attempts, retry time and error, so the retry cycle starts over.
     */
    @Query(
        """
        INSERT INTO cloud_outbox (
            id, eventType, aggregateId, sourceUpdatedAt, payloadJson, state,
            attemptCount, nextRetryAt, lastErrorCode, createdAt, updatedAt
        ) VALUES (
            :eventType || ':' || :aggregateId, :eventType, :aggregateId, :sourceUpdatedAt, :payloadJson, :state,
            0, 0, '', :updatedAt, :updatedAt
        )
        ON CONFLICT(id) DO UPDATE SET
            sourceUpdatedAt = excluded.sourceUpdatedAt,
            payloadJson = excluded.payloadJson,
            state = excluded.state,
            attemptCount = 0,
            nextRetryAt = 0,
            lastErrorCode = '',
            updatedAt = excluded.updatedAt
        """
    )
    /**
     * state is taken from the argument on both insert and conflict, so calling this for a pair
     * that already has a row moves that row to the given state. payloadJson may be null.
     */
    suspend fun updateOrMarkPending(
        eventType: String,
        aggregateId: String,
        state: Int,
        sourceUpdatedAt: Long,
        payloadJson: String?,
        updatedAt: Long
    )

    @Query("SELECT COUNT(*) FROM cloud_outbox WHERE eventType = :eventType AND aggregateId = :aggregateId AND state = :state")
    suspend fun countByTypeAggregateAndState(eventType: String, aggregateId: String, state: Int): Int

    /**
     * Returns the most recently updated row for the pair that is not in excludeState, or null when
     * no such row exists.
     */
    @Query("SELECT * FROM cloud_outbox WHERE eventType = :eventType AND aggregateId = :aggregateId AND state != :excludeState ORDER BY updatedAt DESC LIMIT 1")
    suspend fun findLatestByTypeAndAggregate(eventType: String, aggregateId: String, excludeState: Int): CloudOutboxEntity?

    @Query("DELETE FROM cloud_outbox WHERE eventType = :eventType AND aggregateId = :aggregateId")
    suspend fun deleteByTypeAndAggregate(eventType: String, aggregateId: String)

    /**
     * Removes every row in the given state, whatever its event type.
     */
    @Query("DELETE FROM cloud_outbox WHERE state = :state")
    suspend fun deleteByState(state: Int)
}
