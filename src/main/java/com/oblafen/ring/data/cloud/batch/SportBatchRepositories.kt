/*
 * Uploads locally stored sport sessions and realtime samples to the cloud in keyset-paged batches
 * and combines the server acknowledgements. uploadSportPages fetches a page after the last
 * (createdAt, localId) cursor, maps each entity to a DTO with a mapper such as sportSessionDto,
 * sends the page through CloudBatchUploader, hands that page's ack to the caller, and then folds
 * it into a running total that starts from an empty ack. The first failed upload ends the loop and
 * returns that failure. sportAckDisposition reduces an ack to the record ids the caller can act
 * on.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.SportRealtimeSampleRecordDto
import com.oblafen.ring.data.remote.dto.SportSessionRecordDto

/**
 * Keeps distinct acknowledged ids and distinct ids of errors marked not retryable, so a retryable
 * error's record is in neither list. Example: acked [a, a, b] with errors c (not retryable) and d
 * (retryable) gives [a, b] and [c].
 */
internal fun sportAckDisposition(ack: BatchAckData): SportAckDisposition =
    SportAckDisposition(
        ack.ackedClientRecordIds.distinct(),
        ack.errors.filter { !it.retryable }.map { it.clientRecordId }.distinct(),
    )

/**
 * A page shorter than this ends the loop, so fetchPage is expected to return at most this many
 * rows per call.
 */
private const val PAGE_SIZE = 100

/**
 * fetchPage gets the cursor of the previous page's last row and must order rows by the same keys
 * that cursor reads, or rows are skipped or sent twice.
 */
internal suspend fun <Entity, Dto : Any> uploadSportPages(
    recordType: String,
    cloudBatchUploader: CloudBatchUploader,
    localDeviceId: String,
    serverDeviceId: String,
    fetchPage: suspend (Long?, String?) -> List<Entity>,
    cursor: (Entity) -> Pair<Long, String>,
    toDto: (Entity) -> Dto,
    dtoId: (Dto) -> String,
    upload: suspend (String, String, Long, List<Dto>) -> Result<BatchAckData>,
    handleAck: suspend (BatchAckData) -> Unit,
): Result<BatchAckData> {
    // With no rows at all, this empty ack with status EMPTY and zero counts is the success value.
    var total = emptySportAck()
    var lastCreatedAt: Long? = null
    var lastLocalId: String? = null
    while (true) {
        // Both cursor parts are null on the first call.
        val page = fetchPage(lastCreatedAt, lastLocalId)
        if (page.isEmpty()) break
        val dtos = page.map(toDto)
        // The request parts are packed into one pair so the suspend uploader receives a single value.
        val ack = cloudBatchUploader.uploadBatch(
            recordType,
            localDeviceId,
            serverDeviceId,
            dtos,
            dtoId,
            { batchId: String, device: String, timestamp: Long, values: List<Dto> ->
                Triple(batchId, device, timestamp) to values
            },
            { request: Pair<Triple<String, String, Long>, List<Dto>> ->
                upload(request.first.first, request.first.second, request.first.third, request.second)
            },
        ).getOrElse { return Result.failure(it) }
        // Runs once per page before merging, so pages already handled stay handled even if a later
        // page fails and the call returns failure.
        handleAck(ack)
        total = total.merge(ack)
        val last = cursor(page.last())
        lastCreatedAt = last.first
        lastLocalId = last.second
        // Example: 250 rows are sent as 100, 100 and 50, stopping after the short page. With 200
        // rows, a third fetch returns nothing and the empty check ends the loop.
        if (page.size < PAGE_SIZE) break
    }
    AppLogger.i("SportBatchRepository", "$recordType upload finish total=${total.totalCount}")
    return Result.success(total)
}

/**
 * Serves as the starting value for merge, adding nothing to any count or list.
 */
private fun emptySportAck(): BatchAckData = BatchAckData(
    batchId = "",
    status = "EMPTY",
    totalCount = 0,
    acceptedCount = 0,
    duplicatedCount = 0,
    failedCount = 0,
    ackedClientRecordIds = emptyList(),
    errors = emptyList(),
)

/**
 * Counts add and id and error lists concatenate, while batchId and status come from the newer ack.
 * Example: 100 then 50 gives totalCount 150 with the second page's batchId.
 */
private fun BatchAckData.merge(other: BatchAckData): BatchAckData = BatchAckData(
    batchId = other.batchId,
    status = other.status,
    totalCount = totalCount + other.totalCount,
    acceptedCount = acceptedCount + other.acceptedCount,
    duplicatedCount = duplicatedCount + other.duplicatedCount,
    failedCount = failedCount + other.failedCount,
    ackedClientRecordIds = ackedClientRecordIds + other.ackedClientRecordIds,
    errors = errors + other.errors,
)

/**
 * localId becomes clientRecordId, the id the ack lists carry. Numbers widen to Long, and absent
 * heart rates stay null.
 */
internal fun sportSessionDto(entity: SportSessionEntity): SportSessionRecordDto = SportSessionRecordDto(
    clientRecordId = entity.localId,
    sportType = entity.sportType,
    sdkSportType = entity.sdkSportType.toLong(),
    startTime = entity.startTime,
    endTime = entity.endTime,
    durationSeconds = entity.durationSeconds.toLong(),
    steps = entity.steps.toLong(),
    distanceMeters = entity.distanceMeters.toLong(),
    caloriesKcal = entity.caloriesKcal.toLong(),
    avgHeartRate = entity.avgHeartRate?.toLong(),
    minHeartRate = entity.minHeartRate?.toLong(),
    maxHeartRate = entity.maxHeartRate?.toLong(),
    dataSource = entity.dataSource,
    status = entity.status,
    startCommandResult = entity.startCommandResult,
    stopCommandResult = entity.stopCommandResult,
    startErrorMessage = entity.startErrorMessage,
    stopErrorMessage = entity.stopErrorMessage,
    clientCreatedAt = entity.createdAt,
    clientUpdatedAt = entity.updatedAt,
)

/**
 * sessionId is sent as sessionClientRecordId, linking the sample to its session's clientRecordId.
 * tempAvg becomes a Double, while every other number becomes a Long and nulls stay null.
 */
internal fun sportRealtimeSampleDto(entity: SportRealtimeSampleEntity): SportRealtimeSampleRecordDto =
    SportRealtimeSampleRecordDto(
        clientRecordId = entity.localId,
        sessionClientRecordId = entity.sessionId,
        sportType = entity.sportType,
        sdkSportType = entity.sdkSportType.toLong(),
        bucketStartTime = entity.bucketStartTime,
        bucketEndTime = entity.bucketEndTime,
        sampleCount = entity.sampleCount.toLong(),
        heartRateAvg = entity.heartRateAvg?.toLong(),
        heartRateMin = entity.heartRateMin?.toLong(),
        heartRateMax = entity.heartRateMax?.toLong(),
        stepDelta = entity.stepDelta.toLong(),
        calorieDelta = entity.calorieDelta.toLong(),
        distanceDelta = entity.distanceDelta.toLong(),
        rawStepStart = entity.rawStepStart?.toLong(),
        rawStepEnd = entity.rawStepEnd?.toLong(),
        rawCalorieStart = entity.rawCalorieStart?.toLong(),
        rawCalorieEnd = entity.rawCalorieEnd?.toLong(),
        rawDistanceStart = entity.rawDistanceStart?.toLong(),
        rawDistanceEnd = entity.rawDistanceEnd?.toLong(),
        recordTimeStart = entity.recordTimeStart?.toLong(),
        recordTimeEnd = entity.recordTimeEnd?.toLong(),
        bloodOxygenAvg = entity.bloodOxygenAvg?.toLong(),
        sbpAvg = entity.sbpAvg?.toLong(),
        dbpAvg = entity.dbpAvg?.toLong(),
        respirationRateAvg = entity.respirationRateAvg?.toLong(),
        tempAvg = entity.tempAvg?.toDouble(),
        ppiAvg = entity.ppiAvg?.toLong(),
        vo2maxAvg = entity.vo2maxAvg?.toLong(),
        clientCreatedAt = entity.createdAt,
        clientUpdatedAt = entity.updatedAt,
    )
