package com.oblafen.ring.ui.health

import android.app.Activity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.user.BpCalibrationPreferences
import com.oblafen.ring.data.user.BsCalibrationPreferences
import com.oblafen.ring.data.user.SpotMetricCalibrationPreferences
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.MainViewModelFactory
import com.oblafen.ring.ui.navigation.MainScreen
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A spot measurement on each measure screen, as MainScreen opens its route, with the stand-in ring connected. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class HealthMeasureTest(private val route: Routes, private val shown: String, private val row: String) {
    @get:Rule val host = HostRule()

    @Test
    fun measurementShowsAndSavesTheRingsResult() {
        val app = AppHost.start()
        // The screen first: the foreground probe of a ring connected before it could time out while a JVM's first
        // composition holds the looper, and drop the ring.
        val screen = openMainScreen(app, route.route)
        connectCalibratedRing(app)
        ScreenTools.clickText(screen, "Start")
        waitShown(screen, "result") { shown in it && "Done" in it }
        AppHost.waitFor("$row saved") { count(app, row) == 1 }
    }

    companion object {
        const val MAC = "C1:2B:3C:4D:5E:6F"

        /** Each measure route, a text its result shows, and the row the result leaves. */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = listOf(
            arrayOf(Routes.HeartRateMeasure, "72", "heart_rate_record WHERE bpm = 72"),
            arrayOf(Routes.BloodOxygenMeasure, "98", "blood_oxygen_record WHERE spo2 = 98"),
            arrayOf(Routes.BloodPressureMeasure, "120", "blood_pressure_record WHERE systolic = 120 AND diastolic = 78"),
            arrayOf(Routes.BloodSugarMeasure, "Normal", "blood_sugar_record WHERE bloodSugarMgDl = 100"),
            arrayOf(Routes.TemperatureMeasure, "36.5", "temperature_record WHERE temperature = 36.5"),
            arrayOf(Routes.HrvMeasure, "45", "hrv_record WHERE hrvValue = 45"),
            arrayOf(Routes.PressureMeasure, "35", "pressure_record WHERE pressureValue = 35"),
            arrayOf(Routes.BloodLipidMeasure, "Normal", "blood_lipid_record WHERE totalCholesterolMmol = 4.52"),
            arrayOf(Routes.UricAcidMeasure, "Normal", "uric_acid_record WHERE uricAcidUmol = 320"),
        )

        /** The ring connected behind the MAC check, and the calibrations saved (as health settings leave them). */
        fun connectCalibratedRing(app: RingApp) {
            connectRing(app)
            val uid = app.userRepository.currentUser.value!!.userId
            BpCalibrationPreferences(app).save(uid, MAC, 120, 80)
            (0..5).forEach { BsCalibrationPreferences(app).save(uid, MAC, it, 5.5f) }
            SpotMetricCalibrationPreferences(app).saveBloodLipid(uid, MAC, 4.5f)
            SpotMetricCalibrationPreferences(app).saveUricAcid(uid, MAC, 300)
        }

        /** The ring connected behind the MAC check, its device row read. */
        fun connectRing(app: RingApp) {
            AppHost.connectBehindCheck(app, MAC)
            AppHost.waitFor("device row") { AppHost.io { app.deviceRepository.getDevice(MAC)?.batteryPercent } == 82 }
        }

        /** MainScreen opened on [route], as HomeRoute shows it once the database runtime is prepared. */
        fun openMainScreen(app: RingApp, route: String): Activity = AppHost.show {
            val vm: MainViewModel = viewModel(
                factory = MainViewModelFactory(
                    app.userRepository, app.deviceRepository, app.healthRepository, app.sportRepository,
                    app.healthOverviewRepository, app.aiAnalysisRepository, app.aiAnalysisTextResolver,
                    app.userSettingsProvider, app.appDateProvider, AppDatabase.getInstance(app),
                    app.connectStateFlow, app.isAppForeground,
                )
            )
            MainScreen(rememberNavController(), vm, startTab = route)
        }

        fun waitShown(screen: Activity, what: String, done: (List<String>) -> Boolean) = try {
            AppHost.waitFor(what) { done(ScreenTools.texts(screen)) }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; shown: ${ScreenTools.texts(screen)}; toast: ${ShadowToast.getTextOfLatestToast()}; ring: ${StandInRing.sent()}")
        }

        fun count(app: RingApp, sql: String): Int =
            AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT COUNT(*) FROM $sql").use {
                it.moveToFirst(); it.getInt(0)
            }
    }
}

/** A measurement that the ring ends as failed is shown as failed and saves nothing; without the ring, no start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class HealthMeasureFailureTest {
    @get:Rule val host = HostRule()

    @Test
    fun aFailedMeasurementIsShownOnce() {
        val app = AppHost.start()
        // A ring with no heart-rate value ends that measurement as failed.
        val screen = startWithoutValue(app, "0", Routes.HeartRateMeasure)
        HealthMeasureTest.waitShown(screen, "failure") { "Measurement failed. Please try again." in it && "Retry" in it }
        assertEquals(0, HealthMeasureTest.count(app, "heart_rate_record WHERE bpm > 0 AND timestamp > ${System.currentTimeMillis() - 60_000}"))
        // Retry brings Start back; with the ring gone the start is refused with a toast.
        ScreenTools.clickText(screen, "Retry")
        StandInRing.dropConnection()
        AppHost.waitFor("ring dropped") { app.bleClient.connectionState.value !is BleConnectionState.Connected }
        ScreenTools.clickText(screen, "Start")
        assertEquals("Please connect your ring first.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Heart rate", "--", "bpm", "Wear your ring and tap Start.", "Start"), ScreenTools.texts(screen))
    }

    @Test
    fun aSpotMetricFailureFromAnEarlierVisitIsNotShownAgain() {
        val app = AppHost.start()
        var screen = startWithoutValue(app, "9", Routes.BloodLipidMeasure)
        HealthMeasureTest.waitShown(screen, "failure") { "Measurement failed. Please try again." in it }
        // The controller still holds that failure when the screen is opened again; the new screen's texts come first.
        screen = HealthMeasureTest.openMainScreen(app, Routes.BloodLipidMeasure.route)
        ScreenTools.idle(2000)
        assertEquals(listOf("Blood lipid", "Wear your ring and tap Start.", "Start"), ScreenTools.texts(screen).take(3))
    }

    /** [route] opened, the calibrated ring connected with no value for measurement type [type], and Start tapped. */
    private fun startWithoutValue(app: RingApp, type: String, route: Routes): Activity {
        val data = JSONObject(File(System.getProperty("ring.data")).readText())
        data.getJSONObject("measurements").remove(type)
        StandInRing.load(data.toString())
        val screen = HealthMeasureTest.openMainScreen(app, route.route)
        HealthMeasureTest.connectCalibratedRing(app)
        ScreenTools.clickText(screen, "Start")
        return screen
    }
}

/** Blood pressure and blood sugar start only behind their calibration check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class HealthCalibrationCheckTest {
    @get:Rule val host = HostRule()

    @Test
    fun noStartWithoutACalibrationOnTheRing() {
        val app = AppHost.start()
        AppHost.show { }
        HealthMeasureTest.connectRing(app)
        // No blood pressure calibration: a toast, then health settings.
        var screen = HealthMeasureTest.openMainScreen(app, Routes.BloodPressureMeasure.route)
        ScreenTools.clickText(screen, "Start")
        assertEquals("Please complete the blood pressure calibration first.", ShadowToast.getTextOfLatestToast())
        HealthMeasureTest.waitShown(screen, "health settings") { "Blood pressure calibration" in it }
        // Blood sugar calibrated but not yet on the ring: a toast, and no start.
        val uid = app.userRepository.currentUser.value!!.userId
        (0..5).forEach { BsCalibrationPreferences(app).save(uid, HealthMeasureTest.MAC, it, 5.5f) }
        BsCalibrationPreferences(app).setPendingDeviceSync(uid, HealthMeasureTest.MAC, true)
        screen = HealthMeasureTest.openMainScreen(app, Routes.BloodSugarMeasure.route)
        ScreenTools.clickText(screen, "Start")
        assertEquals("Your blood sugar calibration has not reached the ring yet. Keep it connected and try again.", ShadowToast.getTextOfLatestToast())
        ScreenTools.idle(2000)
        assertTrue(StandInRing.sent().toString(), StandInRing.sent().none { it.startsWith("appStartMeasurement") })
    }
}
