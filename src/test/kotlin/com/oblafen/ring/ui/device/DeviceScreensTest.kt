package com.oblafen.ring.ui.device

import android.Manifest
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The device page and the device scan, opened from the home tab's ring row, with the stand-in ring. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class DeviceScreensTest {
    @get:Rule val host = HostRule()
    private val mac = "C1:2B:3C:4D:5E:6F"

    private fun home(app: RingApp) = AppHost.show {
        AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
    }

    private fun toast(text: String) = AppHost.waitFor("toast $text") { ShadowToast.showedToast(text) }

    private fun confirm(activity: android.app.Activity, row: String, button: String) {
        ScreenTools.clickText(activity, row)
        AppHost.waitForTexts(button)
        ScreenTools.clickText(activity, button)
    }

    @Test
    fun devicePageDisconnectsReconnectsRestartsResetsAndUnbinds() {
        val app = AppHost.start(host)
        val activity = home(app)
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitForTexts("Connected")
        ScreenTools.clickText(activity, "Connected")
        AppHost.waitForTexts("My ring", "82%", mac, "Disconnect")

        confirm(activity, "Restart ring", "Restart")
        AppHost.waitFor("restart sent") { StandInRing.sent().contains("appShutDown(3)") }
        AppHost.waitForTexts("Reconnect") // the ring drops the link as it restarts; it stays bound
        // Reconnecting meets the MAC authorization check, which refuses this ring.
        ScreenTools.clickText(activity, "Reconnect")
        toast("Reconnect failed.")
        assertFalse(app.bleClient.connectionState.value is BleConnectionState.Connected)

        // Past the check: a user disconnect also releases the binding (the app's rule), so the page offers a search.
        AppHost.connectBehindCheck(app, mac)
        ScreenTools.clickText(activity, "Disconnect")
        toast("Disconnecting…")
        AppHost.waitForTexts("No ring is bound.", "Search for devices")
        assertFalse(app.bleClient.connectionState.value is BleConnectionState.Connected)

        AppHost.connectBehindCheck(app, mac)
        confirm(activity, "Factory reset", "Reset")
        toast("The ring was reset. Syncing settings…")
        assertTrue(StandInRing.sent().contains("settingRestoreFactory()"))

        AppHost.connectBehindCheck(app, mac)
        confirm(activity, "Unbind ring", "Unbind")
        toast("The ring has been unbound.")
        AppHost.waitForTexts("No ring is bound.", "Search for devices")
        assertFalse(app.bleClient.connectionState.value is BleConnectionState.Connected)
        assertFalse(AppHost.io { app.deviceRepository.getDevice(mac) }!!.isBound)
    }

    @Test
    fun scanListsTheRingAndConnectsOnlyPastTheCheck() {
        val app = AppHost.start(host)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = home(app)
        AppHost.waitForTexts("Disconnected")
        ScreenTools.clickText(activity, "Disconnected")
        AppHost.waitForTexts("Ring R1", "$mac  -58 dBm")
        // Tapping the ring asks the MAC authorization check first, which refuses it: no connect is sent.
        val codes = mutableListOf<Int>()
        app.appScope.launch { app.connectStateFlow.collect { codes += it } }
        ScreenTools.clickText(activity, "Ring R1")
        toast("当前戒指未完成授权，请联系客服")
        ScreenTools.idle(2000)
        assertFalse(codes.toString(), 5 in codes)
        // Past the check (the layer the tap hands on to), the ring connects and the list shows it.
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitForTexts("Ring R1", "Connected")
    }
}
