/*
 * Edits the personal information form as a guest and follows the change from the phone's user row
 * to the cloud server, then to the ring. The rule points HostRule at a new temporary state.json,
 * which onServer reads back to check the saved profile. The upload runs only when the test asks
 * for it, and the ring receives the data only after it connects.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UserInfoScreenTest {
    @get:Rule val host = HostRule(pacedFrames = false, stateFile = Files.createTempDirectory("cloud").resolve("state.json"))
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)

    @Test
    fun bodyInfoIsSavedAsEditedAndReachesTheServerAndTheRingOnceConnected() {
        rig.signIn()
        rig.openProfile()
        rig.click("游客") // the header opens the personal information
        rig.until("the form") { rig.shows("Height") }
        compose.onNode(hasSetTextAction()).performTextReplacement("Ann")
        // Option 80 on the height wheel saves a height of 180, as the next wait expects.
        rig.pick("Height", 80)
        val user = { rig.app.userRepository.currentUser.value!! }
        rig.until("the height saved") { user().height == 180 }
        // Saved on the phone with the sync flag up; no ring yet, so nothing is sent.
        assertEquals("Ann", user().nickname)
        assertTrue(user().pendingDeviceSync)
        // The cloud upload's next run brings it to the server, ring or not.
        rig.uploadRun()
        val profile = { rig.onServer("users").single()["profile"].asJsonObject }
        rig.until("the body info on the server") { profile()["heightCm"]?.asLong == 180L }
        assertEquals("Ann", profile()["nickname"].asString)
        rig.connectRing()
        rig.until("the body info on the ring") { !user().pendingDeviceSync }
        // containsAll allows other commands in any order; only these two must have been sent.
        assertTrue(StandInRing.sent().containsAll(listOf("settingUserInfo(180,65,0,28)", "settingSkin(2)")))
    }
}
