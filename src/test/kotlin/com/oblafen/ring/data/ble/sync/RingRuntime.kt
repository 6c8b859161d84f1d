package com.oblafen.ring.data.ble.sync

import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.testing.ScreenTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * RingApp as it runs after consent: local identity, database, BLE runtime and sync coordinator, connected to the
 * stand-in ring from behind the MAC authorization check (the connection layer that DeviceConnectAction calls once
 * the check has passed). Suspending calls run on IO while the test thread turns the main looper.
 */
internal class RingRuntime {
    val app: RingApp = ApplicationProvider.getApplicationContext()
    val mac = "C1:2B:3C:4D:5E:6F"

    fun start(connect: Boolean = true): RingRuntime {
        app.startRuntimeAfterConsent()
        until("database") { app.localIdentityReady.isCompleted && app.dbInitialized }
        check(io { app.ensureSyncCoordinatorInitialized() })
        if (connect) connect()
        return this
    }

    fun connect() {
        io { app.bleClient.connectionController.connect(mac) }
        until("connected") { app.bleClient.connectionState.value is BleConnectionState.Connected }
    }

    val userId: Long get() = io { app.userRepository.getCurrentUser()!!.userId }

    fun <T> io(block: suspend () -> T): T {
        val job = app.appScope.async(Dispatchers.IO) { block() }
        until("io") { job.isCompleted }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ScreenTools.idle(20)
            Thread.sleep(2)
        }
    }
}
