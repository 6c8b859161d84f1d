package com.oblafen.ring.ui.settings

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.UnitSettingsPreferences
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)

    /** Opens the wheel of [row], turns it to option [index] and confirms. */
    private fun pick(row: String, index: Int, wheel: Int = 0) {
        rig.click(row)
        rig.until("the wheel") { rig.shows("Cancel") }
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))[wheel].performScrollToIndex(index)
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        rig.until("the wheel to close") { !rig.shows("Cancel") }
    }

    @Test
    fun healthSettingsSaveAndReachTheRingAndCalibrateIt() {
        rig.signIn()
        rig.openProfile()
        rig.click("My ring")
        rig.click("Health settings")
        // Blood-pressure calibration is per ring: without a connected one it is refused.
        rig.click("Blood pressure calibration")
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        rig.toast("Please connect your ring first.")
        rig.connectRing()
        // The lipid and uric-acid rows appear once the ring reports it can measure them.
        rig.until("the lipid and uric-acid rows") { rig.shows("Blood lipid calibration") && rig.shows("Uric acid calibration") }
        compose.onNode(isToggleable()).performClick()
        pick("Measurement interval", 2)
        pick("Step goal", 7)
        pick("Sleep goal", 2)
        rig.click("Right hand")
        val prefs = HealthSettingsPreferences(rig.app)
        assertFalse(prefs.isAutoMeasureEnabled())
        assertEquals(listOf("50 分钟", "8000 步", "7 h"), listOf(prefs.getMeasureInterval(), prefs.getStepGoal(), prefs.getSleepGoal()))
        assertFalse(prefs.isWristLeft())
        rig.click("Blood pressure calibration")
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        rig.until("the calibration row") { rig.shows("120/80") }
        pick("Blood lipid calibration", 45)
        rig.until("the lipid row") { rig.shows("5.5 mmol/L") }
        pick("Uric acid calibration", 210)
        rig.until("the uric-acid row") { rig.shows("300 μmol/L") }
        val expected = listOf("settingHandWear(1)", "settingGoal(0,8000,0,0)", "settingGoal(3,0,7,0)",
            "settingHeartMonitor(0,50)", "appBloodCalibration(120,80)")
        rig.until("the settings on the ring") { !prefs.isPendingDeviceSync && StandInRing.sent().containsAll(expected) }
        assertTrue(StandInRing.sent().any { it.startsWith("appLipidCalibration(") && it.endsWith(",5,50)") })
        assertTrue(StandInRing.sent().any { it.startsWith("appUricAcidCalibration(") && it.endsWith(",300)") })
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
        rig.until("the units on the ring") { units.get().distanceUnit == 1 && !units.isPendingDeviceSync() }
        assertEquals(1, units.get().timeFormat)
        assertTrue(units.isSetupCompleted)
        assertTrue(StandInRing.sent().contains("settingUnit(1,1,1,1,0,0)"))

        rig.activity.onBackPressedDispatcher.onBackPressed()
        rig.click("Language and region")
        pick("Language", 1)
        val before = rig.activity
        rig.click("Confirm")
        assertEquals("zh-CN", units.get().languageTag)
        assertEquals("zh-CN", AppLocaleManager.languageTag.value)
        rig.until("the activity recreated in the new locale") { before.isDestroyed }
    }
}
