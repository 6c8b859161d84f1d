package com.oblafen.ring.data.repository

import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device and capability repositories as the app builds them, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    /**
     * Lazy so the database is opened inside the test; the reset after each test makes the next
     * getInstance build a new one.
     */
    private val db by lazy { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()) }
    private val u = 7L
    private val mac = "C1:2B:3C:4D:5E:6F"

    @After
    fun tearDown() = resetDatabaseSingleton()

    @Test
    fun boundDeviceIsTrackedAndItsCapabilitiesDetectedFromTheRing() = runBlocking(Dispatchers.IO) {
        val devices = DeviceRepositoryImpl(db.deviceDao(), DispatcherProvider())
        devices.upsertDevice(DeviceEntity(mac, u, mac, "Ring R1", null, null, null, null, 80, null, isBound = true,
            isAutoConnectTarget = false, lastConnectedAt = null, lastDisconnectedAt = null, lastDisconnectReason = null,
            lastSyncAt = null, serverDeviceId = null, cloudBindingStatus = 0, createdAt = 1, updatedAt = 1))
        devices.markDeviceConnected(mac, mac, u, null, 0, 1_000)
        devices.setAutoConnectTarget(u, mac)
        // Both lookups are keyed by the user id and find the ring by its MAC as device id.
        assertEquals(mac, devices.observeLatestBoundDevice(u).first()?.deviceId)
        assertEquals(mac, devices.getAutoConnectTarget(u)?.deviceId)

        StandInRing.load("""{"mac": "$mac", "functions": ["isHasHeartRate", "isHasSleep"]}""")
        val capabilities = DeviceCapabilityRepositoryImpl(db.deviceCapabilityDao(), DispatcherProvider())
        val detected = capabilities.loadOrDetect(mac)
        assertEquals(CapabilityState.SUPPORTED, detected[CapabilityFunction.HEART_RATE])
        assertEquals(CapabilityState.UNSUPPORTED, detected[CapabilityFunction.BLOOD_OXYGEN])
        assertTrue(capabilities.isSupported(mac, CapabilityFunction.SLEEP))
        assertFalse(capabilities.isSupported(mac, CapabilityFunction.BLOOD_OXYGEN))
        // Detection stores its result, so the cached read returns the same map.
        assertEquals(detected, capabilities.getCachedCapabilities(mac))

        devices.unbindDevice(mac, "user_unbind")
        // After unbinding, no bound device is left for the user.
        assertNull(devices.getLatestBoundDevice(u))
    }
}
