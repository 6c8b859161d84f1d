package com.oblafen.ring.ui.health

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.oblafen.ring.data.ble.model.BleConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The health tab and each metric's detail by day, week and month, as the app opens them, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class HealthDetailScreensTest {
    @get:Rule val host = HostRule()
    /**
     * The same MAC goes into the ring's JSON and into every seeded row.
     */
    private val mac = "C1:2B:3C:4D:5E:6F"
    /**
     * Set by openHealthTab; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var app: RingApp
    private lateinit var activity: ComponentActivity

    /**
     * Texts of all the activity's windows, so a dialog's texts count too.
     */
    private fun texts() = ScreenTools.texts(activity)
    /** Waits for a text that is [text] or starts with it and a space, e.g. "77" or "77 bpm". */
    private fun waitText(text: String) = try {
        // "77" matches "77" and "77 bpm", but not "770" or "77%".
        AppHost.waitFor("\"$text\"") { texts().any { it == text || it.startsWith("$text ") } }
    } catch (e: AssertionError) { throw AssertionError("${e.message}; shown: ${texts()}") }
    /**
     * Prefers an exact text and otherwise takes the first one that starts with the text and a
     * space, because clickText needs the whole shown string.
     */
    private fun tap(text: String) { waitText(text); ScreenTools.clickText(activity, texts().firstOrNull { it == text } ?: texts().first { it.startsWith("$text ") }) }

    private val functions = listOf("isHasHeartRate", "isHasBloodOxygen", "isHasBlood", "isHasHrv", "isHasPressure", "isHasTestTemp",
        "isHasSleep", "isHasBloodSugarMeasurement", "isHasBloodFatMeasurement", "isAppHasUricAcidMeasurement", "isHasEcgRealUpload")

    /** One reading of each metric a minute ago and last night's sleep; home, the ring connected, then the health tab. */
    private fun openHealthTab(functions: List<String> = this.functions) {
        // Replaces the ring the rule loaded from the data file, with each name quoted, e.g.
        // ["isHasHeartRate", "isHasHrv"].
        StandInRing.load("""{"name": "Ring R1", "mac": "$mac", "battery": 82, "deviceInfo": {"model": "R1"},
            "functions": [${functions.joinToString { "\"$it\"" }}]}""")
        app = AppHost.start()
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        // A minute ago never lies in the future, and with the process zone set near local noon it
        // stays on today.
        val t = System.currentTimeMillis() - 60_000
        // Today's key in the app's own date provider, used below as the sleep session's sleepDate.
        val today = app.appDateProvider.currentDateKey.value
        val repo = app.healthRepository
        runBlocking(Dispatchers.IO) {
            repo.upsertHeartRates(listOf(HeartRateEntity("", null, u, mac, t, 77, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertBloodOxygen(listOf(BloodOxygenEntity("", null, u, mac, t, 97, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertBloodPressure(listOf(BloodPressureEntity("", null, u, mac, t, 123, 81, 70, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertTemperature(listOf(TemperatureEntity("", null, u, mac, t, 36.6f, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertHrv(listOf(HrvEntity("", null, u, mac, t, 47, null, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertPressure(listOf(PressureEntity("", null, u, mac, t, 33f, 0f, 0f, 0f, 0f, 0, 0, 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertBloodSugar(listOf(BloodSugarEntity("", null, u, mac, t, 112, 6.2f, measureMode = 1, source = "manual", createdAt = t, updatedAt = t)))
            repo.upsertBloodLipids(listOf(BloodLipidEntity("", null, u, mac, t, 4.4, "normal", 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertUricAcids(listOf(UricAcidEntity("", null, u, mac, t, 350.0, "normal", 1, "manual", createdAt = t, updatedAt = t)))
            repo.upsertSteps(listOf(ActivityRecordEntity("", null, u, mac, t, t + 30_000, 5_678, 4_000, 200, "manual", createdAt = t, updatedAt = t)))
            // The ECG row's heart rate of 72 is what the overview shows as "72 bpm".
            AppDatabase.getInstance(app).ecgRecordDao().upsert(EcgRecordEntity("e1", "c1", u, mac, t, t + 30_000, 30, 72, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, 0, 0, null, null, 0, 0, 0, null, null, null, "ring", 0, t, t))
            // From eight hours ago to one hour ago is 7 hours (420 minutes), which the overview
            // shows as "7h 0m".
            repo.upsertSleepSessions(listOf(SleepSessionEntity("n1", null, u, mac, t - 8 * 3_600_000L, t - 3_600_000L,
                420, 120, 240, 60, 0, "device_history", createdAt = 1, updatedAt = 1, sleepDate = today.value)), emptyList())
        }
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        // Connected once the app is in the foreground: its foreground probe of a connected ring runs on a real-time timeout.
        AppHost.connectBehindCheck(app, mac)
        // A battery of 82 in the device row shows that the connected ring's details have reached
        // the database.
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        // Temperature is a card shown only while the ring's functions are known, so it marks a
        // fully loaded tab.
        tap("Health")
        waitText("Temperature")
    }

    /** Heart rate [bpm] an hour into [day]. */
    private fun heartRateOn(day: LocalDate, bpm: Int) {
        // One hour after the day's start in the app's date provider.
        val t = app.appDateProvider.startOfDay(DateKey.fromLocalDate(day)) + 3_600_000L
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        runBlocking(Dispatchers.IO) { app.healthRepository.upsertHeartRates(listOf(HeartRateEntity("", null, u, mac, t, bpm, 1, "manual", createdAt = t, updatedAt = t))) }
    }

    @Test
    fun overviewShowsTheDaysLatestReadings() {
        openHealthTab()
        // Each text comes from openHealthTab's seed; the lipid 4.4 is shown with two decimals as
        // "4.40 mmol/L".
        for (shown in listOf("7h 0m", "77 bpm", "97 %", "47 ms", "123/81 mmHg", "33", "6.2 mmol/L", "36.6°C", "72 bpm", "4.40 mmol/L", "350 μmol/L", "Measure")) waitText(shown)
        // Picking yesterday in the date strip shows that day's readings.
        val yesterday = app.appDateProvider.currentDateKey.value.plusDays(-1)
        // One hour into yesterday, a reading that does not change today's cards.
        val t = app.appDateProvider.startOfDay(yesterday) + 3_600_000L
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        runBlocking(Dispatchers.IO) {
            app.healthRepository.upsertHeartRates(listOf(HeartRateEntity("", null, u, mac, t, 66, 1, "manual", createdAt = t, updatedAt = t)))
            app.healthRepository.upsertSteps(listOf(ActivityRecordEntity("", null, u, mac, t, t + 600_000, 4_321, 3_000, 150, "device_history", createdAt = 1, updatedAt = 1)))
        }
        // The date strip labels days by day of month, so yesterday is found by its number alone.
        tap(yesterday.toLocalDate().dayOfMonth.toString())
        // Yesterday has no oxygen reading, hence "-- %", and its steps show without a thousands
        // separator.
        waitText("66 bpm"); waitText("-- %"); waitText("4321")
    }

    @Test
    fun theCardsAreThoseOfTheRingsFunctionsAndHeartRateAloneWithTheRingGone() {
        // Drops blood sugar and ECG from the ring's functions, so their cards must not appear
        // while blood lipid still does.
        openHealthTab(functions - "isHasBloodSugarMeasurement" - "isHasEcgRealUpload")
        assertTrue(texts().toString(), texts().none { it == "Blood sugar" || it == "ECG" } && "Blood lipid" in texts())
        // Out of range with the link dropped, the app loses the ring and cannot connect again.
        StandInRing.setInRange(false); StandInRing.dropConnection()
        // Temperature disappearing shows that the cards have followed the lost ring.
        AppHost.waitFor("heart rate alone") { "Temperature" !in texts() }
        assertTrue(texts().toString(), "Heart rate" in texts() && listOf("Blood oxygen", "HRV", "Stress", "Blood lipid", "Uric acid").none { it in texts() })
    }

    @Test
    fun aDayPickedInTheMonthCalendarIsShownAndTheDateStripMovesToIt() {
        openHealthTab()
        val today = app.appDateProvider.currentDateKey.value.toLocalDate()
        // The first day of the previous month, and below it the last day of the month before that,
        // two readings that sit in different months.
        val day = today.minusMonths(1).withDayOfMonth(1)
        heartRateOn(day, 66); heartRateOn(day.minusDays(1), 65)
        // The month title is the year and the two-digit month of today.
        tap("%d-%02d".format(today.year, today.monthValue))
        // Back twice and forward once lands on the previous month, which also exercises both
        // arrows.
        tap("‹"); tap("‹"); tap("›")
        waitText("%d-%02d".format(day.year, day.monthValue))
        // "1" is that month's first day; picking it closes the calendar, so "‹" is gone.
        tap("1")
        waitText("66 bpm")
        assertTrue("‹" !in texts())
        // The strip now holds the picked day's neighbours, so the day before (the previous month's
        // last day) can be tapped there.
        tap(day.minusDays(1).dayOfMonth.toString())
        waitText("65 bpm")
    }

    @Test
    fun theMetricCardsAreLaidOutAsAGridOnceChosenAndTheChoiceIsKept() {
        openHealthTab()
        // The window top of the first unmerged node whose text is exactly the one given.
        fun top(text: String) = ScreenTools.composeRoots(activity.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }.boundsInWindow.top
        // As a list, the blood oxygen card sits below the heart rate card.
        assertTrue(top("Blood oxygen") > top("Heart rate"))
        tap("Grid")
        // In the grid the two cards share a row, so their tops are equal.
        AppHost.waitFor("grid") { top("Blood oxygen") == top("Heart rate") }
        // Leaving for home and coming back keeps the grid, and the toggle then offers "List".
        tap("Home"); tap("Health"); waitText("List")
        assertEquals(top("Heart rate"), top("Blood oxygen"))
        tap("List")
        AppHost.waitFor("list") { top("Blood oxygen") > top("Heart rate") }
    }

    @Test
    fun bloodSugarCalibrationIsStoredAndSentToTheRing() {
        openHealthTab()
        // The battery text on home leads to the device page, which holds the calibration entry.
        tap("Home"); tap("82%"); tap("Blood sugar calibration")
        tap("Fasting"); tap("Confirm")
        waitText("5.0 mmol/L")
        AppHost.waitFor("calibration sent") { "appBloodSugarCalibration(5,0,0)" in StandInRing.sent() }
    }

    @Test
    fun bloodSugarCalibrationWithTheRingGoneIsNotStored() {
        openHealthTab()
        tap("Home"); tap("82%"); tap("Blood sugar calibration")
        // The link is down before Confirm, so the screen must refuse to store the value.
        StandInRing.setInRange(false); StandInRing.dropConnection()
        AppHost.waitFor("link down") { app.bleClient.connectionState.value !is BleConnectionState.Connected }
        tap("Fasting"); tap("Confirm")
        AppHost.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Please connect your ring first." }
        // All six calibration entries still read "Not set".
        assertEquals(6, texts().count { it == "Not set" })
        assertTrue(StandInRing.sent().none { it.startsWith("appBloodSugarCalibration") })
    }

    @Test
    fun bloodSugarDetailShowsTheDaysStoredSummary() {
        openHealthTab()
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        // The start of today in the app's date provider.
        val d0 = app.appDateProvider.startOfDay(app.appDateProvider.currentDateKey.value)
        // 15 normal readings every half hour from midnight, beside the one of openHealthTab: a stable day.
        runBlocking(Dispatchers.IO) {
            // 0..14 gives 15 readings from midnight to 07:00; with openHealthTab's reading that
            // makes the "16 valid readings" checked below.
            app.healthRepository.upsertBloodSugar((0..14).map { BloodSugarEntity("", null, u, mac, d0 + it * 1_800_000L, 99, 5.5f,
                measureMode = 0, source = "device_history", createdAt = 1, updatedAt = 1) })
        }
        tap("Blood sugar")
        waitText("Day summary"); waitText("Mostly normal · Little fluctuation"); waitText("16 valid readings")
    }

    /** Opens [card]'s detail from the health tab and waits for [shown] (the stored reading) by day, week and month. */
    private fun detail(card: String, shown: String) {
        openHealthTab()
        tap(card)
        for (period in listOf("Day", "Week", "Month")) {
            tap(period)
            // A period whose readings sit behind a row ending in "Expand" is opened first, so that
            // the stored reading is shown.
            if (texts().any { it.endsWith("Expand") }) ScreenTools.clickText(activity, texts().first { it.endsWith("Expand") })
            waitText(shown)
        }
    }

    // The spot metrics' pages show statuses, not values: the one stored reading counted as normal.
    private val spotCounts = "• Normal 1 · High 0 · Low 0"

    /**
     * Each test opens the tab afresh and finds the seeded value by day, week and month, e.g. "77"
     * as "77 bpm".
     */
    @Test fun heartRateDetail() = detail("Heart rate", "77")
    @Test fun bloodOxygenDetail() = detail("Blood oxygen", "97")
    @Test fun bloodPressureDetail() = detail("Blood pressure", "123")
    @Test fun temperatureDetail() = detail("Temperature", "36.6°C")
    @Test fun hrvDetail() = detail("HRV", "47")
    @Test fun stressDetail() = detail("Stress", "33")
    @Test fun bloodSugarDetail() = detail("Blood sugar", spotCounts)
    @Test fun bloodLipidDetail() = detail("Blood lipid", spotCounts)
    @Test fun uricAcidDetail() = detail("Uric acid", spotCounts)
    /**
     * "2h 0m" is the seeded session's 120-minute figure.
     */
    @Test fun sleepDetail() = detail("Sleep", "2h 0m")
    /**
     * The seeded 5,678 steps are shown without a thousands separator.
     */
    @Test fun stepsDetail() = detail("Activity", "5678")
}
