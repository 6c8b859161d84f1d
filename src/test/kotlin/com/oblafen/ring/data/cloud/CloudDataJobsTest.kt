package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.appupdate.AppUpdateCheckResult
import com.oblafen.ring.data.appupdate.AppUpdateCoordinator
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity
import com.oblafen.ring.data.local.entity.DeviceEntity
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

/** Profile, logs, ring binding, the MAC check and the app update check, as a signed-in guest. */
@RunWith(RobolectricTestRunner::class)
class CloudDataJobsTest {
    private val rig = CloudRig()
    private val profile = CloudProfileRepository(
        rig.deps.profileApi, rig.db.cloudOutboxDao(), HealthSettingsPreferences(rig.context), rig.dispatchers,
    )
    private val mac = "C1:2B:3C:4D:5E:6F"

    @After
    fun close() = rig.close()

    private fun guest() = runBlocking { rig.cloudAuth.continueAsGuest().getOrThrow() }

    @Test
    fun uploadAvatarAndPushProfileAppStateAndHealthSettings() = runBlocking {
        guest()
        val avatar = File(rig.context.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        assertTrue(profile.uploadAvatar(avatar, 1L).getOrThrow().isNotBlank())
        val user = rig.users.updateUserBodyInfo("Ann", 170, 60, 0, 30, 2).getOrThrow()
        assertTrue(profile.updateProfile(user).isSuccess)
        assertTrue(profile.updateAppState(AppStateUpdate(true, true, false, 2L)).isSuccess)
        assertTrue(profile.updateHealthSettings(HealthSettingsUpdate(null, 8000, 480, 30, true, 3L)).isSuccess)
    }

    @Test
    fun uploadLogs() = runBlocking {
        guest()
        AppLogger.initialize(rig.context)
        AppLogger.w("Test", "a line to upload")
        assertTrue(CloudLogRepository(rig.context, rig.deps.profileApi, rig.dispatchers).uploadLogs().getOrThrow().isNotBlank())
    }

    @Test
    fun bindRingAndPushDeviceInfo() = runBlocking {
        val userId = guest().localUserId
        val device = DeviceEntity(
            "dev-1", userId, mac, "Ring R1", "R1", null, "1.0.3", "A", 82, 7, true, true,
            1L, null, null, null, null, 0, 1L, 1L,
        )
        rig.db.deviceDao().upsert(device)
        val devices = CloudDeviceRepository(rig.deps.deviceApi, rig.db.deviceDao(), rig.db.cloudOutboxDao(), rig.dispatchers)
        val bound = devices.bindDevice(device).getOrThrow()
        val row = rig.db.deviceDao().getDevice("dev-1")!!
        assertEquals(bound.serverDeviceId, row.serverDeviceId)
        assertEquals(2, row.cloudBindingStatus)
        assertTrue(devices.updateDeviceInfo(row.copy(batteryPercent = 50)).isSuccess)
    }

    @Test
    fun macCheckIsRefusedAndACachedAuthorizationServesOnlyWhenOffline() = runBlocking {
        guest()
        val auth = DeviceAuthorizationRepository(rig.deps.deviceApi, rig.db.deviceAuthorizationDao(), rig.dispatchers)
        val refused = auth.ensureAuthorized(mac).exceptionOrNull() as DeviceAuthorizationException
        assertEquals(DeviceAuthorizationFailureReason.MAC_NOT_AUTHORIZED, refused.reason)
        // A stored authorization does not outrank the server's refusal; it serves only when the check throws.
        val cached = DeviceAuthorizationEntity(mac, "b", "Brand", null, null, 1L, 1L)
        rig.db.deviceAuthorizationDao().upsert(cached)
        assertTrue(auth.ensureAuthorized(mac).isFailure)
        rig.server.stop()
        assertEquals(cached, auth.ensureAuthorized(mac).getOrThrow())
    }

    @Test
    fun checkForAnUpdateAndDismissIt() = runBlocking {
        val coordinator = AppUpdateCoordinator(rig.context, this, rig.dispatchers, MutableStateFlow(true)) {
            CloudAppVersionRepository(rig.deps.appApi, rig.dispatchers)
        }
        assertEquals(AppUpdateCheckResult.NoUpdate, coordinator.checkForUpdate("profile_app_version", manual = true))
        rig.server.publishAppVersion("9.0.0", 900, false, "New", "Notes", byteArrayOf(1, 2, 3))
        assertEquals(AppUpdateCheckResult.UpdatePrompted, coordinator.checkForUpdate("profile_app_version", manual = true))
        assertEquals(900L, coordinator.updateInfo.value!!.latestVersionCode)
        coordinator.dismissCurrentUpdate()
        assertNull(coordinator.updateInfo.value)
        // A dismissed version is not offered again by the automatic check.
        assertEquals(AppUpdateCheckResult.IgnoredByUser, coordinator.checkForUpdate("auto", manual = false))
    }
}
