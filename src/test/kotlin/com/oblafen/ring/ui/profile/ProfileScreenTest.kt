package com.oblafen.ring.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)

    @Test
    fun overviewShowsUserEmailAndTheRingDotDisconnectsAndConnectsBehindTheMacCheck() {
        val email = rig.signIn(registered = true)!!
        rig.openProfile()
        rig.until("the email") { rig.shows(email) }
        rig.connectRing()
        rig.until("the ring row") { rig.shows("Connected") }
        rig.click("Connected")
        rig.toast("Disconnected")
        rig.until("the dot") { rig.shows("Not connected") }
        assertTrue(rig.app.bleClient.connectionState.value is BleConnectionState.Disconnected)
        // A bound ring whose link dropped: the dot's connect goes through the MAC check, which refuses it.
        rig.connectRing()
        rig.until("the ring row") { rig.shows("Connected") }
        StandInRing.dropConnection()
        rig.until("the dot") { rig.shows("Not connected") }
        rig.click("Not connected")
        rig.toast("Reconnect failed.")
        assertTrue(ShadowToast.showedToast("当前戒指未完成授权，请联系客服"))
        assertTrue(rig.shows("Not connected"))
    }
}
