/*
 * Exercises the cloud repositories as a guest signed in on CloudRig's server. It covers profile,
 * avatar and settings pushes, log upload, ring binding, the outbox and batch upload rules, the MAC
 * authorization check and the app update check. Repositories are built directly from the rig's
 * APIs, database and dispatchers, not through the app. Tests that need a failing server stop the
 * rig's server partway through, so the offline paths run against the data the online paths left.
 * Outbox and batch tests then read the database to check which entries ended for good and which
 * wait for a retry.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.appupdate.AppUpdateCheckResult
import com.oblafen.ring.data.appupdate.AppUpdateCoordinator
import com.oblafen.ring.data.cloud.batch.CloudAutoUploadScheduler
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.cloud.batch.HeartRateBatchRepository
import com.oblafen.ring.data.local.entity.CloudOutboxEventType
import com.oblafen.ring.data.local.entity.CloudOutboxState
import com.oblafen.ring.data.local.entity.CloudSyncBatchState
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.remote.dto.BloodPressureCalibrationReq
import com.oblafen.ring.data.repository.DeviceRepositoryImpl
import com.oblafen.ring.data.user.HealthSettingsPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Profile, logs, ring binding, the cloud upload's refusal rules, the MAC check and the app update check, as a signed-in guest. */
@RunWith(RobolectricTestRunner::class)
class CloudDataJobsTest {
    private val rig = CloudRig()
    /**
     * Property initializers run top to bottom, so rig must stay declared above profile and
     * devices, which read it.
     */
    private val profile = CloudProfileRepository(
        rig.deps.profileApi, rig.db.cloudOutboxDao(), HealthSettingsPreferences(rig.context), rig.dispatchers,
    )
    private val mac = "C1:2B:3C:4D:5E:6F"

    @After
    fun close() = rig.close()

    /**
     * Each test that talks to the server first signs in as a guest; the session's localUserId then
     * owns the device and heart-rate rows.
     */
    private fun guest() = runBlocking { rig.cloudAuth.continueAsGuest().getOrThrow() }

    @Test
    fun uploadAvatarAndPushProfileAppStateAndHealthSettings() = runBlocking {
        guest()
        // A four-byte file in the cache directory is uploaded; only a non-blank result is checked.
        val avatar = File(rig.context.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        assertTrue(profile.uploadAvatar(avatar, 1L).getOrThrow().isNotBlank())
        // The profile pushed is the user returned by the local body-info update.
        val user = rig.users.updateUserBodyInfo("Ann", 170, 60, 0, 30, 2).getOrThrow()
        assertTrue(profile.updateProfile(user).isSuccess)
        assertTrue(profile.updateAppState(AppStateUpdate(true, true, false, 2L)).isSuccess)
        assertTrue(profile.updateHealthSettings(HealthSettingsUpdate(null, 8000, 480, 30, true, 3L)).isSuccess)
    }

    @Test
    fun uploadLogs() = runBlocking {
        guest()
        // The logger is initialized and written to first, so there is a log line to upload.
        AppLogger.initialize(rig.context)
        AppLogger.w("Test", "a line to upload")
        assertTrue(CloudLogRepository(rig.context, rig.deps.profileApi, rig.dispatchers).uploadLogs().getOrThrow().isNotBlank())
    }

    private val devices = CloudDeviceRepository(rig.deps.deviceApi, rig.db.deviceDao(), rig.db.cloudOutboxDao(), rig.dispatchers)

    /**
     * Builds a bound ring row with the fixed id dev-1, which the binding and outbox tests look up
     * again.
     */
    private fun ring(userId: Long) = DeviceEntity(
        "dev-1", userId, mac, "Ring R1", "R1", null, "1.0.3", "A", 82, 7, true, true,
        1L, null, null, null, null, 0, 1L, 1L,
    )

    @Test
    fun bindRingAndPushDeviceInfo() = runBlocking {
        val device = ring(guest().localUserId)
        rig.db.deviceDao().upsert(device)
        val bound = devices.bindDevice(device).getOrThrow()
        val row = rig.db.deviceDao().getDevice("dev-1")!!
        // Binding writes the server's device id back into the local row and sets its
        // cloudBindingStatus to 2.
        assertEquals(bound.serverDeviceId, row.serverDeviceId)
        assertEquals(2, row.cloudBindingStatus)
        // The info push sends the stored row with only the battery value changed.
        assertTrue(devices.updateDeviceInfo(row.copy(batteryPercent = 50)).isSuccess)
    }

    @Test
    fun anUploadRunEndsAnOutboxEntryRefusedForGoodAndLetsAFailedOneWait() = runBlocking {
        val device = ring(guest().localUserId)
        rig.db.deviceDao().upsert(device)
        devices.bindDevice(device).getOrThrow()
        // The scheduler runs in this runBlocking scope, and uploadOnce is called directly rather
        // than waiting for a schedule.
        val scheduler = CloudAutoUploadScheduler(
            rig.db, rig.users, DeviceRepositoryImpl(rig.db.deviceDao(), rig.dispatchers), rig.cloudAuth, devices, profile,
            rig.appState, CloudEcgRepository(rig.deps.dataApi, rig.dispatchers), CloudBatchUploader(rig.db.cloudSyncBatchDao(), rig.dispatchers),
            rig.deps.dataApi, rig.context.filesDir, rig.dispatchers, this,
        )
        // The server refuses a systolic value under the diastolic one for good (PARAM_ERROR).
        devices.queueCalibration(CloudOutboxEventType.BP_CALIBRATION, "dev-1", BloodPressureCalibrationReq(80, 120, clientUpdatedAt = 1L))
        profile.queueAppStateUpdate(AppStateUpdate(true, false, false, 1L))
        scheduler.uploadOnce()
        val outbox = rig.db.cloudOutboxDao()
        // Outbox ids are the event type and its key joined by a colon.
        val refused = outbox.getById("BP_CALIBRATION:dev-1")!!
        // The permanent refusal keeps the server's error code 10001 on the entry.
        assertEquals(listOf(CloudOutboxState.FAILED_PERMANENT, "10001"), listOf(refused.state, refused.lastErrorCode))
        assertEquals(CloudOutboxState.ACKED, outbox.getById("APP_STATE:app_state")!!.state)
        // Offline, a newer app state fails and waits for a later run instead of being sent on every run.
        profile.queueAppStateUpdate(AppStateUpdate(true, true, false, 2L))
        rig.server.stop()
        scheduler.uploadOnce()
        // Two runs but one attempt: the second run skips the entry because its nextRetryAt is
        // still ahead, which the last check confirms.
        scheduler.uploadOnce()
        // The newer state was queued under the same APP_STATE:app_state id, so it replaced the
        // acknowledged entry.
        val waiting = outbox.getById("APP_STATE:app_state")!!
        assertEquals(listOf(CloudOutboxState.FAILED_RETRYABLE, 1), listOf(waiting.state, waiting.attemptCount))
        assertTrue(waiting.nextRetryAt > System.currentTimeMillis())
    }

    @Test
    fun aBatchRefusedForGoodIsNotSentAgain() = runBlocking {
        val userId = guest().localUserId
        // One history heart-rate row for the guest is the only pending record.
        rig.db.heartRateDao().upsert(HeartRateEntity("hr-1", null, userId, mac, 1L, 72, 0, "device_history", createdAt = 1L, updatedAt = 1L))
        val heartRates = HeartRateBatchRepository(
            rig.deps.dataApi, rig.db.heartRateDao(), rig.db.cloudSyncBatchDao(),
            CloudBatchUploader(rig.db.cloudSyncBatchDao(), rig.dispatchers), rig.dispatchers, userId,
        )
        // Without a server device id the server refuses the batch for good (PARAM_ERROR): its record is handled.
        assertEquals(1L, heartRates.uploadPendingRecords(mac, "").getOrThrow().failedCount)
        // The refused record is no longer pending and its batch is stored as FAILED_PERMANENT, so
        // a later upload does not pick it up again.
        assertEquals(0, heartRates.getPendingCount())
        assertEquals(1, rig.db.cloudSyncBatchDao().countByState(CloudSyncBatchState.FAILED_PERMANENT))
    }

    @Test
    fun macCheckIsRefusedAndACachedAuthorizationServesOnlyWhenOffline() = runBlocking {
        guest()
        val auth = DeviceAuthorizationRepository(rig.deps.deviceApi, rig.db.deviceAuthorizationDao(), rig.dispatchers)
        // The refusal comes back as a failed Result holding a DeviceAuthorizationException with
        // reason MAC_NOT_AUTHORIZED.
        val refused = auth.ensureAuthorized(mac).exceptionOrNull() as DeviceAuthorizationException
        assertEquals(DeviceAuthorizationFailureReason.MAC_NOT_AUTHORIZED, refused.reason)
        // A stored authorization does not outrank the server's refusal; it serves only when the check throws.
        val cached = DeviceAuthorizationEntity(mac, "b", "Brand", null, null, 1L, 1L)
        rig.db.deviceAuthorizationDao().upsert(cached)
        // With the server reachable, the cached row is ignored and the refusal stands.
        assertTrue(auth.ensureAuthorized(mac).isFailure)
        rig.server.stop()
        // Once the server is stopped the check fails to reach it, and the exact cached entity is
        // returned.
        assertEquals(cached, auth.ensureAuthorized(mac).getOrThrow())
    }

    @Test
    fun checkForAnUpdateAndDismissIt() = runBlocking {
        // The coordinator runs in this test's scope, and the lambda supplies the version
        // repository it checks against.
        val coordinator = AppUpdateCoordinator(rig.context, this, rig.dispatchers, MutableStateFlow(true)) {
            CloudAppVersionRepository(rig.deps.appApi, rig.dispatchers)
        }
        // With no version published, the manual check reports no update.
        assertEquals(AppUpdateCheckResult.NoUpdate, coordinator.checkForUpdate("profile_app_version", manual = true))
        // Publishes version 9.0.0 with version code 900, which the next manual check offers.
        rig.server.publishAppVersion("9.0.0", 900, false, "New", "Notes", byteArrayOf(1, 2, 3))
        assertEquals(AppUpdateCheckResult.UpdatePrompted, coordinator.checkForUpdate("profile_app_version", manual = true))
        assertEquals(900L, coordinator.updateInfo.value!!.latestVersionCode)
        // Dismissing clears the update info that was being offered.
        coordinator.dismissCurrentUpdate()
        assertNull(coordinator.updateInfo.value)
        // A dismissed version is not offered again by the automatic check.
        assertEquals(AppUpdateCheckResult.IgnoredByUser, coordinator.checkForUpdate("auto", manual = false))
    }
}
