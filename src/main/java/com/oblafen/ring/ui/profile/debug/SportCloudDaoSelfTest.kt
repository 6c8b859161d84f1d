/*
 * Runs a check of the sport cloud-upload DAOs against the live database and returns a pass
 * message, throwing IllegalStateException at the first failed expectation. run opens one Room
 * transaction and verifies the schema version, columns and indexes. It then inserts a fixed set of
 * sessions and realtime samples under a random suffix, and walks the pending-session cursor, the
 * parent-ACK gate for samples and parent-failure blocking. The session and sample builders fill
 * every entity field, so only owner, ids, times and status differ between rows, and a finally
 * block deletes the inserted rows whether the checks pass or fail.
 */
package com.oblafen.ring.ui.profile.debug

import androidx.room.withTransaction
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import java.util.UUID

/**
 * Touches only the schema metadata and rows whose ids carry the per-run suffix.
 */
class SportCloudDaoSelfTest(private val db: AppDatabase) {

    /**
     * Because the body runs inside withTransaction, a failed check rolls back the transaction; the
     * finally block still deletes the rows explicitly before that happens.
     */
    suspend fun run(): String = db.withTransaction {
        verifySchema()
        // The random suffix keeps localIds and the device id unique to each run, so rows left by
        // another run cannot match the pending queries.
        val suffix = UUID.randomUUID().toString()
        val deviceId = "sport-cloud-self-test-$suffix"
        val userId = -24L
        val now = System.currentTimeMillis()

        // Active is the oldest row at now-120000 but has no endTime; the first-page check expects
        // it to be filtered out, along with the "stop_timeout" row.
        val active = session("active-$suffix", userId, deviceId, now - 120_000L, "active")
        // completed and interrupted share startTime now-119000, so their expected order can only
        // come from the localId part of the cursor, where "completed-a-..." sorts before
        // "interrupted-b-...".
        val completed =
            session("completed-a-$suffix", userId, deviceId, now - 119_000L, "completed")
        val interrupted =
            session("interrupted-b-$suffix", userId, deviceId, now - 119_000L, "interrupted")
        val unknownTerminal =
            session("unknown-$suffix", userId, deviceId, now - 118_000L, "stop_timeout")
        // 已ACK的他人父Session，用于校验归属隔离
        val foreign =
            session("foreign-$suffix", userId - 1L, "$deviceId-foreign", now - 120_000L, "completed")
                .copy(uploadStatus = 1)

        val completedSample = sample("sample-completed-$suffix", completed, now - 105_000L)
        val interruptedSample = sample("sample-interrupted-$suffix", interrupted, now - 90_000L)
        // This sample carries the test owner's userId and deviceId, but its parent is the foreign
        // session (userId -25, already status 1), so the owner check must still reject it.
        val crossOwnerSample = sample("sample-cross-owner-$suffix", foreign, now - 75_000L)
            .copy(userId = userId, deviceId = deviceId)

        // The id lists are built before any insert, so the finally block can delete every row even
        // if an upsert fails partway through.
        val sessionIds = listOf(
            active.localId,
            completed.localId,
            interrupted.localId,
            unknownTerminal.localId,
            foreign.localId
        )
        val sampleIds = listOf(
            completedSample.localId,
            interruptedSample.localId,
            crossOwnerSample.localId
        )

        return@withTransaction try {
            val sessionDao = db.sportSessionDao()
            val sampleDao = db.sportRealtimeSampleDao()
            listOf(active, completed, interrupted, unknownTerminal, foreign).forEach {
                sessionDao.upsert(it)
            }
            listOf(completedSample, interruptedSample, crossOwnerSample).forEach {
                sampleDao.upsert(it)
            }

            // Paging starts with both cursor fields null; limit 1 forces the second page to depend
            // on the (startTime, localId) cursor taken from the first.
            val firstSessionPage = sessionDao.findPending(
                userId,
                deviceId,
                afterStartTime = null,
                afterLocalId = null,
                limit = 1
            )
            check(firstSessionPage.singleOrNull()?.localId == completed.localId) {
                "active/未知状态过滤或首个游标页错误: ${firstSessionPage.map { it.localId }}"
            }
            val first = firstSessionPage.single()
            val secondSessionPage = sessionDao.findPending(
                userId,
                deviceId,
                afterStartTime = first.startTime,
                afterLocalId = first.localId,
                limit = 1
            )
            check(secondSessionPage.singleOrNull()?.localId == interrupted.localId) {
                "稳定游标第二页错误: ${secondSessionPage.map { it.localId }}"
            }
            // Only completed and interrupted count as pending; active, the unknown-status row and
            // the foreign owner's session are excluded.
            check(sessionDao.countPending(userId, deviceId) == 2) { "Session pending计数错误" }

            // Sample依赖父Session ACK，此时必须不可上传。
            check(sampleDao.countPending(userId, deviceId) == 0) {
                "父Session未ACK时Sample不应可上传"
            }
            // Status 1 is the acknowledged state, as the check messages use it, and the call must
            // report exactly one updated row.
            check(sessionDao.markUploadStatuses(listOf(completed.localId), 1) == 1)
            val samples = sampleDao.findPending(
                userId,
                deviceId,
                afterStartTime = null,
                afterLocalId = null,
                limit = 100
            )
            // Only the completed sample is expected: the interrupted sample's parent is still
            // unacknowledged, and the cross-owner sample's parent belongs to another owner.
            check(samples.map { it.localId } == listOf(completedSample.localId)) {
                "父ACK或父子归属门禁错误: ${samples.map { it.localId }}"
            }
            check(sampleDao.markUploadStatuses(listOf(completedSample.localId), 1) == 1)
            // Once the only eligible sample is acknowledged, nothing should remain pending for
            // this owner.
            check(sampleDao.countPending(userId, deviceId) == 0) { "Sample ACK后仍为pending" }

            // Status 2 marks the interrupted parent as permanently failed;
            // markBlockedByParentSessionIds must then move its single child sample to status 2 as
            // well.
            check(sessionDao.markUploadStatuses(listOf(interrupted.localId), 2) == 1)
            check(sampleDao.markBlockedByParentSessionIds(listOf(interrupted.localId)) == 1)
            check(sampleDao.getBySession(interrupted.localId).single().uploadStatus == 2) {
                "父永久失败未阻断子Sample"
            }

            "Sport cloud DAO self-test PASSED · schema=v28 terminal=filtered cursor=stable " +
                "owner=isolated parent-gate=ok blocked=ok"
        } finally {
            // Samples are deleted before sessions, in both cases using the id lists captured
            // above.
            db.sportRealtimeSampleDao().deleteByLocalIds(sampleIds)
            db.sportSessionDao().deleteByLocalIds(sessionIds)
        }
    }

    /**
     * Reads schema metadata through the raw SQLite helper, so a missing column or index fails
     * before any rows are written.
     */
    private fun verifySchema() {
        val database = db.openHelper.writableDatabase
        check(database.version == 28) {
            "数据库版本=${database.version}, expected=28"
        }
        check("uploadStatus" in queryNames("PRAGMA table_info(sport_session)", "name"))
        check("controlState" in queryNames("PRAGMA table_info(sport_session)", "name"))
        check("lastMonitoringModeAt" in queryNames("PRAGMA table_info(sport_session)", "name"))
        check("sportRealtimeReleasedAt" in
            queryNames("PRAGMA table_info(sport_session)", "name"))
        check("uploadStatus" in queryNames("PRAGMA table_info(sport_realtime_sample)", "name"))
        check("index_sport_session_cloud_pending" in
            queryNames("PRAGMA index_list(sport_session)", "name"))
        check("index_sport_realtime_cloud_pending" in
            queryNames("PRAGMA index_list(sport_realtime_sample)", "name"))
    }

    private fun queryNames(sql: String, column: String): Set<String> =
        db.openHelper.writableDatabase.query(sql).use { cursor ->
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            buildSet {
                while (cursor.moveToNext()) add(cursor.getString(columnIndex))
            }
        }

    /**
     * endTime, durationSeconds and stopCommandResult follow status: for "active" they are null, 0
     * and null; otherwise, for example, startTime now-119000 gives endTime now-59000, 60 seconds
     * and stopCommandResult equal to the status string.
     */
    private fun session(
        localId: String,
        userId: Long,
        deviceId: String,
        startTime: Long,
        status: String
    ): SportSessionEntity = SportSessionEntity(
        localId = localId,
        userId = userId,
        deviceId = deviceId,
        sportType = "outdoor_run",
        sdkSportType = 3,
        startTime = startTime,
        endTime = if (status == "active") null else startTime + 60_000L,
        durationSeconds = if (status == "active") 0 else 60,
        distanceMeters = 100,
        avgHeartRate = 80,
        caloriesKcal = 10,
        maxHeartRate = 90,
        minHeartRate = 80,
        steps = 100,
        dataSource = "self_test",
        status = status,
        startCommandResult = "success",
        stopCommandResult = if (status == "active") null else status,
        startErrorMessage = null,
        stopErrorMessage = null,
        createdAt = startTime,
        updatedAt = startTime
    )

    /**
     * Copies owner, device, session id and sport type from the parent, so a sample matches its
     * parent's owner unless copied afterwards; each bucket spans 15000 ms from bucketStartTime,
     * and the unnamed arguments bind by constructor position.
     */
    private fun sample(
        localId: String,
        session: SportSessionEntity,
        bucketStartTime: Long
    ): SportRealtimeSampleEntity = SportRealtimeSampleEntity(
        localId = localId,
        userId = session.userId,
        deviceId = session.deviceId,
        sessionId = session.localId,
        sportType = session.sportType,
        sdkSportType = session.sdkSportType,
        bucketStartTime = bucketStartTime,
        bucketEndTime = bucketStartTime + 15_000L,
        sampleCount = 3,
        heartRateAvg = 85,
        heartRateMin = 80,
        heartRateMax = 95,
        stepDelta = 10,
        calorieDelta = 1,
        distanceDelta = 8,
        10,
        20,
        1,
        2,
        8,
        16,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        createdAt = bucketStartTime,
        updatedAt = bucketStartTime
    )
}
