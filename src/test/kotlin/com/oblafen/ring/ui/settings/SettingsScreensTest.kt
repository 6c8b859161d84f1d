package com.oblafen.ring.ui.settings

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.ui.profile.ProfileRig
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    /**
     * JUnit 4 builds a new instance of this class for each test, so each test gets its own fresh
     * temporary directory and state file.
     */
    @get:Rule val host = HostRule(pacedFrames = false, stateFile = Files.createTempDirectory("cloud").resolve("state.json"))
    /**
     * An empty compose rule launches no activity itself; the screen it inspects is the one the
     * host and rig show.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)

    @Test
    fun healthSettingsSaveAndReachTheRingAndTheServerAndCalibrateBoth() {
        rig.signIn()
        rig.openProfile()
        rig.click("My ring")
        rig.click("Health settings")
        // Blood-pressure calibration is per ring: without a connected one it is refused.
        rig.click("Blood pressure calibration")
        // Matching "Confirm" only inside a dialog keeps the finder from picking up another
        // "Confirm" text elsewhere on the screen.
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        rig.toast("Please connect your ring first.")
        rig.connectRing()
        // The lipid and uric-acid rows appear once the ring reports it can measure them.
        rig.until("the lipid and uric-acid rows") { rig.shows("Blood lipid calibration") && rig.shows("Uric acid calibration") }
        compose.onNode(isToggleable()).performClick()
        rig.pick("Measurement interval", 2)
        rig.pick("Step goal", 7)
        rig.pick("Sleep goal", 2)
        rig.click("Right hand")
        val prefs = HealthSettingsPreferences(rig.app)
        assertFalse(prefs.isAutoMeasureEnabled())
        // Picker index 2 gives a 50-minute interval, index 7 an 8000-step goal and index 2 a
        // 7-hour sleep goal, and all three are stored as display strings with their units.
        assertEquals(listOf("50 分钟", "8000 步", "7 h"), listOf(prefs.getMeasureInterval(), prefs.getStepGoal(), prefs.getSleepGoal()))
        assertFalse(prefs.isWristLeft())
        rig.click("Blood pressure calibration")
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        rig.until("the calibration row") { rig.shows("120/80") }
        rig.pick("Blood lipid calibration", 45)
        rig.until("the lipid row") { rig.shows("5.5 mmol/L") }
        rig.pick("Uric acid calibration", 210)
        rig.until("the uric-acid row") { rig.shows("300 μmol/L") }
        val expected = listOf("settingHandWear(1)", "settingGoal(0,8000,0,0)", "settingGoal(3,0,7,0)",
            "settingHeartMonitor(0,50)", "appBloodCalibration(120,80)")
        // containsAll ignores order and extra commands; the loop also waits until the pending-sync
        // flag has cleared.
        rig.until("the settings on the ring") { !prefs.isPendingDeviceSync && StandInRing.sent().containsAll(expected) }
        // Only the ends of the lipid and uric-acid commands are checked, so their leading
        // arguments are not pinned.
        assertTrue(StandInRing.sent().any { it.startsWith("appLipidCalibration(") && it.endsWith(",5,50)") })
        assertTrue(StandInRing.sent().any { it.startsWith("appUricAcidCalibration(") && it.endsWith(",300)") })
        // The cloud upload's next run brings the settings and the calibration to the server, once the ring is bound there.
        rig.until("the ring bound") { AppHost.io { rig.app.deviceRepository.getDevice(ProfileRig.MAC) }?.serverDeviceId != null }
        rig.uploadRun()
        rig.until("the calibration on the server") { rig.onServer("devices").single().has("bpCalibration") }
        val calibration = rig.onServer("devices").single()["bpCalibration"].asJsonObject
        assertEquals(listOf(120L, 80L), listOf(calibration["sbp"].asLong, calibration["dbp"].asLong))
        val settings = rig.onServer("users").single()["healthSettings"].asJsonObject
        // The 7-hour sleep goal reaches the server as 420 minutes (7 × 60).
        assertEquals(listOf(8000L, 420L, 50L), listOf("stepGoal", "sleepGoalMinutes", "measureIntervalMinutes").map { settings[it].asLong })
        assertFalse(settings["wristLeft"].asBoolean)
    }

    @Test
    fun unitAndLocaleSettingsAreSaved() {
        rig.signIn()
        rig.openProfile()
        rig.connectRing()
        rig.click("General")
        rig.click("Units")
        rig.click("Imperial")
        rig.click("12-hour")
        rig.click("Confirm")
        val units = UnitSettingsPreferences(rig.app)
        // distanceUnit 1 is the Imperial choice made above; the loop also waits until the ring
        // sync is no longer pending.
        rig.until("the units on the ring") { units.get().distanceUnit == 1 && !units.isPendingDeviceSync() }
        assertEquals(1, units.get().timeFormat)
        assertTrue(units.isSetupCompleted)
        assertTrue(StandInRing.sent().contains("settingUnit(1,1,1,1,0,0)"))

        // Going back returns to the General page, where the language entry is found.
        rig.activity.onBackPressedDispatcher.onBackPressed()
        rig.click("Language and region")
        rig.pick("Language", 1)
        // The activity is held from before Confirm so the test can see that the locale change
        // destroys it and recreates the screen.
        val before = rig.activity
        rig.click("Confirm")
        // Both the stored tag and the locale manager's value change before the activity is
        // recreated.
        assertEquals("zh-CN", units.get().languageTag)
        assertEquals("zh-CN", AppLocaleManager.languageTag.value)
        rig.until("the activity recreated in the new locale") { before.isDestroyed }
    }
}
